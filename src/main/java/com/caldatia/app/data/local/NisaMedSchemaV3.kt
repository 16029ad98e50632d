/*
 * Merges dose occurrences that share a schedule and scheduled time, then enforces that pair with a
 * unique index. Merging must come first, because creating a unique index over existing duplicates
 * fails. In each duplicate group one keeper is chosen, and every other row moves its events to it
 * and is then deleted.
 */
package com.caldatia.app.data.local

internal object NisaMedSchemaV3 {
    const val UNIQUE_DOSE_INDEX =
        "CREATE UNIQUE INDEX IF NOT EXISTS " +
            "`index_dose_occurrences_scheduleId_scheduledAtEpochMillis` ON `dose_occurrences` " +
            "(`scheduleId`, `scheduledAtEpochMillis`)"

    fun migrate(session: DuplicateCollapseSession) {
        collapseDuplicates(session)
        session.exec(UNIQUE_DOSE_INDEX)
    }

    fun collapseDuplicates(session: DuplicateCollapseSession) {
        session.occurrences()
            .groupBy { it.scheduleId to it.scheduledAtEpochMillis }
            .forEach { (_, rows) ->
                if (rows.size < 2) return@forEach
                // The keeper has the highest resolutionRank, then the most snoozes, then the
                // smallest id. For example, PENDING with 3 snoozes loses to SKIPPED with 0, since
                // rank 3 beats rank 1 before snoozeCount is compared.
                val keeper = rows.sortedWith(keeperOrder).first()
                rows
                    .filter { it.id != keeper.id }
                    .forEach { loser ->
                        session.retargetEvents(loser.id, keeper.id)
                        session.deleteOccurrence(loser.id)
                    }
            }
    }

    private val byRankDescending = compareByDescending<OccurrenceKeyRow> {
        resolutionRank(it.lifecycleState)
    }

    private val keeperOrder = byRankDescending
        .thenByDescending { it.snoozeCount }
        .thenBy { it.id }

    /**
     * Unlisted states rank 0 and lose to every listed state. The three rank-3 states tie, so
     * snoozeCount decides between them.
     */
    fun resolutionRank(lifecycleState: String): Int = when (lifecycleState) {
        "TAKEN", "SKIPPED", "UNACKNOWLEDGED" -> 3
        "SNOOZED" -> 2
        "PENDING" -> 1
        else -> 0
    }
}
