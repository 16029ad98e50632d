@file:JvmName("AddMedicationDraftKt")

package com.caldatia.app.domain.medication

// Parses a day count made only of digits; returns null unless it is at least 1.
fun positiveDayCount(raw: String): Int? {
    val trimmed = raw.trim()
    // The digit check rejects "+3" and "-1", which toIntOrNull would accept.
    if (trimmed.isEmpty() || trimmed.any { !it.isDigit() }) return null
    return trimmed.toIntOrNull()?.takeIf { it >= 1 }
}
