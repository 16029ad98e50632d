/*
 * Fixed limits, trial length and display prices for plans.
 */
package com.caldatia.app.domain.entitlement

/** Subscription and trial terms. */
object EntitlementTerms {
    const val FREE_ACTIVE_MEDICATION_LIMIT = 3
    const val TRIAL_PERIOD_DAYS = 14
    /**
     * The L suffixes make this a Long: 14 × 86,400,000 = 1,209,600,000 ms.
     */
    const val TRIAL_PERIOD_MILLIS = TRIAL_PERIOD_DAYS * 24L * 60L * 60L * 1_000L

    const val MONTHLY_PRICE_LABEL = "\$3.99/month"
    const val ANNUAL_PRICE_LABEL = "\$35/year"
}
