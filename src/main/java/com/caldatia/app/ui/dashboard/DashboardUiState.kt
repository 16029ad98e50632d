/*
 * Holds the values the dashboard screen renders, including upcoming and missed doses, attention
 * items, adherence, the refill text and the current subject with its choices.
 */
package com.caldatia.app.ui.dashboard

import com.caldatia.app.domain.dashboard.AdherenceSummary
import com.caldatia.app.domain.family.SubjectChoice

/**
 * Every property has a default, so DashboardUiState() gives a screen with nothing upcoming, zero
 * counts and "Me" as the subject.
 */
data class DashboardUiState(
    val upcomingName: String? = null,
    val upcomingDosage: String? = null,
    val upcomingWhen: String? = null,
    val upcomingRelative: String? = null,
    val missedCount: Int = 0,
    val missedName: String? = null,
    val missedWhen: String? = null,
    val attentionCount: Int = 0,
    val attentionClock: String? = null,
    val attentionOccurrenceId: String? = null,
    val adherence: AdherenceSummary = AdherenceSummary(),
    val hasRelevantReminders: Boolean = false,
    val refillDescription: String = "Track your medication supply and know when you're running low.",
    val subjectLabel: String = "Me",
    val subjectChoices: List<SubjectChoice> = emptyList(),
)
