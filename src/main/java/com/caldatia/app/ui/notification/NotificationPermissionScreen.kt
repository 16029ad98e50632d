/*
 * Draws a full-screen prompt that asks the user to allow notifications: a bell illustration, a
 * headline and explanation, a tinted card with three benefit rows, then a primary button and a
 * text button. Neither button asks for a permission itself; each only calls the lambda the caller
 * passed in, so the caller decides what a tap does. Each benefit row puts a round badge beside its
 * text, and BenefitIconGraphic picks which small line drawing fills that badge. Every drawing
 * places its points as fractions of its canvas size, so it scales with the size its modifier sets.
 * The screen holds no state of its own.
 */
package com.caldatia.app.ui.notification

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * File-private palette; other screens don't see these colours (the muted one is shared with the
 * button labels beside this file).
 */
private val NisaGreen = Color(0xFF08A65B)
private val NisaDark = Color(0xFF09283B)
/**
 * Unlike its neighbours this colour is internal, so any file in the same module can read it.
 */
internal val NisaMuted = Color(0xFF65798B)
private val NisaSoftGreen = Color(0xFFF0FAF4)
private val NisaIconCircle = Color(0xFFDDF6E8)
private val NisaOrange = Color(0xFFF5A623)
private val ScreenBackground = Color(0xFFFFFEFB)

/**
 * Each value selects one drawing in the when of BenefitIconGraphic, which has one branch per
 * value, so a new value needs its own branch there.
 */
private enum class BenefitIcon { BELL, MIC, INFO }

/**
 * Both callbacks default to empty lambdas, so the screen can be shown without wiring, as the
 * preview does; taps then do nothing.
 */
