/*
 * Draws the premium offer screen in one of two modes. With earlyAccess false it shows a Skip link,
 * a status card, an optional trial button and a Maybe later link; with earlyAccess true it shows
 * only the heading, description and feature list. The status card and button text come from the
 * PremiumScreenCopy passed in, while the heading, description and four feature rows are fixed
 * strings. User actions leave through the three callbacks, and the back button shares onMaybeLater
 * with the Maybe later link. PremiumFeature and CrownIllustration are private building blocks, and
 * the colour constants at the bottom form a file-private palette.
 */
package com.caldatia.app.ui.premium

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldatia.app.domain.entitlement.PremiumScreenCopy
import com.caldatia.app.domain.entitlement.PremiumTrialPresentation
import com.caldatia.app.ui.navigation.NisaBackButton

/**
 * Apart from scroll position, the screen keeps no state of its own. Every parameter has a default,
 * so it can be called with no arguments; it then uses the copy from
 * PremiumTrialPresentation.checking(), runs in non-early-access mode and its callbacks do nothing.
 */
@Composable
fun PremiumScreen(
    copy: PremiumScreenCopy = PremiumTrialPresentation.checking().screen,
    earlyAccess: Boolean = false,
    onSkip: () -> Unit = {},
    onStartFreeTrial: () -> Unit = {},
    onMaybeLater: () -> Unit = {},
) {
    // The background is applied before the status and navigation bar paddings, so the colour fills
    // behind the system bars while the children are inset from them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ScreenBackground)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The back button calls onMaybeLater, the same exit as the Maybe later link, and it stays
        // visible in both modes; in early access mode it is the only way off this screen.
        NisaBackButton(onClick = onMaybeLater, modifier = Modifier.align(Alignment.TopStart))

        if (!earlyAccess) {
            // The first padding sits outside clickable, so the 24dp and 22dp only move the link
            // away from the corner, and only the inner 6dp padding widens the tap area around the
            // word.
            Text(
                text = "Skip",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 24.dp, end = 22.dp)
                    .clickable { onSkip() }
                    .padding(6.dp),
                color = NisaDark,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
        }

        // Scrolling is applied before the horizontal padding, so the 24dp inset belongs to the
        // scrolling content, and content taller than the screen scrolls.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 54dp top gap keeps the crown below the back button and Skip link, which share
            // the enclosing Box with this Column.
            Spacer(modifier = Modifier.height(54.dp))
            CrownIllustration()
            Spacer(modifier = Modifier.height(18.dp))
            Text(
                text = if (earlyAccess) "Free Early Access" else "Unlock more with\nPremium",
                color = NisaDark,
                fontSize = 27.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 29.sp,
            )

            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = if (earlyAccess) {
                    "Enjoy all available NISA MED features for free during Early Access."
                } else {
                    "Get advanced features to stay even\nmore organized and in control."
                },
                color = NisaMuted,
                fontSize = 15.5.sp,
                textAlign = TextAlign.Center,
                lineHeight = 21.sp,
            )
            Spacer(modifier = Modifier.height(20.dp))

            // widthIn caps the list before fillMaxWidth fills it. On a 312dp content area (a 360dp
            // screen minus 2×24dp) the list is 300dp wide and centred by the parent Column; on
            // narrower screens it takes the full width.
            Column(
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(11.dp),
            ) {
                PremiumFeature("Generic Voice Reminders")
                PremiumFeature("Unlimited family profiles")
                PremiumFeature("Detailed adherence reports")
                PremiumFeature("PDF export and sharing")
            }

            // Everything from here through the Maybe later link sits inside this block, so the
            // status card, trial button and Maybe later link appear only when earlyAccess is
            // false.
            if (!earlyAccess) {
                Spacer(modifier = Modifier.height(20.dp))
                Column(
                    modifier = Modifier
                        .widthIn(max = 320.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(15.dp))
                        .background(PremiumCream)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = copy.statusLine,
                        color = NisaDark,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = copy.detailLine,
                        color = NisaMuted,
                        fontSize = 12.5.sp,
                        textAlign = TextAlign.Center,
                    )
                    // A null errorLine leaves out both the text and its 6dp spacer, so the card
                    // keeps its tighter two-line layout.
                    copy.errorLine?.let { error ->
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(
                            text = error,
                            color = NisaMuted,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                Spacer(modifier = Modifier.height(13.dp))

                // A null buttonLabel hides the button and the spacer after it, so Maybe later
                // moves up directly under the card. With a label but buttonEnabled false, the
                // button is shown but does not react to taps.
                copy.buttonLabel?.let { buttonLabel ->
                    Button(
                        onClick = onStartFreeTrial,
                        modifier = Modifier
                            .widthIn(max = 320.dp)
                            .fillMaxWidth()
                            .height(56.dp),
                        enabled = copy.buttonEnabled,
                        shape = RoundedCornerShape(13.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = NisaGreen,
                            contentColor = Color.White,
                        ),
                    ) {
                        Text(
                            text = buttonLabel,
                            fontSize = 16.5.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    Spacer(modifier = Modifier.height(13.dp))
                }
            Text(
                text = "Maybe later",
                modifier = Modifier
                    .clickable { onMaybeLater() }
                    .padding(horizontal = 12.dp, vertical = 5.dp),
                color = NisaMuted,
                fontSize = 14.5.sp,
                fontWeight = FontWeight.Medium,
            )
            }
        }
    }
}

/**
 * Builds one feature row: a 22dp green circle holding a white check mark, an 11dp gap, then the
 * label. The row fills its parent's width, so every label starts at the same left edge within the
 * capped list.
 */
@Composable
private fun PremiumFeature(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(NisaGreen),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "✓",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(modifier = Modifier.size(11.dp))
        Text(
            text = text,
            color = NisaMuted,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 19.sp,
        )
    }
}

