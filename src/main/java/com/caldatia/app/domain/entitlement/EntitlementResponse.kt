/*
 * Turns an entitlement payload into an EntitlementSnapshot for one expected account. accept first
 * rejects a blank expected uid or a payload owned by a different uid. It then dispatches on the
 * exact state string to a builder for PREMIUM, TRIAL or FREE. Each builder checks that the
 * payload's flags and timestamps fit that state and returns a VERIFIED snapshot, or otherwise an
 * error snapshot carrying UNVERIFIED. The object holds no state, so calls can come in any order.
 */
package com.caldatia.app.domain.entitlement

/** Validates entitlement responses before they are turned into snapshots. */
object EntitlementResponse {
    const val UNVERIFIED = "Entitlement response was not verified."
    const val WRONG_ACCOUNT = "Entitlement does not belong to this account."

    fun accept(expectedUid: String, payload: EntitlementPayload): EntitlementSnapshot =
        when {
            // The owner check runs before any state branch, so a payload for another uid becomes a
            // WRONG_ACCOUNT error even when its state and flags are valid. A blank expected uid is
            // rejected even if the owner matches.
            expectedUid.isBlank() || payload.ownerUid != expectedUid ->
                EntitlementSnapshot.error(expectedUid, WRONG_ACCOUNT)
            payload.state == "PREMIUM" -> premium(expectedUid, payload)
            payload.state == "TRIAL" -> trial(expectedUid, payload)
            payload.state == "FREE" -> free(expectedUid, payload)
            else -> EntitlementSnapshot.error(expectedUid, UNVERIFIED)
        }

    private fun free(uid: String, payload: EntitlementPayload): EntitlementSnapshot {
        // A free entitlement must never grant premium access.
        if (payload.grantsPremium) {
            return EntitlementSnapshot.error(uid, UNVERIFIED)
        }
        return EntitlementSnapshot(
            ownerUid = uid,
            state = EntitlementState.FREE,
            loading = false,
            trialEligible = payload.trialEligible && !payload.trialConsumed,
            trialConsumed = payload.trialConsumed,
            trialStartedAtEpochMillis = payload.trialStartedAtEpochMillis,
            trialEndsAtEpochMillis = payload.trialEndsAtEpochMillis,
            premiumEndsAtEpochMillis = null,
            verifiedAtEpochMillis = payload.trialStartedAtEpochMillis,
            verificationExpiresAtEpochMillis = payload.trialEndsAtEpochMillis,
            verification = EntitlementVerification.VERIFIED,
            errorMessage = null,
        )
    }

    private fun trial(uid: String, payload: EntitlementPayload): EntitlementSnapshot {
        val started = payload.trialStartedAtEpochMillis
        val ends = payload.trialEndsAtEpochMillis
        // Duration is null when either timestamp is missing, which makes the check below fail.
        val duration = if (started != null && ends != null) ends - started else null
        // The check accepts a trial only if it grants premium, is marked consumed, and its length
        // is positive and at most TRIAL_PERIOD_MILLIS. For example, started 0 with ends
        // 1,209,600,000 is exactly 14 days and passes, while one millisecond more, or ends equal
        // to started, is rejected.
        return if (payload.grantsPremium &&
            payload.trialConsumed &&
            duration != null &&
            duration > 0L &&
            duration <= EntitlementTerms.TRIAL_PERIOD_MILLIS &&
            started != null &&
            ends != null
        ) {
            EntitlementSnapshot(
                ownerUid = uid,
                state = EntitlementState.TRIAL,
                loading = false,
                trialEligible = false,
                trialConsumed = true,
                trialStartedAtEpochMillis = started,
                trialEndsAtEpochMillis = ends,
                premiumEndsAtEpochMillis = null,
                verifiedAtEpochMillis = started,
                verificationExpiresAtEpochMillis = ends,
                verification = EntitlementVerification.VERIFIED,
                errorMessage = null,
            )
        } else {
            EntitlementSnapshot.error(uid, UNVERIFIED)
        }
    }

    private fun premium(uid: String, payload: EntitlementPayload): EntitlementSnapshot {
        val expiry = payload.premiumEndsAtEpochMillis
        // Premium needs both the grant flag and a non-null end time; the end time is not compared
        // with any clock here.
        return if (payload.grantsPremium && expiry != null) EntitlementSnapshot(
            ownerUid = uid,
            state = EntitlementState.PREMIUM,
            loading = false,
            trialEligible = false,
            trialConsumed = true,
            trialStartedAtEpochMillis = payload.trialStartedAtEpochMillis,
            trialEndsAtEpochMillis = payload.trialEndsAtEpochMillis,
            premiumEndsAtEpochMillis = expiry,
            verifiedAtEpochMillis = expiry,
            verificationExpiresAtEpochMillis = expiry,
            verification = EntitlementVerification.VERIFIED,
            errorMessage = null,
        )
        else EntitlementSnapshot.error(uid, UNVERIFIED)
    }
}
