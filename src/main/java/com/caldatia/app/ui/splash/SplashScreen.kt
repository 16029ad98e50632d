/*
 * Draws the splash screen as one Compose layout: a full-screen box paints its background, insets
 * its children from the system bars and stacks a canvas landscape along the bottom, a centred logo
 * and title column, and a footer tagline. The landscape canvas gives every coordinate as a
 * fraction of its own width and height. It layers four hill bands back to front, then draws two
 * mirrored plants whose leaves all come from the drawLeaf helper.
 */
package com.caldatia.app.ui.splash

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldatia.app.R
import com.caldatia.app.ui.theme.CaldaTiaTheme

/**
 * SplashInk colours both the title and the footer tagline; SplashMuted colours the subtitle.
 */
private val SplashInk = Color(0xFF0E5B4C)
private val SplashMuted = Color(0xFF526B67)

@Composable
fun SplashScreen(modifier: Modifier = Modifier) {
    // The background comes before windowInsetsPadding, so the colour also fills behind the system
    // bars while the children are inset. Children draw in order, so the landscape lies under every
    // text.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFFFFFEFA))
            .windowInsetsPadding(WindowInsets.systemBars)
    ) {
        // This 330dp band sets the Canvas size that all landscape fractions scale against.
        ReferenceLandscape(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(330.dp)
        )
        // The negative offset lifts the column 78dp above the centre. Offset moves only where the
        // column draws, not the space layout gives it.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = (-78).dp)
                .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(id = R.drawable.nisa_med_logo),
                contentDescription = "Verdant Care logo",
                modifier = Modifier.size(95.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(Modifier.height(8.dp))
            // The heading semantics lets accessibility services treat the brand title as a
            // heading.
            Text(
                text = " " + stringResource(id = R.string.brand_lockup),
                modifier = Modifier.semantics { heading() },
                color = SplashInk,
                fontSize = 35.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 38.sp
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = " Medication reminders.\nMade simple.",
                color = SplashMuted,
                fontSize = 18.sp,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp
            )
        }
        // Declared after the landscape, so this tagline draws over the hills, 27dp above the inset
        // bottom edge.
        Text(
            text = "Stay on track.\nLive with confidence.",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 27.dp),
            color = SplashInk,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp
        )
    }
}

@Composable
private fun ReferenceLandscape(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // w and h are the canvas size in pixels. x and y turn fractions into pixels: with h = 330,
        // y(0.25) gives 82.5.
        val w = size.width
        val h = size.height
        fun x(value: Float) = w * value
        fun y(value: Float) = h * value
        // The local leaf wrapper supplies w and h, so each call below passes only fractions and a
        // colour.
        fun leaf(rootX: Float, rootY: Float, tipX: Float, tipY: Float, halfWidth: Float, color: Color) {
            drawLeaf(w, h, rootX, rootY, tipX, tipY, halfWidth, color)
        }

        // Each band starts on the left edge, runs two cubic curves to the right edge, then drops
        // to both bottom corners and closes. Later bands start lower (0.25, 0.36, 0.48, then 0.61
        // of the height) and cover the bottom of earlier ones, leaving a strip of each showing.
        val back = Path().apply {
            moveTo(0f, y(0.25f))
            cubicTo(x(0.17f), y(0.20f), x(0.29f), y(0.43f), x(0.47f), y(0.42f))
            cubicTo(x(0.67f), y(0.41f), x(0.78f), y(0.24f), w, y(0.30f))
            lineTo(w, h)
            lineTo(0f, h)
            close()
        }
        drawPath(back, Color(0xFFDDF4E7))

        val midBack = Path().apply {
            moveTo(0f, y(0.36f))
            cubicTo(x(0.17f), y(0.30f), x(0.30f), y(0.50f), x(0.49f), y(0.49f))
            cubicTo(x(0.68f), y(0.48f), x(0.82f), y(0.32f), w, y(0.37f))
            lineTo(w, h)
            lineTo(0f, h)
            close()
        }
        drawPath(midBack, Color(0xFFBFE9D5))

        val mid = Path().apply {
            moveTo(0f, y(0.48f))
            cubicTo(x(0.16f), y(0.42f), x(0.32f), y(0.57f), x(0.50f), y(0.57f))
            cubicTo(x(0.68f), y(0.57f), x(0.82f), y(0.45f), w, y(0.48f))
            lineTo(w, h)
            lineTo(0f, h)
            close()
        }
        drawPath(mid, Color(0xFF8FD6B9))

        val midFront = Path().apply {
            moveTo(0f, y(0.61f))
            cubicTo(x(0.17f), y(0.55f), x(0.31f), y(0.67f), x(0.50f), y(0.67f))
            cubicTo(x(0.70f), y(0.67f), x(0.84f), y(0.58f), w, y(0.60f))
            lineTo(w, h)
            lineTo(0f, h)
            close()
        }
        drawPath(midFront, Color(0xFFFFF8DF))

        // The left stem rises from 0.67 to 0.31 of the height and bends rightward. Its stroke
        // width is 2.2dp, converted to pixels for this density.
        drawPath(
            Path().apply {
                moveTo(x(0.22f), y(0.67f))
                cubicTo(x(0.23f), y(0.55f), x(0.25f), y(0.43f), x(0.29f), y(0.31f))
            },
            Color(0xFF2F805A),
            style = Stroke(width = 2.2.dp.toPx())
        )
        // Arguments are root x and y, tip x and y, and half width, all as fractions. The last leaf
        // is a wider one rooted lower and further left.
        leaf(0.245f, 0.53f, 0.135f, 0.405f, 0.040f, Color(0xFF4B9E70))
        leaf(0.255f, 0.46f, 0.335f, 0.335f, 0.044f, Color(0xFF347F59))
        leaf(0.275f, 0.39f, 0.225f, 0.255f, 0.043f, Color(0xFF5BA77A))
        leaf(0.285f, 0.34f, 0.345f, 0.245f, 0.035f, Color(0xFF3D8E63))
        leaf(0.135f, 0.61f, 0.115f, 0.340f, 0.065f, Color(0xFF397F59))

        // The right plant mirrors the left: every x fraction is 1 minus its left twin (0.245
        // becomes 0.755), with y fractions unchanged.
        drawPath(
            Path().apply {
                moveTo(x(0.78f), y(0.67f))
                cubicTo(x(0.77f), y(0.55f), x(0.75f), y(0.43f), x(0.71f), y(0.31f))
            },
            Color(0xFF2F805A),
            style = Stroke(width = 2.2.dp.toPx())
        )
        leaf(0.755f, 0.53f, 0.865f, 0.405f, 0.040f, Color(0xFF4B9E70))
        leaf(0.745f, 0.46f, 0.665f, 0.335f, 0.044f, Color(0xFF347F59))
        leaf(0.725f, 0.39f, 0.775f, 0.255f, 0.043f, Color(0xFF5BA77A))
        leaf(0.715f, 0.34f, 0.655f, 0.245f, 0.035f, Color(0xFF3D8E63))
        leaf(0.865f, 0.61f, 0.885f, 0.340f, 0.065f, Color(0xFF397F59))
    }
}

