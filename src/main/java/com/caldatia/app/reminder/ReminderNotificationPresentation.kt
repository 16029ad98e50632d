/*
 * Builds the title, body, action buttons, URIs and request codes of a medication reminder
 * notification for one occurrence, and parses occurrence ids coming back from an opened
 * notification. content lists Taken, then Snooze while the snooze limit allows it, then Skip. Each
 * target's request code comes from actionRequestCode with its own salt, so targets of one
 * occurrence get different codes. An id read from an open URI is accepted only when it agrees with
 * the id in the extra.
 */
package com.caldatia.app.reminder

import com.caldatia.app.domain.reminder.SnoozeTiming

object ReminderNotificationPresentation {
    const val TITLE = "Time to take your medication"
    const val BODY = "Tap to view your medication"
    const val TAKEN_LABEL = "Taken"
    const val SNOOZE_LABEL = "Snooze 10 min"
    const val SKIP_LABEL = "Skip"
    const val SNOOZE_LIMIT = 3

    /**
     * The salts are distinct, so the Taken, Skip, Snooze and dismiss request codes of the same
     * occurrence differ.
     */
    const val TAKEN_SALT = 11
    const val SKIP_SALT = 12
    const val SNOOZE_SALT = 13
    const val DISMISS_SALT = 14

    data class Content(
        val title: String,
        val body: String,
        val actions: List<ActionTarget>,
        val openUri: String,
        val openRequestCode: Int,
        val dismissUri: String,
        val dismissRequestCode: Int,
    )

    data class ActionTarget(
        val label: String,
        val action: String,
        val occurrenceId: String,
        val requestCode: Int,
        val uri: String,
        val snoozeMinutes: Int? = null,
    )

    fun content(occurrenceId: String, snoozeCount: Int): Content {
        val actions = buildList {
            add(actionTarget(TAKEN_LABEL, ReminderIntents.ACTION_TAKEN, occurrenceId, TAKEN_SALT))
            // Snooze is offered only below the limit; for example, with snoozeCount 3 the actions
            // are just Taken and Skip.
            if (snoozeCount < SNOOZE_LIMIT) {
                add(
                    actionTarget(
                        label = SNOOZE_LABEL,
                        action = ReminderIntents.ACTION_SNOOZE,
                        occurrenceId = occurrenceId,
                        salt = SNOOZE_SALT,
                        snoozeMinutes = SnoozeTiming.DEFAULT_MINUTES,
                    )
                )
            }
            add(actionTarget(SKIP_LABEL, ReminderIntents.ACTION_SKIPPED, occurrenceId, SKIP_SALT))
        }

        return Content(
            title = TITLE,
            body = BODY,
            actions = actions,
            openUri = openUri(occurrenceId),
            openRequestCode = occurrenceId.hashCode(),
            dismissUri = dismissUri(occurrenceId),
            dismissRequestCode = actionRequestCode(occurrenceId, DISMISS_SALT),
        )
    }

    fun exposesPrivateMedicationText(
        text: String,
        medicationName: String,
        dosage: String?,
        instructions: String?,
    ): Boolean {
        // Blank values are dropped because contains("") is true for every text and would report a
        // leak for any text.
        val privateValues = listOfNotNull(
            medicationName.takeIf { it.isNotBlank() },
            dosage?.takeIf { it.isNotBlank() },
            instructions?.takeIf { it.isNotBlank() },
        )
        return privateValues.any { text.contains(it, ignoreCase = true) }
    }

    fun agreedOccurrenceId(extra: String?, uriOccurrenceId: String?): String? {
        // With no usable extra the result is null, even when the URI carries an id.
        val fromExtra = extra?.takeIf { it.isNotBlank() } ?: return null
        val fromUri = uriOccurrenceId?.takeIf { it.isNotBlank() }
        // The extra wins only if the URI gave no id or the same id; a mismatch yields null.
        return fromExtra.takeIf { fromUri == null || fromUri == fromExtra }
    }

    fun occurrenceIdFromOpen(dataString: String?, extra: String?): String? {
        val fromUri = dataString?.takeIf { it.isNotBlank() }?.let(::occurrenceIdFromOpenUri)
        return agreedOccurrenceId(extra, fromUri)
    }

    fun occurrenceIdFromOpenUri(uri: String?): String? {
        val openPrefix = "nisa://reminder/open/"
        val value = uri?.takeIf { it.isNotBlank() } ?: return null
        if (!value.startsWith(openPrefix)) return null

        return value.removePrefix(openPrefix).takeIf { it.isNotBlank() && '/' !in it }
    }

    /**
     * The notification is cleared only when a non-blank opened id matches the visible one and its
     * detail exists.
     */
    fun shouldClearDisplayedNotification(
        openedOccurrenceId: String?,
        visibleOccurrenceId: String,
        detailMissing: Boolean,
    ): Boolean = !openedOccurrenceId.isNullOrBlank() &&
        openedOccurrenceId == visibleOccurrenceId &&
        !detailMissing

    /**
     * Both state functions return the given state unchanged.
     */
    fun stateAfterOpeningDetail(currentLifecycleState: String): String = currentLifecycleState

    fun stateAfterSwipeAway(currentLifecycleState: String): String = currentLifecycleState

    /**
     * Example: a hash of 100 with salt 11 gives 3111. Int arithmetic wraps silently on overflow.
     */
    fun actionRequestCode(occurrenceId: String, salt: Int): Int = occurrenceId.hashCode() * 31 + salt

    private fun actionTarget(
        label: String,
        action: String,
        occurrenceId: String,
        salt: Int,
        snoozeMinutes: Int? = null,
    ): ActionTarget {
        return ActionTarget(
            label = label,
            action = action,
            occurrenceId = occurrenceId,
            requestCode = actionRequestCode(occurrenceId, salt),
            uri = "nisa://reminder/action/$action/$occurrenceId",
            snoozeMinutes = snoozeMinutes,
        )
    }

    private fun openUri(occurrenceId: String): String {
        return "nisa://reminder/open/$occurrenceId"
    }

    private fun dismissUri(occurrenceId: String): String {
        return "nisa://reminder/dismiss/$occurrenceId"
    }
}
