/*
 * Text and action label for the refill summary card that RefillProjection.card builds.
 */
package com.caldatia.app.domain.supply

data class RefillCard(val description: String, val action: String)
