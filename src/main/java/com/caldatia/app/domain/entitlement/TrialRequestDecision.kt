/*
 * Result of checking a trial request: either ready to ask the server, or rejected with a reason.
 */
package com.caldatia.app.domain.entitlement

sealed interface TrialRequestDecision {
    data object ReadyToAskServer : TrialRequestDecision
    data class Rejected(val reason: TrialRequestReason) : TrialRequestDecision
}