@Composable
fun NotificationPermissionScreen(
    onContinue: () -> Unit = {},
    onNotNow: () -> Unit = {}
) {
    // The 24dp horizontal padding applies to every child, so the full-width card and button stop
    // 24dp short of each screen edge.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ScreenBackground)
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(48.dp))
        ReminderBellIllustration()

        Spacer(modifier = Modifier.height(24.dp))
        // The explicit line break fixes where the headline wraps, and a 32sp line height on 29sp
        // text keeps the two lines close together.
        Text(
            text = "Stay on track with\nreminders",
            color = NisaDark,
            fontSize = 29.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 32.sp
        )

        Spacer(modifier = Modifier.height(15.dp))
        Text(
            text = "NISA MED can remind you when\na medication is scheduled.",
            color = NisaMuted,
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
            lineHeight = 23.sp
        )

        Spacer(modifier = Modifier.height(27.dp))
        // Clip comes before background so the tint fills only the rounded shape, and padding comes
        // after background so the tint also lies under the padding. spacedBy puts gaps only
        // between rows: three rows give two 19dp gaps, 38dp in all.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(NisaSoftGreen)
                .padding(horizontal = 18.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(19.dp)
        ) {
            BenefitRow(BenefitIcon.BELL, "Medication reminders\nat the right time")
            BenefitRow(
                BenefitIcon.MIC,
                "Optional spoken reminders.\nMedicine names are not spoken."
            )
            BenefitRow(BenefitIcon.INFO, "Important updates")
        }

        Spacer(modifier = Modifier.height(44.dp))
        // onContinue is passed straight through, so the button only reports the tap and decides
        // nothing itself.
        Button(
            onClick = onContinue,
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp),
            shape = RoundedCornerShape(13.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = NisaGreen,
                contentColor = Color.White
            )
        ) {
            Text(
                text = "Allow notifications",
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // No spacer sits between the two buttons; the 46dp height of this button sets how far its
        // label sits below the primary button.
        TextButton(
            onClick = onNotNow,
            modifier = Modifier.height(46.dp)
        ) {
            Text(
                text = "Maybe later",
                color = NisaMuted,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

@Composable
private fun ReminderBellIllustration() {
    // The 150dp tinted circle holds a 118dp centred canvas, leaving (150 - 118) / 2 = 16dp of tint
    // around the drawing on each side.
    Box(
        modifier = Modifier
            .size(150.dp)
            .clip(CircleShape)
            .background(Color(0xFFEAF8EF)),
        contentAlignment = Alignment.Center
    ) {
        // Stroke widths in this canvas (5f, 7f) are raw pixels, while the points scale with the
        // canvas, so lines look thinner relative to the bell on denser screens.
        Canvas(modifier = Modifier.size(118.dp)) {
            val orange = NisaOrange
            val green = Color(0xFF19AE63)
            val darkGreen = Color(0xFF07934D)

            // Short rays around the top of the bell
            drawLine(
                color = orange,
                start = Offset(size.width * 0.18f, size.height * 0.28f),
                end = Offset(size.width * 0.08f, size.height * 0.20f),
                strokeWidth = 5f,
                cap = StrokeCap.Round
            )
            // This ray mirrors the first about the centre line: 1 - 0.18 = 0.82 and 1 - 0.08 =
            // 0.92.
            drawLine(
                color = orange,
                start = Offset(size.width * 0.82f, size.height * 0.28f),
                end = Offset(size.width * 0.92f, size.height * 0.20f),
                strokeWidth = 5f,
                cap = StrokeCap.Round
            )
            // The middle ray runs straight up from y 0.14 to 0.04, above the bell top at 0.24, so
            // it never touches the body.
            drawLine(
                color = orange,
                start = Offset(size.width * 0.50f, size.height * 0.14f),
                end = Offset(size.width * 0.50f, size.height * 0.04f),
                strokeWidth = 5f,
                cap = StrokeCap.Round
            )

            // The outline starts at the top centre, curves down the left shoulder to x 0.30, runs
            // straight to y 0.61, flares out to 0.20, rounds into the base at y 0.84, then repeats
            // on the right. Every right-side x is 1 minus a left-side x (0.36 and 0.64, 0.17 and
            // 0.83), so the bell is symmetric about x 0.5.
            val bell = Path().apply {
                moveTo(size.width * 0.50f, size.height * 0.24f)
                cubicTo(
                    size.width * 0.36f, size.height * 0.24f,
                    size.width * 0.30f, size.height * 0.36f,
                    size.width * 0.30f, size.height * 0.50f
                )
                lineTo(size.width * 0.30f, size.height * 0.61f)
                cubicTo(
                    size.width * 0.30f, size.height * 0.68f,
                    size.width * 0.25f, size.height * 0.72f,
                    size.width * 0.20f, size.height * 0.77f
                )
                cubicTo(
                    size.width * 0.17f, size.height * 0.80f,
                    size.width * 0.19f, size.height * 0.84f,
                    size.width * 0.24f, size.height * 0.84f
                )
                lineTo(size.width * 0.76f, size.height * 0.84f)
                cubicTo(
                    size.width * 0.81f, size.height * 0.84f,
                    size.width * 0.83f, size.height * 0.80f,
                    size.width * 0.80f, size.height * 0.77f
                )
                cubicTo(
                    size.width * 0.75f, size.height * 0.72f,
                    size.width * 0.70f, size.height * 0.68f,
                    size.width * 0.70f, size.height * 0.61f
                )
                lineTo(size.width * 0.70f, size.height * 0.50f)
                cubicTo(
                    size.width * 0.70f, size.height * 0.36f,
                    size.width * 0.64f, size.height * 0.24f,
                    size.width * 0.50f, size.height * 0.24f
                )
                // The last curve already ends at the start point; close() makes the contour closed
                // for the fill.
                close()
            }
            drawPath(bell, color = green)

            // Highlight stroke on the left side of the bell
            val highlight = Path().apply {
                moveTo(size.width * 0.39f, size.height * 0.34f)
                cubicTo(
                    size.width * 0.34f, size.height * 0.44f,
                    size.width * 0.35f, size.height * 0.60f,
                    size.width * 0.31f, size.height * 0.67f
                )
            }
            drawPath(
                highlight,
                color = Color(0xFF52CB86),
                style = Stroke(width = 7f, cap = StrokeCap.Round)
            )
            // This band at y 0.82 spans 0.26 to 0.74, just above and inside the base, which spans
            // 0.24 to 0.76 at y 0.84.
            drawLine(
                color = darkGreen,
                start = Offset(size.width * 0.26f, size.height * 0.82f),
                end = Offset(size.width * 0.74f, size.height * 0.82f),
                strokeWidth = 5f,
                cap = StrokeCap.Round
            )
            // The canvas is square, so the radius 0.075 gives a clapper spanning y 0.805 to 0.955,
            // overlapping the base edge at 0.84.
            drawCircle(
                color = darkGreen,
                radius = size.width * 0.075f,
                center = Offset(size.width * 0.50f, size.height * 0.88f)
            )
        }
    }
}

@Composable
private fun BenefitRow(icon: BenefitIcon, text: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(NisaIconCircle),
            contentAlignment = Alignment.Center
        ) {
            BenefitIconGraphic(icon)
        }
        // In a Row this spacer adds 15dp of width; its 15dp height does not matter, because the
        // 46dp badge sets the row height.
        Spacer(modifier = Modifier.size(15.dp))
        Text(
            text = text,
            color = NisaMuted,
            fontSize = 15.5.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 21.sp
        )
    }
}

@Composable
private fun BenefitIconGraphic(icon: BenefitIcon) {
    // The stroke width goes through toPx, so line thickness follows screen density here. The
    // canvas is square, so radii taken from the width match the height.
    Canvas(modifier = Modifier.size(24.dp)) {
        val stroke = 2.3.dp.toPx()
        val color = NisaGreen
        when (icon) {
            BenefitIcon.BELL -> {
                // There is no close(): the path ends where it began, and the top point is two
                // round caps meeting rather than a join.
                val bell = Path().apply {
                    moveTo(size.width * 0.50f, size.height * 0.18f)
                    cubicTo(
                        size.width * 0.32f,
                        size.height * 0.18f,
                        size.width * 0.28f,
                        size.height * 0.34f,
                        size.width * 0.28f,
                        size.height * 0.50f
                    )
                    lineTo(size.width * 0.28f, size.height * 0.62f)
                    lineTo(size.width * 0.18f, size.height * 0.74f)
                    lineTo(size.width * 0.82f, size.height * 0.74f)
                    lineTo(size.width * 0.72f, size.height * 0.62f)
                    lineTo(size.width * 0.72f, size.height * 0.50f)
                    cubicTo(
                        size.width * 0.72f,
                        size.height * 0.34f,
                        size.width * 0.68f,
                        size.height * 0.18f,
                        size.width * 0.50f,
                        size.height * 0.18f
                    )
                }
                drawPath(bell, color, style = Stroke(stroke, cap = StrokeCap.Round))
                // The clapper spans y 0.77 to 0.91, leaving a small gap below the base line at
                // 0.74.
                drawCircle(
                    color = color,
                    radius = size.width * 0.07f,
                    center = Offset(size.width * 0.50f, size.height * 0.84f)
                )
            }

            BenefitIcon.MIC -> {
                // The corner radius 0.14 is half the 0.28 width, so both ends of the capsule are
                // fully round; the capsule spans x 0.36 to 0.64 and y 0.12 to 0.60.
                drawRoundRect(
                    color = color,
                    topLeft = Offset(size.width * 0.36f, size.height * 0.12f),
                    size = Size(size.width * 0.28f, size.height * 0.48f),
                    cornerRadius = CornerRadius(size.width * 0.14f),
                    style = Stroke(stroke)
                )
                // Both control points sit at y 0.72, but the curve reaches only 0.125·0.48 +
                // 0.375·0.72 + 0.375·0.72 + 0.125·0.48 = 0.66 at its midpoint. That leaves a gap
                // above the stand, which starts at 0.72.
                val arc = Path().apply {
                    moveTo(size.width * 0.25f, size.height * 0.48f)
                    cubicTo(
                        size.width * 0.25f,
                        size.height * 0.72f,
                        size.width * 0.75f,
                        size.height * 0.72f,
                        size.width * 0.75f,
                        size.height * 0.48f
                    )
                }
                drawPath(arc, color, style = Stroke(stroke, cap = StrokeCap.Round))
                drawLine(
                    color,
                    Offset(size.width * 0.50f, size.height * 0.72f),
                    Offset(size.width * 0.50f, size.height * 0.88f),
                    stroke,
                    cap = StrokeCap.Round
                )
                // The foot spans x 0.36 to 0.64, the same width as the capsule above it.
                drawLine(
                    color,
                    Offset(size.width * 0.36f, size.height * 0.88f),
                    Offset(size.width * 0.64f, size.height * 0.88f),
                    stroke,
                    cap = StrokeCap.Round
                )
            }

            BenefitIcon.INFO -> {
                // With radius 0.37 the ring spans 0.13 to 0.87 of the canvas; the dot at y 0.34
                // and the stem from y 0.47 to 0.69 both sit inside it.
                drawCircle(
                    color,
                    radius = size.width * 0.37f,
                    center = size.center,
                    style = Stroke(stroke)
                )
                drawCircle(
                    color,
                    radius = size.width * 0.055f,
                    center = Offset(size.width * 0.50f, size.height * 0.34f)
                )
                drawLine(
                    color,
                    Offset(size.width * 0.50f, size.height * 0.47f),
                    Offset(size.width * 0.50f, size.height * 0.69f),
                    stroke,
                    cap = StrokeCap.Round
                )
            }
        }
    }
}

/**
 * The preview relies on the default no-op callbacks.
 */
@Preview
@Composable
private fun NotificationPermissionScreenPreview() {
    NotificationPermissionScreen()
}
