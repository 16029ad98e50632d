/*
 * Models the outcome of a trial activation: accepted with an entitlement snapshot, rejected, or
 * unavailable. The last two carry a message.
 */
package com.caldatia.app.domain.repository

import com.caldatia.app.domain.entitlement.EntitlementSnapshot

/**
 * Because the interface is sealed, a when over a result covers all three cases without an else
 * branch.
 */
sealed interface TrialActivationResult {
    data class AcceptedByServer(val snapshot: EntitlementSnapshot) : TrialActivationResult
    data class Rejected(val message: String) : TrialActivationResult
    data class Unavailable(val message: String) : TrialActivationResult
}
