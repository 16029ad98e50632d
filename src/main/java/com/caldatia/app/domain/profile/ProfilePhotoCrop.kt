/*
 * Turns a square viewport's zoom and pan into where to draw the scaled image and which square of
 * the source image that drawing shows. The single function cleans its inputs, scales so the
 * shorter image edge fills the viewport, and clamps the pan so no gap shows. It then maps the
 * viewport back to image pixels through the shared clamping helper.
 */
package com.caldatia.app.domain.profile

import kotlin.math.max
import kotlin.math.min

/** Maps a square profile-photo viewport to the bounded source-image crop it displays. */
object ProfilePhotoCrop {

    /**
     * At scale 1 the shorter image edge exactly spans the viewport; 4 zooms to four times that.
     */
    const val MIN_SCALE = 1f
    const val MAX_SCALE = 4f

    /** Geometry containing view-space draw values and image-space source values. */
    data class Frame(
        val imageLeft: Float,
        val imageTop: Float,
        val displayedWidth: Float,
        val displayedHeight: Float,
        val sourceLeft: Float,
        val sourceTop: Float,
        val sourceSize: Float
    )

    fun frame(
        imageWidth: Int,
        imageHeight: Int,
        viewSize: Float,
        userScale: Float,
        panX: Float,
        panY: Float
    ): Frame {
        /**
         * Unusable sizes give an all-zero frame instead of throwing.
         */
        if (imageWidth <= 0 || imageHeight <= 0 || !viewSize.isFinite() || viewSize <= 0f) {
            return Frame(0f, 0f, 0f, 0f, 0f, 0f, 0f)
        }
        /**
         * A non-finite zoom falls back to 1 before clamping, and a non-finite pan becomes 0.
         */
        val scale = (userScale.takeIf(Float::isFinite) ?: 1f).coerceIn(MIN_SCALE, MAX_SCALE)
        val safePanX = panX.takeIf(Float::isFinite) ?: 0f
        val safePanY = panY.takeIf(Float::isFinite) ?: 0f
        /**
         * Example: a 2000x1000 image in a 500 view at scale 2 gives 500 / 1000 * 2 = 1.0 view
         * units per pixel.
         */
        val baseScale = viewSize / min(imageWidth, imageHeight).toFloat() * scale
        if (!baseScale.isFinite() || baseScale <= 0f) return Frame(0f, 0f, 0f, 0f, 0f, 0f, 0f)
        val displayedWidth = imageWidth * baseScale
        val displayedHeight = imageHeight * baseScale
        // Centre the image, then apply the pan while keeping the viewport covered.
        val imageLeft = clampRange(
            (viewSize - displayedWidth) / 2f + safePanX,
            viewSize - displayedWidth,
            0f
        )
        /**
         * The range runs from viewSize minus the displayed edge up to 0, so no image edge moves
         * inside the viewport; in the example, height 1000 allows -500 to 0.
         */
        val imageTop = clampRange(
            (viewSize - displayedHeight) / 2f + safePanY,
            viewSize - displayedHeight,
            0f
        )
        /**
         * In the example, the centred imageLeft of -750 at 1.0 units per pixel gives sourceLeft
         * 750.
         */
        val sourceLeft = clampRange((0f - imageLeft) / baseScale, 0f, imageWidth.toFloat())
        val sourceTop = clampRange((0f - imageTop) / baseScale, 0f, imageHeight.toFloat())
        /**
         * The visible edge in pixels, 500 in the example, is trimmed so the square stays within
         * the image's right and bottom edges.
         */
        val sourceSize = (viewSize / baseScale)
            .coerceAtLeast(0f)
            .coerceAtMost(min(imageWidth - sourceLeft, imageHeight - sourceTop).coerceAtLeast(0f))
        return Frame(imageLeft, imageTop, displayedWidth, displayedHeight, sourceLeft, sourceTop, sourceSize)
    }

    /**
     * Accepts its bounds in either order; it returns 0 for a non-finite bound and the lower bound
     * for a non-finite value.
     */
    private fun clampRange(
        value: Float,
        firstBound: Float,
        secondBound: Float
    ): Float {
        val lower = min(firstBound, secondBound)
        val upper = max(firstBound, secondBound)
        if (!lower.isFinite() || !upper.isFinite()) return 0f
        return if (value.isFinite()) value.coerceIn(lower, upper) else lower
    }
}
