/*
 * Turns an AdherenceReport into a PDF file in the cache directory. AdherenceReportLayout first
 * splits the report into pages using PaintMeasurer, whose typefaces match those used for drawing.
 * Each page's ops are then replayed onto a PdfDocument page as ruled lines or text. The file is
 * created only after every page is finished, and the document is closed whether writing succeeds
 * or throws.
 */
package com.caldatia.app.data.report

import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.caldatia.app.domain.report.AdherenceReport
import com.caldatia.app.domain.report.AdherenceReportLayout
import com.caldatia.app.domain.report.ReportFiles
import java.io.File

/**
 * Writes the shared paginated layout to a PDF file through the
 * platform [PdfDocument] API.
 */
class AdherencePdfWriter {
    fun write(
        cacheDir: File,
        ownerUid: String,
        report: AdherenceReport,
        nowEpochMillis: Long,
    ): File {
        // An empty report throws IllegalArgumentException before any document is opened.
        require(report.rows.isNotEmpty()) { "A report with no doses is not written" }
        val pages = AdherenceReportLayout.paginate(report, PaintMeasurer())
        val document = PdfDocument()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        try {
            pages.forEachIndexed { index, page ->
                // US Letter in points; page numbers start at 1
                val pageInfo = PdfDocument.PageInfo.Builder(
                    AdherenceReportLayout.PAGE_WIDTH.toInt(),
                    AdherenceReportLayout.PAGE_HEIGHT.toInt(),
                    index + 1,
                ).create()
                // Each started page is finished before the next startPage call.
                val pdfPage = document.startPage(pageInfo)
                val canvas = pdfPage.canvas
                page.ops.forEach { op ->
                    if (op.rule) {
                        paint.color = op.color
                        paint.strokeWidth = 0.8f
                        canvas.drawLine(op.x, op.y, op.x2, op.y2, paint)
                    } else {
                        // A text op with null text draws nothing and moves on to the next op.
                        val text = op.text ?: return@forEach
                        paint.color = op.color
                        paint.textSize = op.size
                        // These typefaces mirror PaintMeasurer, so drawn widths match the widths
                        // used for pagination.
                        paint.typeface = if (op.emphasis) {
                            Typeface.create("sans-serif-medium", Typeface.NORMAL)
                        } else {
                            Typeface.create("sans-serif", Typeface.NORMAL)
                        }
                        canvas.drawText(text, op.x, op.y, paint)
                    }
                }
                document.finishPage(pdfPage)
            }
            val target = ReportFiles.newFile(cacheDir, ownerUid, nowEpochMillis)
            // The stream is closed after writeTo, even if writing throws.
            target.outputStream().use(document::writeTo)
            return target
        } finally {
            // The finally block releases the document when paging or file writing fails.
            document.close()
        }
    }
}