// Draws a leaf from root to tip, bulging sideways by the half width on both sides.
private fun DrawScope.drawLeaf(
    w: Float,
    h: Float,
    rootXFraction: Float,
    rootYFraction: Float,
    tipXFraction: Float,
    tipYFraction: Float,
    halfWidthFraction: Float,
    color: Color
) {
    // The fractions are scaled to pixels here. The half width scales by w, so leaves widen with
    // the canvas width, not its height.
    val rootX = w * rootXFraction
    val rootY = h * rootYFraction
    val tipX = w * tipXFraction
    val tipY = h * tipYFraction
    val dx = tipX - rootX
    val dy = tipY - rootY
    val length = kotlin.math.sqrt(dx * dx + dy * dy)
    // A root equal to the tip gives zero length, which would divide by zero in the normal below,
    // so nothing is drawn.
    if (length == 0f) return
    val halfWidth = w * halfWidthFraction
    // The normal is the axis turned 90 degrees and scaled to halfWidth. For w = 400 and h = 330,
    // the first left leaf gives dx = -44, dy = -41.25 and length about 60.3, so the normal is
    // about (10.9, -11.7).
    val normalX = -dy / length * halfWidth
    val normalY = dx / length * halfWidth
    // Control points sit 30% and 72% of the way along the axis. The tip-side pair is pulled in to
    // 62% of the half width, so the leaf tapers toward its tip.
    val bend = 0.3f
    val tipBend = 0.72f
    val tipNarrowing = 0.62f
    val leaf = Path().apply {
        moveTo(rootX, rootY)
        // The first curve goes out on the +normal side to the tip. The second returns on the
        // -normal side to the root, giving a symmetric outline.
        cubicTo(
            rootX + dx * bend + normalX,
            rootY + dy * bend + normalY,
            rootX + dx * tipBend + normalX * tipNarrowing,
            rootY + dy * tipBend + normalY * tipNarrowing,
            tipX,
            tipY
        )
        cubicTo(
            rootX + dx * tipBend - normalX * tipNarrowing,
            rootY + dy * tipBend - normalY * tipNarrowing,
            rootX + dx * bend - normalX,
            rootY + dy * bend - normalY,
            rootX,
            rootY
        )
        close()
    }
    drawPath(leaf, color)
}

/**
 * The preview wraps the screen in the app theme so it renders with the same styling as at runtime.
 */
@Preview(showBackground = true)
@Composable
private fun SplashScreenPreview() {
    CaldaTiaTheme {
        SplashScreen()
    }
}
