package com.caldatia.app.ui.report

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Robolectric has no native PDF code: PdfDocument's natives do nothing, so it reports itself closed,
 * and PdfRenderer has no PDF engine. These stand-ins keep the platform classes' Java side: the writer
 * draws its pages on real PdfDocument pages and writes a file that names its page count, and the
 * renderer reads that count back and hands out pages of US Letter size that draw nothing.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private var pages = 0

    @Implementation protected fun nativeCreateDocument(): Long = 1

    @Implementation protected fun nativeFinishPage(document: Long) {
        pages++
    }

    @Implementation protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) =
        out.write("%PDF-1.4\n%pages=$pages\n%%EOF\n".toByteArray())

    @Implementation protected fun nativeClose(document: Long) = Unit

    companion object {
        /**
         * A page draws on a fresh native raster canvas that no Java object has registered: the page's canvas
         * owns it and frees it once, when the page is finished.
         */
        @JvmStatic @Implementation
        protected fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long =
            ReflectionHelpers.callStaticMethod(Canvas::class.java, "nInitRaster", ClassParameter(Long::class.javaPrimitiveType, 0L))
    }
}

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var real: PdfRenderer
    private var pageCount = 0

    @Implementation protected fun __constructor__(input: ParcelFileDescriptor) {
        val text = ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.dup(input.fileDescriptor))
            .use { it.readBytes().decodeToString() }
        pageCount = Regex("%pages=(\\d+)").find(text)?.groupValues?.get(1)?.toInt() ?: 0
    }

    @Implementation protected fun getPageCount(): Int = pageCount

    @Implementation protected fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter(PdfRenderer::class.java, real),
        ClassParameter(Int::class.javaPrimitiveType, index),
    )

    @Implementation protected fun close() = Unit
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    @Implementation protected fun __constructor__(renderer: PdfRenderer, index: Int) = Unit

    @Implementation protected fun getWidth(): Int = 612

    @Implementation protected fun getHeight(): Int = 792

    @Implementation protected fun render(destination: Bitmap, clip: Rect?, transform: Matrix?, renderMode: Int) = Unit

    @Implementation protected fun close() = Unit
}
