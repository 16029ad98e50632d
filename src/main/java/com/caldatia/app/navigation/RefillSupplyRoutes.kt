/*
 * Builds supply-detail routes and recognises supply and medication-detail routes by prefix.
 */
package com.caldatia.app.navigation

object RefillSupplyRoutes {
    const val PATTERN = "supply_detail/{medicationId}"
    const val MEDICATION_DETAILS = "medication_detail/{medicationId}"

    /**
     * For example destination("7") yields supply_detail/7, which opensSupplyDetails accepts.
     */
    fun destination(medicationId: String): String = "supply_detail/$medicationId"

    fun opensSupplyDetails(route: String): Boolean =
        route.startsWith("supply_detail/")

    fun opensMedicationDetails(route: String): Boolean =
        route.startsWith("medication_detail/")

    fun backPopsOneEntry(): Boolean = true
}
