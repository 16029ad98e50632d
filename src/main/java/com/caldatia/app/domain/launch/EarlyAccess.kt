/*
 * Supplies fixed premium-screen copy and decides the dashboard banner during early access, with
 * ACTIVE as the single switch that makes dashboardBanner hide any trial banner.
 */
package com.caldatia.app.domain.launch

import com.caldatia.app.domain.entitlement.PremiumBannerCopy
import com.caldatia.app.domain.entitlement.PremiumScreenCopy

object EarlyAccess {
    const val TITLE = "Free Early Access"
    const val MESSAGE = "Enjoy all available Acme Care features for free during Early Access."
    const val ACTIVE = true

    /**
     * Only the title and message are filled in; every other argument is null or false.
     */
    fun screenCopy(): PremiumScreenCopy =
        PremiumScreenCopy(TITLE, MESSAGE, null, false, false, false, null)

    // While Early Access is active the trial banner is always hidden.
    fun dashboardBanner(trialBanner: PremiumBannerCopy): PremiumBannerCopy =
        if (ACTIVE) PremiumBannerCopy.hidden() else trialBanner
}
