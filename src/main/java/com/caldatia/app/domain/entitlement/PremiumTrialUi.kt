/*
 * Pairs the banner copy and the screen copy built for one state.
 */
package com.caldatia.app.domain.entitlement

data class PremiumTrialUi(
    val banner: PremiumBannerCopy,
    val screen: PremiumScreenCopy,
)
