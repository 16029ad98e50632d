/*
 * Renders a scrollable legal screen with four rows that each hand a policy link to an outside
 * viewer, an inline message shown when that hand-off fails, and a tappable card that expands a
 * numbered summary stored in the app. Each row's click calls openPolicy, and the String? it
 * returns is stored in launchError, so a click leads to the intent launch and then to a
 * recomposition of the message text. Both the system back gesture and the on-screen button lead to
 * onBack. PolicyRow and Hairline are layout helpers used only inside the documents card.
 */
package com.caldatia.app.ui.legal

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldatia.app.R
import com.caldatia.app.domain.legal.NisaLegalLinks
import com.caldatia.app.ui.navigation.NisaBackButton

/**
 * Palette for every composable here; being private, these names are visible only within this file.
 */
private val Green = Color(0xFF08A65B)
private val Dark = Color(0xFF09283B)
private val Muted = Color(0xFF667B8E)
private val Border = Color(0xFFE3EBE7)
private val Background = Color(0xFFFFFEFB)

/**
 * Entries render in list order with a number taken from the index at draw time, so inserting or
 * removing an entry renumbers the ones after it.
 */
private val summary = listOf(
    "NISA MED is a medication reminder and adherence organization tool.",
    "It does not provide a diagnosis, treatment, or personalized medication advice.",
    "It does not replace a doctor, pharmacist, or emergency service.",
    "Reminders can be delayed or missed because of the device, notifications, battery limits, or the operating system.",
    "Follow the instructions you receive from your own healthcare professionals.",
    "Medication records in this app are stored on this device. They are not synchronized to your other devices.",
    "Firebase Authentication may process the account and sign-in information used to enter the app.",
    "You can delete the account from Settings.",
    "This Early Access version does not sell a subscription or start a trial.",
)

@Composable
fun TermsPrivacyScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Holds the last result of openPolicy: null after a successful launch, or a message after a
    // failure. Both state values use plain remember, so they persist across recompositions but
    // reset when the screen leaves composition.
    var launchError by remember { mutableStateOf<String?>(null) }
    var summaryExpanded by remember { mutableStateOf(false) }
    // Sends the system back gesture to the same callback as NisaBackButton, so both ways out
    // behave the same.
    BackHandler(onBack = onBack)
    // The inset padding sits before verticalScroll and the 16/12 dp padding after it, so the
    // content scrolls beneath fixed system-bar insets while its own margin scrolls with it.
    Column(
        modifier = Modifier.fillMaxSize().background(Background)
            .statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        NisaBackButton(onBack)

        Text("Terms & Privacy", color = Dark, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(
            "Full policies are published on legalsite.example. A short summary is saved in the app.",
            color = Muted, fontSize = 15.sp, lineHeight = 21.sp,
        )
        Spacer(Modifier.height(16.dp))

        Text("Legal documents", color = Muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        // clip comes before background, and each row's clickable is inside it, so the white fill
        // and the press ripples stay within the 14 dp rounded corners.
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                .border(1.dp, Border, RoundedCornerShape(14.dp)).background(Color.White),
        ) {
            PolicyRow(
                title = "Terms of Use",
                iconRes = R.drawable.ic_legal_document,
                onClick = {
                    launchError = openPolicy(context, NisaLegalLinks.TERMS)
                },
            )
            Hairline()
            PolicyRow(
                title = "Privacy Policy",
                iconRes = R.drawable.ic_legal_lock,
                onClick = {
                    launchError = openPolicy(context, NisaLegalLinks.PRIVACY)
                },
            )
            Hairline()
            PolicyRow(
                title = "Medical Disclaimer",
                iconRes = R.drawable.ic_legal_heart,
                onClick = {
                    launchError = openPolicy(context, NisaLegalLinks.MEDICAL_DISCLAIMER)
                },
            )
            Hairline()
            PolicyRow(
                title = "Refund & Cancellation",
                iconRes = R.drawable.ic_legal_receipt,
                onClick = {
                    launchError = openPolicy(context, NisaLegalLinks.REFUND)
                },
            )
        }
        // Copied into a local val because a delegated var cannot be smart-cast to non-null.
        // isNullOrBlank also hides an empty or whitespace-only message.
        val launchMessage = launchError
        if (!launchMessage.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = launchMessage,
                color = Muted,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        }
        Spacer(Modifier.height(16.dp))

        Text("Important information", color = Muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                .border(1.dp, Border, RoundedCornerShape(14.dp)).background(Color.White)
                .clickable { summaryExpanded = !summaryExpanded }
                .padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Safety & Privacy Summary", color = Dark, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text("Available offline", color = Muted, fontSize = 13.sp)
                }
                // The trailing glyph switches with the expanded state, giving a visual cue for
                // whether the card is open.
                Text(if (summaryExpanded) "˅" else "›", color = Muted, fontSize = 20.sp)
            }
            if (summaryExpanded) {
                Spacer(Modifier.height(10.dp))
                // index starts at 0, so the first entry is shown with the prefix "1." and the last
                // with the prefix equal to summary.size.
                summary.forEachIndexed { index, item ->
                    Text("${index + 1}. $item", color = Dark, fontSize = 15.sp, lineHeight = 22.sp)
                    Spacer(Modifier.height(8.dp))
                }
                Text(
                    "This summary is not the full Terms of Use or Privacy Policy.",
                    color = Green,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp,
                )
            }
        }
    }
}

/**
 * One tappable documents row. The 52 dp minimum height and the clickable placed before padding
 * make the touch target cover the whole row, not just its text.
 */
@Composable private fun PolicyRow(title: String, iconRes: Int, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative icon: its description is null because the title text already names the row.
        // Only the trailing external-link icon gets a spoken label.
        Icon(painterResource(iconRes), contentDescription = null, modifier = Modifier.size(22.dp), tint = Green)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Dark, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text("Opens on legalsite.example", color = Muted, fontSize = 13.sp)
        }
        Icon(
            painterResource(R.drawable.ic_nisa_external),
            contentDescription = "Opens in browser",
            modifier = Modifier.size(18.dp),
            tint = Green,
        )
    }
}

/**
 * Divider between rows: a full-width, 1 dp Spacer filled with the border color.
 */
@Composable private fun Hairline() = Spacer(Modifier.fillMaxWidth().height(1.dp).background(Border))

/** Opens the policy in a browser; returns an error message to show, or null on success. */
private fun openPolicy(context: Context, rawUrl: String): String? {
    // When NisaLegalLinks.httpsUri yields null, the function returns a message at once and no
    // intent is built or started.
    val uri = NisaLegalLinks.httpsUri(rawUrl)
        ?: return "That policy link is not available."
    // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when the context from LocalContext is
    // not an Activity.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // runCatching turns anything thrown by startActivity, such as ActivityNotFoundException when
    // no installed app handles the view intent, into the fallback message rather than letting it
    // escape the click handler.
    return runCatching {
        context.startActivity(intent)
    }.fold(
        onSuccess = { null },
        onFailure = { "Couldn't open the browser. The summary on this screen is still available." },
    )
}
