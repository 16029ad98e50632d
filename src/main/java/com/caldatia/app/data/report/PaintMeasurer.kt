package com.caldatia.app.data.report

import android.graphics.Paint
import android.graphics.Typeface
import com.caldatia.app.domain.report.ReportTextMeasurer

/**
 * Measures with the same typefaces the canvas uses, so the
 * paginator's widths match the drawn text.
 */
internal class PaintMeasurer : ReportTextMeasurer {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun width(text: String, size: Float, emphasis: Boolean): Float {
        paint.textSize = size
        // Keep this choice identical to AdherencePdfWriter's drawing branch, or the paginator will
        // wrap lines at widths the canvas does not draw.
        paint.typeface = if (emphasis) {
            Typeface.create("sans-serif-medium", Typeface.NORMAL)
        } else {
            Typeface.create("sans-serif", Typeface.NORMAL)
        }
        return paint.measureText(text)
    }
}
