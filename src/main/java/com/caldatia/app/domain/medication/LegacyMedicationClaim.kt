/*
 * Decides who owns legacy medication data from the set of known account ids. It returns a sealed
 * Decision, and also holds fixed profile-id strings.
 */
package com.caldatia.app.domain.medication

object LegacyMedicationClaim {
    const val LEGACY_PROFILE_ID = "local-self"
    const val UNCLAIMED_PROFILE_ID = "unclaimed-legacy"
    const val DECISION_UNCLAIMED = "unclaimed"

    sealed interface Decision {
        data class Assign(val userId: String) : Decision
        data object Hide : Decision
        data object Defer : Decision
    }

    // No account defers, exactly one account claims, several accounts hide the legacy data.
    fun decide(accountIds: Collection<String>): Decision {
        // Ids are trimmed, blanks are dropped and duplicates are merged before counting. So [" a",
        // "a", ""] counts as one account and gives Assign("a").
        val ids = accountIds.map(String::trim).filter(String::isNotEmpty).distinct()
        return when {
            ids.isEmpty() -> Decision.Defer
            ids.size == 1 -> Decision.Assign(ids.single())
            else -> Decision.Hide
        }
    }
}
