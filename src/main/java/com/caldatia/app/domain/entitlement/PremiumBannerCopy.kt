/*
 * Holds a banner's mode and text; visibility follows from the mode, and hidden() supplies an empty
 * banner.
 */
package com.caldatia.app.domain.entitlement

data class PremiumBannerCopy(
    val mode: BannerMode,
    val title: String,
    val subtitle: String,
) {
    /**
     * Computed once when the object is built, so any mode other than HIDDEN counts as visible.
     */
    val visible: Boolean = mode != BannerMode.HIDDEN

    companion object {
        fun hidden(): PremiumBannerCopy = PremiumBannerCopy(BannerMode.HIDDEN, "", "")
    }
}
