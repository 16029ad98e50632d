package com.caldatia.app.domain.report

/** One captured page. [text] joins the text ops, one per line. */
data class ReportPdfPage(val ops: List<ReportPdfOp>) {
    /**
     * Rules carry null text and are skipped, so only text lines appear.
     */
    fun text(): String = ops.mapNotNull { it.text }.joinToString("\n")
}
