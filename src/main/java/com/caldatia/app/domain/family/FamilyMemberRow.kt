/*
 * Flat display data for one family member row.
 */
package com.caldatia.app.domain.family

data class FamilyMemberRow(
    val id: String,
    val displayName: String,
    val relationship: String,
    val primary: Boolean,
    val active: Boolean,
)
