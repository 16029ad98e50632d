package com.caldatia.app.domain.report

/**
 * Paginates an [AdherenceReport] into page-local [ReportPdfPage] ops. Pages are 612×792 (US
 * Letter, points); margin 54 pt; content width 504.
 * A too-long cell wraps *within* its column and never overlaps the neighbour; it wraps across up
 * to three lines and only then truncates with an ellipsis.
 */
internal object AdherenceReportLayout {

    const val PAGE_WIDTH = 612f
    const val PAGE_HEIGHT = 792f
    private const val MARGIN = 54f
    private const val CONTENT_WIDTH = PAGE_WIDTH - 2 * MARGIN // 504
    private const val FOOTER = 78f
    private const val CONTENT_BOTTOM = PAGE_HEIGHT - MARGIN - FOOTER // 660

    // Column widths (points) for the shared dose-history table; sums to CONTENT_WIDTH.
    private val columns = floatArrayOf(86f, 78f, 156f, 108f, 76f)
    private val headers = listOf("Date", "Scheduled Time", "Medication", "Dosage", "Status")

    fun paginate(report: AdherenceReport, measurer: ReportTextMeasurer): List<ReportPdfPage> {
        val pages = mutableListOf<MutableList<ReportPdfOp>>()
        var ops = mutableListOf<ReportPdfOp>().also { pages.add(it) }
        var y = MARGIN

        fun text(value: String, x: Float, top: Float, size: Float, bold: Boolean = false, color: Int = INK) {
            // Callers pass the top of the line; the baseline sits one font size below it.
            ops.add(ReportPdfOp(text = value, x = x, y = top + size, size = size, emphasis = bold, color = color))
        }
        // Horizontal hairline from [x] to [endX].
        fun rule(x: Float, top: Float, endX: Float) {
            // x2 carries the end x coordinate, not a length.
            ops.add(ReportPdfOp(rule = true, x = x, y2 = top, y = top, x2 = endX, color = RULE))
        }
        // Checks that a block starting at the current top y ends at or above CONTENT_BOTTOM (660).
        fun fits(height: Float) = y + height <= CONTENT_BOTTOM
        fun newPage() {
            ops = mutableListOf<ReportPdfOp>().also { pages.add(it) }
            y = MARGIN
            // Repeat a concise app header at the top of continuation pages.
            text(AdherenceReportCopy.BRAND, MARGIN, y, 9f, bold = true, color = GREEN)
            y += 16f
            rule(MARGIN, y, 126f)
            // Continuation-page content therefore starts at y = 86.
            y += 16f
        }
        fun columnHeader() {
            if (!fits(22f)) newPage()
            var cx = MARGIN
            headers.forEachIndexed { i, label ->
                text(label, cx, y, 8.5f, bold = true, color = MUTED)
                cx += columns[i]
            }
            y += 12f
            rule(MARGIN, y, PAGE_WIDTH - MARGIN)
            y += 8f
        }

        // First page header: app name, title, patient + period, summary.
        text(AdherenceReportCopy.BRAND, MARGIN, y, 11f, bold = true, color = GREEN)
        y += 18f
        text(AdherenceReportCopy.TITLE, MARGIN, y, 20f, bold = true)
        y += 28f
        rule(MARGIN, y, PAGE_WIDTH - MARGIN)
        y += 16f
        for (line in listOf(
                "Patient: ${report.patientName}",
                "Reporting Period: ${report.periodLabel}",
                "Report Scope: ${report.scopeLabel}",
                "Generated: ${report.generatedDateLabel}",
        )) { text(line, MARGIN, y, 11f); y += 16f }
        y += 8f
        text("Summary", MARGIN, y, 13f, bold = true)
        y += 18f
        for (line in AdherenceReportCopy.summaryLines(report.summary, report.awaiting)) {
            text(line, MARGIN, y, 11f); y += 16f
        }

        // Single-medication schedule snapshot.
        if (report.mode == ReportMode.SINGLE && report.scheduleLines.isNotEmpty()) {
            y += 6f
            text("Schedule", MARGIN, y, 11f, bold = true)
            y += 16f
            for (line in report.scheduleLines) {
                if (!fits(16f)) newPage()
                text(line, MARGIN, y, 10f); y += 14f
            }
        }

        // All-medications per-section breakdown: an adherence summary + schedule snapshot for
        // each medication before the shared dose table.
        if (report.mode == ReportMode.ALL) {
            y += 10f
            if (!fits(36f)) newPage()
            text("Medication Breakdown", MARGIN, y, 13f, bold = true); y += 18f
            for (section in report.sections) {
                // Start a section on a fresh page when it is unlikely to fit with any body, so the
                // medication heading is never stranded at the bottom of a page.
                val needed = (section.scheduleLines.size * 14f + 36f + if (section.awaiting > 0) 14f else 0f).coerceAtMost(80f)
                if (!fits(needed)) newPage()
                text(section.name, MARGIN, y, 12f, bold = true); y += 15f
                text(section.dosage, MARGIN, y, 10f, color = MUTED); y += 14f
                // The section summary wraps and caps at three lines.
                val summaryText = AdherenceReportCopy.summaryLines(section.summary, section.awaiting)
                    .joinToString("   ")
                for (line in wrapped(measurer, summaryText, 9f, false, CONTENT_WIDTH, 3)) {
                    text(line, MARGIN, y, 9f); y += 12f
                }
                for (line in section.scheduleLines) {
                    if (!fits(12f)) newPage()
                    text(line, MARGIN, y, 9f, color = MUTED); y += 12f
                }
                y += 8f
            }
        }
        y += 8f

        // Dose history table. Every cell wraps within its own column and the row grows to the
        // tallest cell, so long text stays in its column and a page break falls on a whole row.
        if (!fits(40f)) newPage()
        text("Dose History", MARGIN, y, 13f, bold = true); y += 18f
        columnHeader()
        for (row in report.rows) {
            val cells = listOf(row.dateLabel, row.timeLabel, row.medicationName, row.dosage, row.statusLabel)
                .mapIndexed { i, value -> wrapped(measurer, value, 9f, false, columns[i] - 6f, 3) }
            // The tallest cell sets the row height. A medication name wrapped to three lines gives
            // 3*12+6 = 42 pt, even when every other cell is one line.
            val rowHeight = cells.maxOf { it.size } * 12f + 6f
            // A row that does not fit moves whole to a new page, which repeats the table title and
            // column labels.
            if (!fits(rowHeight)) { newPage(); text("Dose History", MARGIN, y, 13f, bold = true); y += 18f; columnHeader() }
            val rowTop = y
            cells.forEachIndexed { i, lines ->
                val cx = columns.take(i).sum() + MARGIN
                var lineY = rowTop
                for (line in lines) { text(line, cx, lineY, 9f); lineY += 12f }
            }
            y += rowHeight
            // Drawn 3 pt above the next row's top, inside the 6 pt row padding.
            rule(MARGIN, y - 3f, PAGE_WIDTH - MARGIN)
        }

        // Medical disclaimer + page numbers at the bottom of every page.
        val pageCount = pages.size
        // Footers are added only after layout, because the page total is unknown until every row
        // is placed.
        pages.forEachIndexed { index, pageOps ->
            var ty = 680f
            for (line in wrapped(
                    measurer,
                    AdherenceReportCopy.DISCLAIMER,
                    8f, false, CONTENT_WIDTH, 4)) {
                pageOps.add(ReportPdfOp(text = line, x = MARGIN, y = ty + 8f, size = 8f, color = MUTED))
                ty += 10f
            }
            val page = "Page ${index + 1} of $pageCount"
            // Right-aligns the page label to the content edge using its measured width.
            val labelWidth = measurer.width(page, 8f, false)
            pageOps.add(ReportPdfOp(text = page, x = PAGE_WIDTH - MARGIN - labelWidth, y = PAGE_HEIGHT - MARGIN, size = 8f, color = MUTED))
        }
        return pages.map { ReportPdfPage(it) }
    }

