/*
 * Lists the four reasons a Rejected trial decision can carry.
 */
package com.caldatia.app.domain.entitlement

enum class TrialRequestReason {
    WRONG_ACCOUNT,
    NOT_VERIFIED,
    ALREADY_ACTIVE,
    NOT_ELIGIBLE,
}
