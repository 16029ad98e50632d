/*
 * Lifecycle states an entitlement snapshot can be in.
 */
package com.caldatia.app.domain.entitlement

enum class EntitlementState { FREE, TRIAL, PREMIUM, UNKNOWN, ERROR }
