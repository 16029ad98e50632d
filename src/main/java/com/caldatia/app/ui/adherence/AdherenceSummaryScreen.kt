/*
 * Renders a scrollable weekly adherence screen from an AdherenceSummary: a back button and title,
 * then either a placeholder when no percentage is available or the percentage followed by four
 * bordered count cards. CountRow draws each card, with its label above its number. The colour
 * constants are file-private and shared by both composables.
 */
package com.caldatia.app.ui.adherence

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldatia.app.domain.dashboard.AdherenceSummary
import com.caldatia.app.ui.navigation.NisaBackButton

private val Dark = Color(0xFF09283B)
private val Muted = Color(0xFF667B8E)
private val Border = Color(0xFFE3EBE7)
private val Background = Color(0xFFFFFEFB)

/** Taken / skipped / missed + the percentage. */
@Composable
fun AdherenceSummaryScreen(summary: AdherenceSummary, onBack: () -> Unit) {
    // The background comes before the system-bar paddings, so the fill also covers the area under
    // the bars. The scroll modifier comes before the inner padding, so that padding scrolls with
    // the content.
    Column(
        modifier = Modifier.fillMaxSize().background(Background).statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp),
    ) {
        NisaBackButton(onBack)
        Text("Adherence Summary", color = Dark, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp)); Text("This Week", color = Muted, fontSize = 14.sp)
        Spacer(Modifier.height(16.dp))
        val pct = summary.percent
        // A null percent shows only the placeholder, and all counts are hidden. A percent of 85
        // renders as "85% adherence", with the four cards below it.
        if (pct == null) {
            Text("No completed doses yet", color = Dark, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        } else {
            Text("$pct% adherence", color = Dark, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            CountRow("Taken", summary.taken)
            CountRow("Skipped", summary.skipped)
            CountRow("Missed", summary.missed)
            CountRow("Resolved doses", summary.resolved)
        }
    }
}

@Composable
private fun CountRow(label: String, count: Int) {
    // The bottom padding sits outside the clip, so it spaces the cards apart. The clip comes
    // before the white fill so the fill gets the same 14dp corners as the border. The last padding
    // keeps the text inside the border.
    Column(Modifier.fillMaxWidth().padding(bottom = 10.dp).clip(RoundedCornerShape(14.dp))
        .border(1.dp, Border, RoundedCornerShape(14.dp)).background(Color.White).padding(14.dp)) {
        Text(label, color = Muted, fontSize = 12.sp)
        Spacer(Modifier.height(3.dp))
        Text(count.toString(), color = Dark, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }
}
