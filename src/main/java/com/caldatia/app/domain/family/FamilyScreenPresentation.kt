/*
 * Supplies text and show/hide decisions for the family screen. Switcher mode picks a profile, and
 * Manager mode adds or removes members. Each decision takes the mode from the caller.
 */
package com.caldatia.app.domain.family

object FamilyScreenPresentation {
    const val SWITCHER_TITLE = "Family Profiles"
    const val MANAGER_TITLE = "Family Care"
    const val CURRENT = "Current profile"
    const val MANAGE_HINT = "Manage family members from Family Care on Today."
    const val REMOVAL_BODY =
        "This person leaves active family profiles. Their medications are stopped, and reminders that are not due yet are cancelled. Doses already due or already recorded, supply, and reports stay on this device."
    const val CANCEL = "Cancel"
    const val CONFIRM = "Remove family member"
    const val SELECT = "Select"

    fun title(mode: FamilyScreenMode): String = when (mode) {
        FamilyScreenMode.Switcher -> SWITCHER_TITLE
        FamilyScreenMode.Manager -> MANAGER_TITLE
    }

    /**
     * In Switcher mode every member except the selected one gets Select, and a null selectedId
     * shows it on all of them.
     */
    fun showSelect(
        mode: FamilyScreenMode,
        memberId: String,
        selectedId: String?,
    ): Boolean = mode == FamilyScreenMode.Switcher && memberId != selectedId

    /**
     * Primary and inactive members never get a remove action.
     */
    fun showRemove(mode: FamilyScreenMode, primary: Boolean, active: Boolean): Boolean =
        mode == FamilyScreenMode.Manager && active && !primary

    fun showAdd(mode: FamilyScreenMode): Boolean = mode == FamilyScreenMode.Manager

    fun showPast(mode: FamilyScreenMode): Boolean = mode == FamilyScreenMode.Manager

    /**
     * The hint shows only in Switcher mode, and only when no active non-primary member exists.
     */
    fun showManageHint(mode: FamilyScreenMode, activeNonPrimaryCount: Int): Boolean =
        mode == FamilyScreenMode.Switcher && activeNonPrimaryCount == 0

    fun relationshipLabel(primary: Boolean, relationship: String): String =
        if (primary) "Primary" else relationship

    /**
     * This returns the first character of the trimmed name, uppercased, and a blank name yields M.
     */
    fun initial(name: String): String = name.trim().take(1).uppercase().ifBlank { "M" }

    fun removalTitle(name: String): String = "Remove $name?"

    /**
     * A confirm is refused while a removal is already submitting, so a repeated tap sends nothing
     * twice.
     */
    fun acceptRemoval(alreadySubmitting: Boolean): Boolean = !alreadySubmitting
}
