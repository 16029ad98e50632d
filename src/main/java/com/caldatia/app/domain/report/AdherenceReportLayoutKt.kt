@file:JvmName("AdherenceReportLayoutKt")

package com.caldatia.app.domain.report

/**
 * Truncates [word] at a character boundary with a trailing ellipsis that fits within [maxWidth],
 * keeping at least one character — used inside the layout when a single token is too wide.
 */
internal fun trimToWidth(word: String, size: Float, bold: Boolean, maxWidth: Float, measurer: ReportTextMeasurer): String {
    var end = word.length
    // Drops one character per pass and re-measures with the ellipsis. It stops at one character
    // even if that still exceeds maxWidth.
    while (end > 1 && measurer.width(word.take(end) + "…", size, bold) > maxWidth) end--
    return word.take(end) + "…"
}

const val INK = -16177093       // 0xFF09283B — body text
const val MUTED = -10587260     // 0xFF5E7384 — labels and secondary text
const val GREEN = -16025019     // 0xFF0B7A45 — app header
const val RULE = -2760485       // 0xFFD5E0DB — hairline
