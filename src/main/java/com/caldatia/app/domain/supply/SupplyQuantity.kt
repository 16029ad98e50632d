package com.caldatia.app.domain.supply

/**
 * Canonical supply-quantity arithmetic: quantities are stored as fixed-point millionths to
 * keep 6-decimal precision and avoid double rounding. Exact conversion only — no rounding
 * modes, no IEEE-754 floating point.
 */
object SupplyQuantity {
    /** Internal fixed-point scale: quantities store millionths. */
    const val SCALE: Long = 1_000_000L

    /** Maximum accepted decimal places (anything finer is rejected, never rounded). */
    private const val MAX_DECIMALS = 6

    /**
     * Parses a non-negative quantity/threshold string (`"3"`, `"3.5"`, `"0.25"`) into scaled
     * units. Null for negative values, blank input, more than 6 decimal places, and overflow.
     */
    fun parse(raw: String): Long? {
        val value = raw.trim()
        if (value.isEmpty()) return null
        // Any leading sign is rejected, '+' included, so only digits and a dot reach the checks
        // below.
        if (value.first() == '-' || value.first() == '+') return null
        val parts = value.split('.')
        if (parts.size > 2) return null
        val whole = parts[0]
        val frac = parts.getOrNull(1) ?: ""
        // ".5" is rejected because a whole part is required, while "3." splits to an empty
        // fraction and parses as 3.
        if (whole.isEmpty()) return null
        if (!whole.all { it.isDigit() }) return null
        if (!frac.all { it.isDigit() }) return null
        if (frac.length > MAX_DECIMALS) return null

        // Null when the whole digits exceed the Long range.
        val wholePart = whole.toLongOrNull() ?: return null
        // Right-padding to six digits scales the fraction: "25" becomes 250000, so "0.25" is
        // 250_000.
        val fracPart = if (frac.isEmpty()) 0L
        else frac.padEnd(MAX_DECIMALS, '0').toLongOrNull() ?: return null
        return try {
            // Exact math makes a whole part above Long.MAX_VALUE / SCALE return null instead of
            // wrapping.
            Math.addExact(Math.multiplyExact(wholePart, SCALE), fracPart)
        } catch (e: ArithmeticException) {
            null
        }
    }

    /**
     * Formats scaled units back to a canonical decimal string: trailing zeros trimmed, so
     * integer amounts render without a decimal point (`3000000` → `"3"`, `500000` → `"0.5"`).
     */
    fun format(scaled: Long): String {
        val negative = scaled < 0
        // Long.MIN_VALUE has no positive magnitude; it renders as zero.
        if (scaled == Long.MIN_VALUE) return format(0L)
        val magnitude = kotlin.math.abs(scaled)
        val whole = magnitude / SCALE
        // Example: 1_250_000 has whole 1 and fraction "250000", trimmed to "25", so it renders as
        // "1.25".
        val fracStr = (magnitude % SCALE).toString().padStart(MAX_DECIMALS, '0')
            .trimEnd('0')
        val magnitudeStr = if (fracStr.isEmpty()) whole.toString() else "$whole.$fracStr"
        return if (negative) "-$magnitudeStr" else magnitudeStr
    }

    /** The display floor: user-facing quantities never go below zero (raw balance may). */
    fun display(scaled: Long): Long = scaled.coerceAtLeast(0L)
}
