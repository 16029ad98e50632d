/*
 * One tracked medication's scaled balance, unit and low flag for the refill list.
 */
package com.caldatia.app.domain.supply

data class RefillRow(
    val medicationId: String,
    val name: String,
    val displayedScaled: Long,
    val unit: SupplyUnit,
    val low: Boolean
)
