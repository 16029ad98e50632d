package com.caldatia.app.ui.report

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Renders one page of a report file to a white-backed [Bitmap] together with the page count,
 * or `null` when the file is missing or cannot be rendered. Any failure, including errors such
 * as [OutOfMemoryError], is turned into `null`, which is why [Throwable] is caught.
 */
internal fun renderPdfPage(file: File, pageIndex: Int, widthPx: Int): Pair<Int, Bitmap>? {
    return try {
        if (!file.exists()) return null
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                val pageCount = renderer.pageCount.coerceAtLeast(1)
                // The stored index is clamped into range, so an index past the end shows the last
                // page instead of failing.
                renderer.openPage(pageIndex.coerceIn(0, pageCount - 1)).use { page ->
                    val heightPx = (widthPx.toFloat() * page.height / page.width).toInt().coerceAtLeast(1)
                    val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
                    // A new ARGB_8888 bitmap starts transparent, so pages without their own
                    // background would otherwise render see-through.
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    pageCount to bitmap
                }
            }
        }
    } catch (_: Throwable) {
        null
    }
}
