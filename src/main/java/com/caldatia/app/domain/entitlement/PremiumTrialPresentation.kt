/*
 * Turns an entitlement snapshot into the banner and screen copy for Premium trials. of() picks a
 * builder from the snapshot's state. checking(), signedOut(), starting() and failure() are called
 * directly for situations a snapshot alone does not describe. starting() layers onto whatever UI
 * is current instead of building from scratch. offer() is the only builder that sets startsTrial
 * to true, and unavailable() is the only one that sets retriesStatus. Buttons that are disabled
 * always come with startsTrial false.
 */
package com.caldatia.app.domain.entitlement

object PremiumTrialPresentation {
    const val START_LABEL = "Start My Free Trial"
    const val STARTING_LABEL = "Starting trial..."
    const val RETRY_LABEL = "Try again"
    const val REACHABLE_ERROR = "Could not reach the trial service. Nothing was started."

    /**
     * deviceNowEpochMillis is read only for TRIAL, where it sets the remaining-days text.
     */
    fun of(snapshot: EntitlementSnapshot, deviceNowEpochMillis: Long): PremiumTrialUi = when (snapshot.state) {
        // An UNKNOWN state that is not loading is shown as unavailable with a retry button, not as
        // a lasting spinner.
        EntitlementState.UNKNOWN -> if (snapshot.loading) checking() else unavailable(snapshot.errorMessage)
        EntitlementState.ERROR -> unavailable(snapshot.errorMessage)
        EntitlementState.PREMIUM -> PremiumTrialUi(
            banner = PremiumBannerCopy.hidden(),
            screen = PremiumScreenCopy(
                statusLine = "Premium is active",
                detailLine = "A trial banner is not shown for paid Premium.",
                buttonLabel = null,
                buttonEnabled = false,
                startsTrial = false,
                retriesStatus = false,
                errorLine = null,
            ),
        )
        EntitlementState.TRIAL -> active(snapshot, deviceNowEpochMillis)
        // FREE with the trial already consumed shows the ended copy with no button; otherwise the
        // offer is shown.
        EntitlementState.FREE -> if (snapshot.trialConsumed) expired() else offer()
    }

    fun checking(): PremiumTrialUi = PremiumTrialUi(
        banner = PremiumBannerCopy.hidden(),
        screen = PremiumScreenCopy(
            statusLine = "Checking Premium status",
            detailLine = "No trial is started while status is loading.",
            buttonLabel = null,
            buttonEnabled = false,
            startsTrial = false,
            retriesStatus = false,
            errorLine = null,
        ),
    )

    fun signedOut(): PremiumTrialUi = PremiumTrialUi(
        banner = PremiumBannerCopy.hidden(),
        screen = PremiumScreenCopy(
            statusLine = "Sign in to view Premium",
            detailLine = "Signing in does not start a trial.",
            buttonLabel = null,
            buttonEnabled = false,
            startsTrial = false,
            retriesStatus = false,
            errorLine = null,
        ),
    )

    /**
     * Keeps the banner, status lines and retriesStatus from current. It disables the button,
     * clears startsTrial and drops any earlier errorLine while the request is in flight.
     */
    fun starting(current: PremiumTrialUi): PremiumTrialUi =
        current.copy(
            screen = current.screen.copy(
                buttonLabel = STARTING_LABEL,
                buttonEnabled = false,
                startsTrial = false,
                errorLine = null,
            ),
        )

    /**
     * unavailable() falls back only on null, so failure() also swaps a blank message for
     * REACHABLE_ERROR. For example, failure(" ") shows REACHABLE_ERROR.
     */
    fun failure(message: String): PremiumTrialUi =
        unavailable(message).let { state ->
            state.copy(
                screen = state.screen.copy(
                    errorLine = message.takeIf(String::isNotBlank) ?: REACHABLE_ERROR,
                ),
            )
        }

    // Partial days round up; the result never exceeds the 14-day trial length.
    fun remainingDays(trialEndsAtEpochMillis: Long, deviceNowEpochMillis: Long): Int {
        val remaining = trialEndsAtEpochMillis - deviceNowEpochMillis
        if (remaining <= 0L) return 0
        val day = 86_400_000L
        // Ceiling division. 25 hours is 90,000,000 ms, giving (90,000,000 + 86,399,999) /
        // 86,400,000 = 2 days. Exactly 86,400,000 ms gives 1. An end 20 days out is capped at 14.
        return ((remaining + day - 1L) / day).toInt().coerceAtMost(14)
    }

    private fun offer() = PremiumTrialUi(
        banner = PremiumBannerCopy(
            mode = BannerMode.OFFER,
            title = "Premium Trial available",
            subtitle = "14 days free. No card or auto-charge.",
        ),
        screen = PremiumScreenCopy(
            statusLine = "14-day free trial",
            detailLine = "No card. No automatic charge. Premium is $3.99/month or $35/year.",
            buttonLabel = START_LABEL,
            buttonEnabled = true,
            startsTrial = true,
            retriesStatus = false,
            errorLine = null,
        ),
    )

    private fun active(snapshot: EntitlementSnapshot, deviceNowEpochMillis: Long): PremiumTrialUi {
        // A TRIAL snapshot with no end time falls back to the generic subtitle. The same subtitle
        // is used for both the banner and the detail line.
        val subtitle = snapshot.trialEndsAtEpochMillis?.let {
            when (val days = remainingDays(it, deviceNowEpochMillis)) {
                // Reached only when the end is at or before device time, because any positive
                // remainder rounds up to at least 1.
                0 -> "Less than a day remaining"
                1 -> "1 day remaining"
                else -> "$days days remaining"
            }
        } ?: "Premium trial is active."
        return PremiumTrialUi(
            banner = PremiumBannerCopy(BannerMode.ACTIVE, "Premium trial", subtitle),
            screen = PremiumScreenCopy(
                statusLine = "Premium trial",
                detailLine = subtitle,
                buttonLabel = null,
                buttonEnabled = false,
                startsTrial = false,
                retriesStatus = false,
                errorLine = null,
            ),
        )
    }

    private fun expired() = PremiumTrialUi(
        banner = PremiumBannerCopy(
            mode = BannerMode.EXPIRED,
            title = "Trial ended",
            subtitle = "Upgrade to keep Premium.",
        ),
        screen = PremiumScreenCopy(
            statusLine = "Your free trial has ended",
            detailLine = "Premium is $3.99/month or $35/year. No new trial was started.",
            buttonLabel = null,
            buttonEnabled = false,
            startsTrial = false,
            retriesStatus = false,
            errorLine = null,
        ),
    )

    /**
     * A null message falls back to REACHABLE_ERROR. The banner stays hidden, so an error is never
     * shown as active Premium.
     */
    private fun unavailable(message: String?) = PremiumTrialUi(
        banner = PremiumBannerCopy.hidden(),
        screen = PremiumScreenCopy(
            statusLine = "Premium status is unavailable",
            detailLine = "This does not mean Premium is active.",
            buttonLabel = RETRY_LABEL,
            buttonEnabled = true,
            startsTrial = false,
            retriesStatus = true,
            errorLine = message ?: REACHABLE_ERROR,
        ),
    )
}
