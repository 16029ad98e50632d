/*
 * Shows a confirmation that an account was created: a round check badge, a headline and message,
 * an illustration layered over small celebratory strokes, and a full-width button. SuccessScreen
 * stacks these from the top in a Column with fixed spacers and hands the badge and strokes to two
 * private composables. Those composables draw on a Canvas using fractions of the Canvas's own
 * size, so the shapes scale with the space they are given. The screen holds no state, and its only
 * outward effect is the onGoToDashboard callback, which fires when the button is tapped.
 */
package com.caldatia.app.ui.success

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldatia.app.R

/**
 * Each colour is an ARGB literal with alpha FF, so all of them are fully opaque; the screen and
 * both drawing helpers share them.
 */
private val NisaGreen = Color(0xFF08A65B)
private val NisaDark = Color(0xFF09283B)
private val NisaMuted = Color(0xFF65798B)
private val NisaSoftGreen = Color(0xFFE8F8EE)
private val NisaOrange = Color(0xFFF5A623)
private val ScreenBackground = Color(0xFFFFFEFB)

/**
 * The callback defaults to a no-op so the preview can render the screen without any navigation;
 * with that default, tapping the button does nothing.
 */
@Composable
fun SuccessScreen(
    onGoToDashboard: () -> Unit = {}
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ScreenBackground)
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(52.dp))

        SuccessCheck()

        Spacer(modifier = Modifier.height(22.dp))

        Text(
            text = "You’re all set!",
            color = NisaDark,
            fontSize = 29.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 32.sp
        )

        Spacer(modifier = Modifier.height(10.dp))

        Text(
            text = "Your account has been created\nsuccessfully.",
            color = NisaMuted,
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
            lineHeight = 22.sp
        )

        Spacer(modifier = Modifier.height(24.dp))

        // Box children draw in declaration order, so the marks drawn first sit behind the
        // illustration. The Box's 235dp height bounds both of them, and the image is pinned to the
        // bottom edge.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(235.dp),
            contentAlignment = Alignment.BottomCenter
        ) {
            CelebrationMarks()
            Image(
                painter = painterResource(R.drawable.welcome_couple),
                contentDescription = "Harbor Care couple illustration",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(265.dp)
                    .align(Alignment.BottomCenter),
                alignment = Alignment.BottomCenter,
                contentScale = ContentScale.Fit
            )
        }

        Spacer(modifier = Modifier.height(24.dp))

        // A tap goes straight to onGoToDashboard, and the button's label comes from
        // goToDashboardLabel.
        Button(
            onClick = onGoToDashboard,
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp),
            shape = RoundedCornerShape(13.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = NisaGreen,
                contentColor = Color.White
            ),
            content = goToDashboardLabel
        )

        Spacer(modifier = Modifier.height(22.dp))
    }
}

@Composable
private fun SuccessCheck() {
    Box(
        modifier = Modifier
            .size(124.dp)
            .clip(CircleShape)
            .background(NisaSoftGreen),
        contentAlignment = Alignment.Center
    ) {
        // Check mark drawn relative to the canvas size
        Canvas(modifier = Modifier.size(74.dp)) {
            // The three points of the check mark are fractions of the canvas. On a 74-pixel canvas
            // the path starts near (10.4, 37.7), dips to (28.9, 54.8) and rises to (63.6, 18.5).
            val path = Path().apply {
                moveTo(size.width * 0.14f, size.height * 0.51f)
                lineTo(size.width * 0.39f, size.height * 0.74f)
                lineTo(size.width * 0.86f, size.height * 0.25f)
            }

            // The stroke width is 22 pixels rather than dp, so the mark looks thinner relative to
            // the 74dp canvas on denser screens. Round caps soften both ends of the line.
            drawPath(
                path = path,
                color = NisaGreen,
                style = Stroke(width = 22f, cap = StrokeCap.Round)
            )
        }
    }
}

@Composable
private fun CelebrationMarks() {
    // The Canvas fills the parent Box and draws four short 6-pixel strokes near its upper corners,
    // alternating green and orange and roughly mirrored about the centre. On a 400 by 235 pixel
    // area, the first stroke runs from (40, 79.9) to (24, 61.1).
    Canvas(modifier = Modifier.fillMaxSize()) {
        drawLine(
            color = NisaGreen,
            start = Offset(size.width * 0.10f, size.height * 0.34f),
            end = Offset(size.width * 0.06f, size.height * 0.26f),
            strokeWidth = 6f,
            cap = StrokeCap.Round
        )
        drawLine(
            color = NisaOrange,
            start = Offset(size.width * 0.23f, size.height * 0.18f),
            end = Offset(size.width * 0.21f, size.height * 0.09f),
            strokeWidth = 6f,
            cap = StrokeCap.Round
        )
        drawLine(
            color = NisaGreen,
            start = Offset(size.width * 0.78f, size.height * 0.18f),
            end = Offset(size.width * 0.76f, size.height * 0.09f),
            strokeWidth = 6f,
            cap = StrokeCap.Round
        )
        // This stroke mirrors the first one: going upward it leans out to the right, while the
        // first leans out to the left.
        drawLine(
            color = NisaOrange,
            start = Offset(size.width * 0.90f, size.height * 0.34f),
            end = Offset(size.width * 0.95f, size.height * 0.26f),
            strokeWidth = 6f,
            cap = StrokeCap.Round
        )
    }
}

/**
 * The preview renders on a background with the no-op callback, so the button is inert here.
 */
@Preview(showBackground = true)
@Composable
private fun SuccessScreenPreview() {
    SuccessScreen()
}
