/*
 * Turns an EntitlementSnapshot into access answers for one owner uid. decide, grantsPremium and
 * mayRequestTrial first require the snapshot's owner to equal a non-blank uid. grantsPremium then
 * needs a verified, current verification window plus an open trial or premium period. decide and
 * mayRequestTrial build on that result, and adding medication falls back to a free quota when
 * premium is not granted.
 */
package com.caldatia.app.domain.entitlement

object EntitlementAccess {
    fun decide(
        feature: GatedFeature,
        snapshot: EntitlementSnapshot,
        ownerUid: String,
        nowEpochMillis: Long,
        activeMedicationRecords: Int = 0,
    ): AccessDecision {
        // An account mismatch wins over every feature, so a foreign snapshot is denied even when
        // the free medication quota would allow the action.
        if (!sameAccount(snapshot, ownerUid)) return AccessDecision.Denied(AccessDenial.WRONG_ACCOUNT)
        val premium = grantsPremium(snapshot, ownerUid, nowEpochMillis)
        return when (feature) {
            // Only this feature uses the record count, so other features can omit it and keep the
            // default 0.
            GatedFeature.ADD_ACTIVE_MEDICATION -> medicationDecision(premium, activeMedicationRecords)
            GatedFeature.ADD_FAMILY_PROFILE,
            GatedFeature.VOICE_REMINDERS,
            GatedFeature.DETAILED_ADHERENCE_REPORT,
            GatedFeature.PDF_REPORT,
            -> if (premium) AccessDecision.Allowed else AccessDecision.Denied(AccessDenial.PREMIUM_REQUIRED)
        }
    }

    /**
     * Every condition must hold, and a missing timestamp counts as not granted rather than
     * unlimited.
     */
    fun grantsPremium(snapshot: EntitlementSnapshot, ownerUid: String, nowEpochMillis: Long): Boolean {
        if (!sameAccount(snapshot, ownerUid)) return false
        if (snapshot.verification != EntitlementVerification.VERIFIED) return false
        val verifiedAt = snapshot.verifiedAtEpochMillis ?: return false
        val expiry = snapshot.verificationExpiresAtEpochMillis ?: return false
        // The window is half-open: with verifiedAt 1000 and expiry 2000, now 1000 and 1999 pass
        // but 2000 fails.
        if (nowEpochMillis < verifiedAt || nowEpochMillis >= expiry) return false
        return when (snapshot.state) {
            EntitlementState.TRIAL -> trialWindowOpen(snapshot, nowEpochMillis)
            // Premium needs a known end time after now; a null end gives null, and `== true` turns
            // that into false.
            EntitlementState.PREMIUM -> snapshot.premiumEndsAtEpochMillis?.let { nowEpochMillis < it } == true
            EntitlementState.FREE, EntitlementState.UNKNOWN, EntitlementState.ERROR -> false
        }
    }

    /**
     * Branches are checked in order, and the first match supplies the rejection reason.
     */
    fun mayRequestTrial(
        snapshot: EntitlementSnapshot,
        ownerUid: String,
        nowEpochMillis: Long,
    ): TrialRequestDecision =
        when {
            !sameAccount(snapshot, ownerUid) ->
                TrialRequestDecision.Rejected(TrialRequestReason.WRONG_ACCOUNT)

            snapshot.state == EntitlementState.UNKNOWN || snapshot.state == EntitlementState.ERROR ->
                TrialRequestDecision.Rejected(TrialRequestReason.NOT_VERIFIED)

            snapshot.verification != EntitlementVerification.VERIFIED ->
                TrialRequestDecision.Rejected(TrialRequestReason.NOT_VERIFIED)

            // TRIAL or PREMIUM states are rejected even after their window has lapsed, so a lapsed
            // trial cannot be requested again.
            grantsPremium(snapshot, ownerUid, nowEpochMillis) ||
                snapshot.state == EntitlementState.TRIAL ||
                snapshot.state == EntitlementState.PREMIUM ->
                TrialRequestDecision.Rejected(TrialRequestReason.ALREADY_ACTIVE)

            // Only a FREE snapshot with an unused, eligible trial reaches the server request.
            snapshot.state == EntitlementState.FREE &&
                !snapshot.trialConsumed &&
                snapshot.trialEligible -> TrialRequestDecision.ReadyToAskServer

            else -> TrialRequestDecision.Rejected(TrialRequestReason.NOT_ELIGIBLE)
        }

    /**
     * Only the last flag depends on the snapshot; the other five are fixed at true.
     */
    fun preservation(
        snapshot: EntitlementSnapshot,
        ownerUid: String,
        nowEpochMillis: Long,
    ): ExpiryPreservation = ExpiryPreservation(
        true,
        true,
        true,
        true,
        true,
        grantsPremium(snapshot, ownerUid, nowEpochMillis),
    )

    /**
     * Returns true whatever the account or entitlement state.
     */
    fun additionalReminderTimeAllowed(): Boolean = true

    private fun medicationDecision(premium: Boolean, activeMedicationRecords: Int): AccessDecision =
        when {
            premium -> AccessDecision.Allowed
            // Counts 0, 1 and 2 pass, so a free user can reach three active records; at 3 the next
            // addition is denied.
            activeMedicationRecords < 3 -> AccessDecision.Allowed
            else -> AccessDecision.Denied(AccessDenial.MEDICATION_LIMIT)
        }

    /**
     * With start 0, end 1_209_600_000 passes the length check, one millisecond more fails, and a
     * now equal to end is outside the window.
     */
    private fun trialWindowOpen(snapshot: EntitlementSnapshot, nowEpochMillis: Long): Boolean {
        val start = snapshot.trialStartedAtEpochMillis ?: return false
        val end = snapshot.trialEndsAtEpochMillis ?: return false
        // A trial window longer than 14 days is not trusted.
        return end > start && end - start <= 1_209_600_000L && nowEpochMillis in start..<end
    }

    /**
     * A blank uid never matches, even when the snapshot's owner is blank too.
     */
    private fun sameAccount(snapshot: EntitlementSnapshot, ownerUid: String): Boolean =
        !ownerUid.isBlank() && snapshot.ownerUid == ownerUid
}
