/*
 * Renders a scrollable history of recorded doses, with a row of status filter chips, between a
 * header and a bottom tab bar. HistoryScreen keeps the chosen filter in saveable state. It narrows
 * the entries by exact match on each entry's status label, then shows either an empty-state item
 * or one HistoryCard per remaining entry. A card passes the entry's occurrence id to onOpenDose
 * only when the entry can be corrected and has a non-blank id. Simple mode, read from a
 * composition local, hides the subtitle and enlarges card padding.
 */
package com.caldatia.app.ui.history

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldatia.app.domain.dashboard.HistoryEntry
import com.caldatia.app.ui.dashboard.MainBottomBar
import com.caldatia.app.ui.dashboard.MainDestination
import com.caldatia.app.ui.dashboard.NisaPrimaryHeader
import com.caldatia.app.ui.navigation.LocalSimpleMode

/**
 * Chip labels in display order. Filtering compares strings with ==, so each label other than "All"
 * matches only entries whose statusLabel is exactly that text.
 */
private val filters = listOf("All", "Taken", "Skipped", "Missed", "Snoozed")

@Composable
fun HistoryScreen(
    entries: List<HistoryEntry>,
    onSelectTab: (MainDestination) -> Unit,
    onOpenDose: (String) -> Unit = {},
    onOpenMenu: () -> Unit = {},
    onNotifications: () -> Unit = {},
) {
    // rememberSaveable keeps the selected label across recomposition and configuration changes
    // such as rotation, starting at "All".
    var filter by rememberSaveable { mutableStateOf("All") }
    // Recomputed on every recomposition from entries and filter. For example, with filter
    // "Skipped" and entries labelled Taken, Skipped, Skipped, two entries remain; a label
    // differing only in case would not match.
    val visible = if (filter == "All") {
        entries
    } else {
        entries.filter { it.statusLabel == filter }
    }
    Column(
        modifier = Modifier.fillMaxSize().background(Background).statusBarsPadding(),
    ) {
        NisaPrimaryHeader(onOpenMenu = onOpenMenu, onNotifications = onNotifications)
        // weight(1f) gives the list all height left after the header and bottom bar, so the bar
        // stays at the bottom while the list scrolls.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // Title, subtitle and chips form a single lazy item, so they scroll away with the list
            // instead of staying fixed.
            item {
                Text("History", color = Dark, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                val simple = LocalSimpleMode.current
                if (!simple) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Taken, skipped, snoozed, and missed doses saved on this device.",
                        color = Muted,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    )
                }
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Tapping a chip sets filter, which recomposes the screen and recomputes
                    // visible. The active chip is drawn filled and the others outlined.
                    filters.forEach { label ->
                        val active = label == filter
                        Text(
                            text = label,
                            modifier = Modifier
                                .clip(RoundedCornerShape(20.dp))
                                .background(if (active) Green else Color.White)
                                .border(1.dp, if (active) Green else Border, RoundedCornerShape(20.dp))
                                .clickable { filter = label }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            color = if (active) Color.White else Dark,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
            }
            // Shown both when there are no entries at all and when the active filter matches none,
            // with the same wording in either case.
            if (visible.isEmpty()) {
                item {
                    Text(
                        "No history yet.",
                        style = MaterialTheme.typography.titleSmall,
                        color = Dark,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Taken, skipped, snoozed, and missed doses will appear here.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Muted,
                    )
                }
            } else {
                // Lazy keys must be unique among the list's items, so the fallback depends on
                // medication name plus sortEpochMillis differing between entries that have no id.
                items(
                    visible,
                    // Entries without an occurrence id fall back to a name-and-time key.
                    key = { it.occurrenceId.ifBlank { "${it.medicationName}-${it.sortEpochMillis}" } },
                ) { entry ->
                    HistoryCard(entry, onOpenDose)
                    // The spacer sits inside each item, so every card, including the last, gets a
                    // 10dp gap below it.
                    Spacer(Modifier.height(10.dp))
                }
            }
        }
        // Marks HISTORY as the current tab and passes tab taps up through onSelectTab.
        MainBottomBar(currentTab = MainDestination.HISTORY, onSelectTab = onSelectTab)
    }
}

@Composable
private fun HistoryCard(entry: HistoryEntry, onOpenDose: (String) -> Unit) {
    val simple = LocalSimpleMode.current
    // A card is tappable only when it is correctable and has an id, so onOpenDose never receives a
    // blank id from here.
    val openable = entry.canCorrect && entry.occurrenceId.isNotBlank()
    // Padding comes after clickable in the modifier chain, so the padded area is part of the tap
    // target. Simple mode uses 18dp instead of 14dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, Border, RoundedCornerShape(16.dp))
            .background(Color.White)
            .clickable(enabled = openable) { onOpenDose(entry.occurrenceId) }
            .padding(if (simple) 18.dp else 14.dp),
    ) {
        Text(
            entry.medicationName,
            color = Dark,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
        // Dosage and the action label below are optional. When either is null, both its text and
        // the spacer above it are left out.
        entry.dosage?.let {
            Spacer(Modifier.height(2.dp))
            Text(it, color = Muted, fontSize = 14.sp)
        }
        Spacer(Modifier.height(6.dp))
        Text(entry.whenLabel, color = Dark, fontSize = 14.sp)
        Spacer(Modifier.height(4.dp))
        Text(
            entry.statusLabel,
            color = Green,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        entry.actionLabel?.let {
            Spacer(Modifier.height(2.dp))
            Text(it, color = Muted, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}

private val Dark = Color(0xFF09283B)
private val Green = Color(0xFF08A65B)
private val Muted = Color(0xFF667B8E)
private val Border = Color(0xFFE3EBE7)
private val Background = Color(0xFFFFFEFB)

/**
 * Holds a standalone LazyItemScope lambda with its own empty-state wording, separate from the
 * empty item HistoryScreen shows when visible is empty.
 */
@Suppress("UNUSED")
object HistoryScreenComposables {
    // List item shown when no doses have been recorded.
    val emptyHistoryItem: @Composable LazyItemScope.() -> Unit = {
        Text("No dose history yet.", color = Dark, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
