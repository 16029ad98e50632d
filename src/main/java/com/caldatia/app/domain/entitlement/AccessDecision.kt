/*
 * Result of an access check: allowed, or denied with exactly one reason.
 */
package com.caldatia.app.domain.entitlement

sealed interface AccessDecision {
    data object Allowed : AccessDecision
    data class Denied(val reason: AccessDenial) : AccessDecision
}
