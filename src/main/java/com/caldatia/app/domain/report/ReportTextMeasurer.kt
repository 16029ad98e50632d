/*
 * Measures a string's rendered width at a given size, optionally with emphasis.
 */
package com.caldatia.app.domain.report

interface ReportTextMeasurer {
    fun width(text: String, size: Float, emphasis: Boolean): Float
}