/**
 * Draws a crown inside a 126dp cream circle. Every coordinate is a fraction of the 78dp canvas
 * size, so the shape scales if that size changes.
 */
@Composable
private fun CrownIllustration() {
    Box(
        modifier = Modifier
            .size(126.dp)
            .clip(CircleShape)
            .background(PremiumCream),
        contentAlignment = Alignment.Center,
    ) {
        // On the 78dp canvas the path starts at the left tip (9.36dp, 27.3dp), dips to 0.54 of the
        // height between the tips, and peaks in the middle at (39dp, 17.16dp). It then closes
        // along a base at 0.72 of the height (56.16dp) that is narrower than the outer tips.
        Canvas(modifier = Modifier.size(78.dp)) {
            val path = Path().apply {
                moveTo(size.width * 0.12f, size.height * 0.35f)
                lineTo(size.width * 0.31f, size.height * 0.54f)
                lineTo(size.width * 0.50f, size.height * 0.22f)
                lineTo(size.width * 0.69f, size.height * 0.54f)
                lineTo(size.width * 0.88f, size.height * 0.35f)
                lineTo(size.width * 0.79f, size.height * 0.72f)
                lineTo(size.width * 0.21f, size.height * 0.72f)
                close()
            }
            drawPath(path, PremiumOrange)
            // The three balls sit at the x positions of the three tips, 0.06 of the height above
            // them (0.35 − 0.29 at the outer tips, 0.22 − 0.16 in the middle). Their radius is
            // 0.07 of the width, about 5.46dp, so each ball overlaps its tip.
            drawCircle(
                color = PremiumOrange,
                radius = size.width * 0.07f,
                center = Offset(size.width * 0.12f, size.height * 0.29f),
            )
            drawCircle(
                color = PremiumOrange,
                radius = size.width * 0.07f,
                center = Offset(size.width * 0.50f, size.height * 0.16f),
            )
            drawCircle(
                color = PremiumOrange,
                radius = size.width * 0.07f,
                center = Offset(size.width * 0.88f, size.height * 0.29f),
            )
            // The band is drawn last so it covers the path's base edge. It spans 0.70 to 0.81 of
            // the height, straddling the base at 0.72, and 0.20 to 0.80 of the width, slightly
            // wider than the 0.21 to 0.79 base.
            drawRoundRect(
                color = Color(0xFFFFB843),
                topLeft = Offset(size.width * 0.20f, size.height * 0.70f),
                size = Size(size.width * 0.60f, size.height * 0.11f),
                cornerRadius = CornerRadius(size.width * 0.04f),
            )
        }
    }
}

/**
 * This palette is shared across the composables above: NisaGreen fills both the check circles and
 * the trial button, and PremiumCream both the crown backdrop and the status card.
 */
private val NisaGreen = Color(0xFF08A65B)
private val NisaDark = Color(0xFF09283B)
private val NisaMuted = Color(0xFF65798B)
private val PremiumOrange = Color(0xFFF5A623)
private val PremiumCream = Color(0xFFFFF3DE)
private val ScreenBackground = Color(0xFFFFFEFB)

/**
 * Renders the no-argument defaults, so the preview shows the non-early-access layout with the
 * checking copy.
 */
@Preview(showBackground = true)
@Composable
private fun PremiumScreenPreview() {
    PremiumScreen()
}
