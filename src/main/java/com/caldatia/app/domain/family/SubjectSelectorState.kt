package com.caldatia.app.domain.family

/**
 * UI state of the subject selector.
 *
 * [selectedId] is the id of the resolved subject, or null when none
 * resolves.
 */
data class SubjectSelectorState(
    val selectedId: String? = null,
    val label: String = SubjectLabels.PRIMARY,
    val choices: List<SubjectChoice> = emptyList()
)
