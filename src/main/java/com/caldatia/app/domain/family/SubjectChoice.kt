package com.caldatia.app.domain.family

/** One subject offered by the subject selector: its id and the label the picker shows. */
data class SubjectChoice(
    val id: String,
    val label: String
)