    // Greedy word-wrap capped at [maxLines]; a single token wider than a line is truncated with an
    // ellipsis. Blank input yields a dash.
    private fun wrapped(measurer: ReportTextMeasurer, value: String, size: Float, bold: Boolean, maxWidth: Float, maxLines: Int): List<String> {
        // Blank cells render as a dash so every cell yields at least one line.
        val text = value.ifBlank { "—" }
        val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return listOf("—")
        val lines = mutableListOf<String>()
        var current = ""
        fun tooWide(s: String) = measurer.width(s, size, bold) > maxWidth
        for ((index, word) in words.withIndex()) {
            val candidate = if (current.isEmpty()) word else "$current $word"
            if (!tooWide(candidate)) { current = candidate; continue }
            if (current.isNotEmpty()) lines.add(current)
            current = if (tooWide(word)) {
                trimToWidth(word, size, bold, maxWidth, measurer)
            } else word
            // With maxLines 3, once two lines are full the last line takes every remaining word and
            // ends with an ellipsis when they do not fit.
            if (lines.size == maxLines - 1) {
                val rest = words.drop(index).joinToString(" ")
                current = if (tooWide(rest)) trimToWidth(rest, size, bold, maxWidth, measurer) else rest
                break
            }
        }
        if (current.isNotEmpty() && lines.size < maxLines) lines.add(current)
        if (lines.isEmpty()) lines.add(trimToWidth(text, size, bold, maxWidth, measurer))
        return lines.take(maxLines)
    }
}
