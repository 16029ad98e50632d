/*
 * Immutable record of one account's entitlement as the app currently knows it. The factories build
 * the non-verified cases: unknown is a placeholder, and error is a finished result with a message.
 * Verified snapshots are built field by field elsewhere.
 */
package com.caldatia.app.domain.entitlement

data class EntitlementSnapshot(
    val ownerUid: String?,
    val state: EntitlementState,
    val loading: Boolean,
    val trialEligible: Boolean,
    val trialConsumed: Boolean,
    val trialStartedAtEpochMillis: Long?,
    val trialEndsAtEpochMillis: Long?,
    val premiumEndsAtEpochMillis: Long?,
    val verifiedAtEpochMillis: Long?,
    val verificationExpiresAtEpochMillis: Long?,
    val verification: EntitlementVerification,
    val errorMessage: String?,
) {
    companion object {
        /**
         * Every timestamp is null and both trial flags are false, so nothing is granted. Loading
         * defaults to true while a result is pending.
         */
        fun unknown(ownerUid: String?, loading: Boolean = true): EntitlementSnapshot =
            EntitlementSnapshot(
                ownerUid = ownerUid,
                state = EntitlementState.UNKNOWN,
                loading = loading,
                trialEligible = false,
                trialConsumed = false,
                trialStartedAtEpochMillis = null,
                trialEndsAtEpochMillis = null,
                premiumEndsAtEpochMillis = null,
                verifiedAtEpochMillis = null,
                verificationExpiresAtEpochMillis = null,
                verification = EntitlementVerification.UNVERIFIED,
                errorMessage = null,
            )

        /**
         * Reuses the unknown defaults with loading turned off, so an error snapshot grants no
         * trial or premium data.
         */
        fun error(ownerUid: String?, message: String): EntitlementSnapshot =
            unknown(ownerUid, loading = false).copy(
                state = EntitlementState.ERROR,
                errorMessage = message,
            )
    }
}
