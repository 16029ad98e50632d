package com.caldatia.app.domain.dashboard

/** A dose awaiting an answer — a specific, jump-to-able thing rather than a bare count. */
data class AttentionItem(
    val occurrenceId: String,
    /** Pre-formatted local scheduled time. */
    val scheduledLabel: String,
)
