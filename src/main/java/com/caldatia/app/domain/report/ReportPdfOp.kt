package com.caldatia.app.domain.report

/**
 * One placed drawing operation: a text line or a thin rule.
 *
 * [text] is nullable so the same op can be a rule. Defaults let callers spell only what
 * matters — a text op sets [text]/[x]/[y]/[size]/[emphasis]/[color]; a rule sets
 * [rule]/[x]/[y]/[x2]/[y2].
 */
data class ReportPdfOp(
    val text: String? = null,
    val x: Float = 0f,
    val y: Float = 0f,
    val size: Float = 0f,
    val emphasis: Boolean = false,
    val color: Int = INK,
    val rule: Boolean = false,
    val x2: Float = 0f,
    val y2: Float = 0f,
)
