/*
 * Reasons a gated action is refused, carried inside AccessDecision.Denied.
 */
package com.caldatia.app.domain.entitlement

enum class AccessDenial {
    WRONG_ACCOUNT,
    PREMIUM_REQUIRED,
    MEDICATION_LIMIT,
}
