/*
 * Draws a scalable decorative mark on a square canvas: a filled body in the primary color, a leaf
 * in the secondary color on its upper right, and a short rounded stroke joining them. Every
 * coordinate is a fraction of the canvas width or height, so the whole drawing follows the size
 * argument.
 */
package com.caldatia.app.ui.branding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.caldatia.app.ui.theme.Primary as primary
import com.caldatia.app.ui.theme.Secondary as secondary

/**
 * Temporary brand mark drawn from simple shapes.
 */
@Composable
fun TemporaryBrandMark(
    modifier: Modifier = Modifier,
    size: Dp = 96.dp,
) {
    // Decorative only: hidden from accessibility services.
    Canvas(modifier = modifier.size(size).clearAndSetSemantics { }) {
        // This size is the canvas's pixel size from the draw scope, not the Dp parameter.
        val w = this.size.width
        val h = this.size.height
        val cx = w / 2f
        val top = h * 0.22f

        // Two cubics run from the top point down to (cx, 0.92h) and back, with mirrored control
        // points (0.18/0.82, 0.02/0.98), so the body is symmetric about the vertical center line.
        val bodyPath = Path().apply {
            moveTo(cx, top)
            cubicTo(w * 0.18f, h * 0.0f, w * 0.02f, h * 0.42f, cx, h * 0.92f)
            cubicTo(w * 0.98f, h * 0.42f, w * 0.82f, h * 0.0f, cx, top)
            close()
        }
        drawPath(bodyPath, color = primary, style = Fill)

        val leafPath = Path().apply {
            moveTo(w * 0.58f, h * 0.18f)
            cubicTo(w * 0.78f, h * 0.04f, w * 0.9f, h * 0.28f, w * 0.68f, h * 0.36f)
            cubicTo(w * 0.72f, h * 0.26f, w * 0.64f, h * 0.2f, w * 0.58f, h * 0.18f)
            close()
        }
        // Drawn after the body so the leaf paints over it.
        drawPath(leafPath, color = secondary, style = Fill)

        drawLine(
            color = primary,
            start = Offset(w * 0.66f, top),
            end = Offset(w * 0.8f, h * 0.14f),
            strokeWidth = 1.5.dp.toPx(),
            cap = StrokeCap.Round,
        )
    }
}
