/*
 * Holds the detail screen state for one dose occurrence; its defaults describe an empty entry that
 * allows no responding or snoozing, with no correction targets and no subject.
 */
package com.caldatia.app.ui.attention

data class DoseDetailUiState(
    val occurrenceId: String = "",
    val missing: Boolean = false,
    val name: String = "",
    val dosage: String? = null,
    val scheduledLabel: String = "",
    val statusLabel: String = "",
    val canRespond: Boolean = false,
    val canSnooze: Boolean = false,
    val correctionTargets: List<String> = emptyList(),
    val subjectId: String? = null,
    val subjectName: String? = null,
)
