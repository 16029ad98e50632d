package com.caldatia.app.domain.dashboard

/** An upcoming-medication list entry. */
data class UpcomingMedication(
    val medicationName: String,
    val dosage: String?,
    val whenLabel: String,
    val relativeLabel: String,
)
