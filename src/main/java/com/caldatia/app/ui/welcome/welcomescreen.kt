/*
 * Draws the app's scrollable welcome screen in Compose. It shows a cropped hero image, a headline
 * with a subtitle, three benefit rows, a test-session slot and, optionally, the production sign-in
 * controls. WelcomeScreen keeps no state except the scroll position. It passes button and link
 * taps back to the caller through onGetStarted and onLogIn. The test-session slot defaults to
 * TestSessionEntry, which wraps QaWelcome.Panel, and callers may replace it. WelcomeBenefit lays
 * out one benefit row.
 */
package com.caldatia.app.ui.welcome

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldatia.app.R
import com.caldatia.app.ui.theme.Primary
import com.caldatia.app.variant.QaWelcome

/**
 * WelcomeText colours the headline and benefit titles. WelcomeMuted colours the subtitle, the
 * benefit descriptions and the log-in prompt.
 */
private val WelcomeText = Color(0xFF263C30)
private val WelcomeMuted = Color(0xFF64766A)

/** Label of the "Get Started" button. */
private val getStartedLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Get Started   →",
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * onLogIn defaults to a no-op, so the "Log In" text does nothing unless the caller supplies a
 * handler. Setting showProductionSignIn to false hides both the button and the log-in row.
 */
@Composable
fun WelcomeScreen(
    onGetStarted: () -> Unit,
    onLogIn: () -> Unit = {},
    showProductionSignIn: Boolean = true,
    testSession: @Composable () -> Unit = {
        TestSessionEntry(modifier = Modifier.fillMaxWidth())
    },
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied outermost. The background comes before the inset padding,
    // so the fill also shows behind the system bars. Scrolling sits inside the insets, and the
    // 26dp side padding applies to the scrolled content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFFFEFFFD))
            .windowInsetsPadding(WindowInsets.systemBars)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 26.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // These two spacers give a 32dp top gap in total (12 + 20).
        Spacer(Modifier.height(12.dp))
        Spacer(Modifier.height(20.dp))

        // Crop scales the image to cover the full width and the 185dp height. A vertical bias of
        // -0.52 moves the visible window about halfway from the centre toward the top. A
        // horizontal bias of 0 keeps it centred horizontally.
        Image(
            painter = painterResource(R.drawable.welcome_couple),
            contentDescription = "Smiling older couple",
            modifier = Modifier
                .fillMaxWidth()
                .height(185.dp)
                .clip(RoundedCornerShape(28.dp)),
            alignment = BiasAlignment(horizontalBias = 0f, verticalBias = -0.52f),
            contentScale = ContentScale.Crop
        )

        Spacer(Modifier.height(22.dp))
        // With fillMaxWidth, the text starts at the leading edge instead of being centred by the
        // column's horizontal alignment.
        Text(
            text = "Never lose track of your medication routine.",
            modifier = Modifier.fillMaxWidth(),
            color = WelcomeText,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 31.sp
        )
        Spacer(Modifier.height(9.dp))
        Text(
            text = "Simple medication reminders, spoken reminders, and family support — all in one place.",
            modifier = Modifier.fillMaxWidth(),
            color = WelcomeMuted,
            fontSize = 15.sp,
            lineHeight = 21.sp
        )

        Spacer(Modifier.height(20.dp))
        // The three benefit rows are separated by 14dp gaps.
        WelcomeBenefit(symbol = "✓", title = "Reliable Reminders", description = "Stay organized, even offline.")
        Spacer(Modifier.height(14.dp))
        WelcomeBenefit(symbol = "♪", title = "Voice Reminders", description = "Hear a generic reminder when it's time.")
        Spacer(Modifier.height(14.dp))
        WelcomeBenefit(symbol = "♥", title = "Family Support", description = "Help manage for loved ones.")

        Spacer(Modifier.height(28.dp))
        // The test session is drawn before the flag check, so it appears in both modes, above the
        // sign-in controls when those are shown.
        testSession()
        if (showProductionSignIn) {
            Button(
                onClick = onGetStarted,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(13.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Primary),
                content = getStartedLabel
            )

            // Only the "Log In" text is clickable, so the tap target is just that word. The row
            // wraps its content and is centred by the column.
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Text("Already have an account? ", color = WelcomeMuted, fontSize = 13.sp)
                Text(
                    text = "Log In",
                    color = Primary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable(onClick = onLogIn)
                )
            }
        }

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * The build variant's test-session entry; production's QA panel draws nothing.
 */
@Composable
fun TestSessionEntry(modifier: Modifier = Modifier) {
    // The Box carries the caller's modifier. The default testSession passes fillMaxWidth, so the
    // panel gets the screen's full content width.
    Box(modifier) { QaWelcome.Panel() }
}

@Composable
private fun WelcomeBenefit(
    symbol: String,
    title: String,
    description: String
) {
    // The row holds a 42dp badge, a 12dp gap, then the title stacked above the description.
    // Vertical centring lines the badge up with the middle of the text block.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The circle is drawn as a background shape and does not clip. The symbol is centred
        // inside it.
        Box(
            modifier = Modifier
                .size(42.dp)
                .background(Color(0xFFE8F6ED), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text(symbol, color = Primary, fontSize = 21.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = WelcomeText, fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Spacer(Modifier.height(2.dp))
            Text(description, color = WelcomeMuted, fontSize = 14.sp, lineHeight = 18.sp)
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun WelcomeScreenPreview() {
    // The preview uses every default: sign-in shown, a no-op log-in handler and the default test
    // session.
    WelcomeScreen(onGetStarted = {})
}
