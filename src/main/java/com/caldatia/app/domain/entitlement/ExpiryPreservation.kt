/*
 * Flags describing which user data and features are kept after an entitlement expires.
 */
package com.caldatia.app.domain.entitlement

data class ExpiryPreservation(
    val retainMedications: Boolean,
    val retainSchedules: Boolean,
    val retainFamilyProfiles: Boolean,
    val retainHistoryAndRefill: Boolean,
    val retainScheduledReminders: Boolean,
    val premiumFeaturesRemain: Boolean,
)
