package com.caldatia.app.domain.dashboard

/** The top Home card: everything still needing attention. */
data class NeedsAttention(
    val count: Int,
    /** Human schedule time of an attention dose, e.g. "8:00 AM". */
    val scheduledClock: String?,
    val items: List<AttentionItem>,
)
