/*
 * Raw entitlement fields: the state is free text, and the owner, timestamps and activation flag
 * may be null.
 */
package com.caldatia.app.domain.entitlement

data class EntitlementPayload(
    val ownerUid: String?,
    val state: String?,
    val trialEligible: Boolean,
    val trialConsumed: Boolean,
    val trialStartedAtEpochMillis: Long?,
    val trialEndsAtEpochMillis: Long?,
    val premiumEndsAtEpochMillis: Long?,
    val grantsPremium: Boolean,
    val activated: Boolean?,
)
