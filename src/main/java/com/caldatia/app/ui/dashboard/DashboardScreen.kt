/*
 * Draws the Today dashboard as a stateless composable. Every text, count and callback comes from
 * the caller, and the only value it reads from composition is the simple-mode flag. The screen
 * stacks a fixed header, a scrolling column of cards and shortcut tiles, and a bottom tab bar. The
 * update, premium, attention and missed-dose cards appear only when their inputs call for them.
 * Simple mode enlarges padding and buttons and drops secondary texts, both here and in the tiles.
 * The header and the tab bar are public functions, while the tile and tab enums stay private to
 * this file.
 */
package com.caldatia.app.ui.dashboard

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldatia.app.R
import com.caldatia.app.domain.dashboard.AdherenceSummary
import com.caldatia.app.domain.entitlement.PremiumBannerCopy
import com.caldatia.app.domain.update.AppUpdateNotice
import com.caldatia.app.ui.navigation.LocalSimpleMode
import com.caldatia.app.ui.update.AppUpdateCard

/**
 * File-private palette shared by every card, tile and bar below. Other files declare their own
 * values under the same names, so a change here reaches only this screen.
 */
private val Green = Color(0xFF08A65B)
private val Dark = Color(0xFF09283B)
private val Muted = Color(0xFF667B8E)
private val Border = Color(0xFFE3EBE7)
private val SoftGreen = Color(0xFFE8F8EF)
private val Background = Color(0xFFFFFEFB)
private val Delete = Color(0xFF9F2D2D)

/**
 * Private to this file, so no other file can use these values.
 */
private enum class BottomType { HOME, MEDICATION, HISTORY }

/**
 * Private at top level, so only this file can use it.
 */
private enum class FeatureType {
    /**
     * Entry order sets tile order. Chunked into pairs, it puts VOICE beside HISTORY in the first
     * row and FAMILY beside REFILL in the second. A new entry needs a branch both in the click
     * mapping of DashboardScreen and in FeatureTile, because both use when without else.
     */
    VOICE,
    HISTORY,
    FAMILY,
    REFILL
}

/**
 * Today: the next dose, missed doses, what needs a response, this week's adherence and the
 * feature shortcuts. Every text arrives ready to show; null texts leave their line out.
 */
@Composable
fun DashboardScreen(
    upcomingMedicineName: String?,
    upcomingDosage: String?,
    upcomingWhen: String?,
    upcomingRelative: String?,
    missedCount: Int,
    missedMedicineName: String?,
    missedDateTime: String?,
    onAddMedicineClick: () -> Unit,
    onMoreOptionsClick: () -> Unit,
    onNotificationsClick: () -> Unit,
    onVoiceRemindersClick: () -> Unit,
    onAdherenceClick: () -> Unit,
    adherence: AdherenceSummary,
    onFamilyCareClick: () -> Unit,
    onRefillTrackerClick: () -> Unit,
    onHistoryClick: () -> Unit,
    attentionCount: Int,
    attentionClock: String?,
    onAttentionClick: () -> Unit,
    onBottomNavigateTo: (MainDestination) -> Unit,
    onOpenMenu: () -> Unit,
    showSetUpHeader: Boolean,
    premiumBanner: PremiumBannerCopy,
    availableUpdate: AppUpdateNotice?,
    onDownloadUpdate: () -> Unit,
    onLaterUpdate: () -> Unit,
) {
    // Simple mode hides the helper texts and enlarges the cards.
    val simpleMode = LocalSimpleMode.current
    // Shared by the banner, attention, next-dose, missed and adherence cards. FeatureTile picks
    // the same 18 or 14 dp from its own simpleMode argument, so the two must change together.
    val cardPadding = if (simpleMode) 18.dp else 14.dp

    // Three stacked parts: the header at the top, a scrolling middle, and the bottom bar below it.
    Column(
        Modifier
            .fillMaxSize()
            .background(Background)
            .statusBarsPadding()
    ) {
        NisaPrimaryHeader(onOpenMenu = onOpenMenu, onNotifications = onNotificationsClick)
        // weight(1f) lets this column take only the height that the header and bottom bar leave.
        // The scroll lets the user reach cards beyond that height.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            Text("Today", color = Dark, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            // The setup line needs both the caller's flag and normal mode. Simple mode drops it
            // even when showSetUpHeader is true.
            if (showSetUpHeader && !simpleMode) {
                Spacer(Modifier.height(6.dp))
                Text("Your reminders are set up on this device.", color = Muted, fontSize = 14.sp, lineHeight = 20.sp)
            }
            Spacer(Modifier.height(14.dp))

            // The update card shows only while a notice is passed in. Its two buttons go straight
            // to the caller's callbacks, so the card goes away only when the caller passes null.
            if (availableUpdate != null) {
                AppUpdateCard(notice = availableUpdate, onUpdate = onDownloadUpdate, onLater = onLaterUpdate)
                Spacer(Modifier.height(12.dp))
            }
            // Visibility comes from the copy object itself. The banner has no click handler and
            // shows the title and subtitle exactly as given.
            if (premiumBanner.visible) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(SoftGreen)
                        .padding(cardPadding)
                ) {
                    Text(premiumBanner.title, color = Dark, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text(premiumBanner.subtitle, color = Muted, fontSize = 14.sp, lineHeight = 20.sp)
                }
                Spacer(Modifier.height(12.dp))
            }

            // Shown only while some dose is waiting for an answer.
            if (attentionCount > 0) {
                // clip comes first so that the border, background and click ripple all follow the
                // rounded corners. padding comes last so that a tap anywhere in the card, padding
                // included, reaches onAttentionClick.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .border(1.dp, Green, RoundedCornerShape(16.dp))
                        .background(SoftGreen)
                        .clickable(onClick = onAttentionClick)
                        .padding(cardPadding)
                ) {
                    Text("Needs attention", color = Green, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    // The singular form is used only for exactly one: a count of 1 gives "1 dose
                    // is waiting…", and 3 gives "3 doses are waiting…".
                    Text(
                        if (attentionCount == 1) "1 dose is waiting for a response" else "$attentionCount doses are waiting for a response",
                        color = Dark,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The scheduled-time line is dropped when attentionClock is null. The count
                    // line above shows either way.
                    attentionClock?.let {
                        Spacer(Modifier.height(2.dp))
                        Text("Scheduled at $it", color = Muted, fontSize = 14.sp)
                    }
                }
                Spacer(Modifier.height(12.dp))
            }

            // Next dose.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .border(1.dp, Border, RoundedCornerShape(16.dp))
                    .background(Color.White)
                    .padding(cardPadding)
            ) {
                // The label's weight pushes the options button to the right edge of the card.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Next dose", color = Muted, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    IconButton(onClick = onMoreOptionsClick, modifier = Modifier.size(32.dp)) {
                        Icon(Icons.Filled.MoreVert, contentDescription = "More options", tint = Muted)
                    }
                }
                // The name alone decides which branch shows. With a null name, the dosage, time
                // and relative text are ignored even if passed. With a name, each of those three
                // is left out on its own when it is null.
                if (upcomingMedicineName != null) {
                    Text(upcomingMedicineName, color = Dark, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    upcomingDosage?.let {
                        Spacer(Modifier.height(2.dp))
                        Text(it, color = Muted, fontSize = 15.sp)
                    }
                    upcomingWhen?.let {
                        Spacer(Modifier.height(6.dp))
                        Text(it, color = Dark, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    }
                    upcomingRelative?.let {
                        Spacer(Modifier.height(2.dp))
                        Text(it, color = Green, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                } else {
                    // Empty state. In simple mode only this line shows, without the hint below it.
                    Text("No upcoming doses", color = Dark, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    if (!simpleMode) {
                        Spacer(Modifier.height(2.dp))
                        Text("Add a medication to get reminders.", color = Muted, fontSize = 14.sp, lineHeight = 20.sp)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // The add button always shows. It is 60 dp tall in simple mode and 52 dp otherwise.
            Button(
                onClick = onAddMedicineClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (simpleMode) 60.dp else 52.dp),
                shape = RoundedCornerShape(13.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Green, contentColor = Color.White)
            ) { Text("+ Add medication", fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(12.dp))

            // The missed card needs a positive count. With a count of 0 or less, the medicine name
            // and time are not shown even when passed.
            if (missedCount > 0) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .border(1.dp, Border, RoundedCornerShape(16.dp))
                        .background(Color.White)
                        .padding(cardPadding)
                ) {
                    // Same plural rule as the attention card: 1 gives "1 missed dose", and 2 gives
                    // "2 missed doses".
                    Text(
                        if (missedCount == 1) "1 missed dose" else "$missedCount missed doses",
                        color = Delete,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    missedMedicineName?.let {
                        Spacer(Modifier.height(4.dp))
                        Text(it, color = Dark, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    }
                    missedDateTime?.let {
                        Spacer(Modifier.height(2.dp))
                        Text(it, color = Muted, fontSize = 14.sp)
                    }
                }
                Spacer(Modifier.height(12.dp))
            }

            // This week's adherence; the percent stays a dash until some dose is answered.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .border(1.dp, Border, RoundedCornerShape(16.dp))
                    .background(Color.White)
                    .clickable(onClick = onAdherenceClick)
                    .padding(cardPadding)
            ) {
                Text("This week", color = Muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                // A percent of 80 reads "80% taken". A null percent shows only the dash.
                Text(
                    adherence.percent?.let { "$it% taken" } ?: "—",
                    color = Dark,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(2.dp))
                // The three counts are shown as passed, even while the percent is still a dash.
                Text(
                    "Taken ${adherence.taken} · Skipped ${adherence.skipped} · Missed ${adherence.missed}",
                    color = Muted,
                    fontSize = 14.sp
                )
            }
            Spacer(Modifier.height(12.dp))

            // Two shortcut tiles per row.
            FeatureType.entries.chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each tile gets weight(1f), so the two tiles in a row split the width evenly.
                    // A lone tile in the last row of an odd-sized list would take the full width.
                    pair.forEach { type ->
                        FeatureTile(
                            type = type,
                            simpleMode = simpleMode,
                            modifier = Modifier.weight(1f),
                            onClick = when (type) {
                                // Maps each tile to its callback. The when has no else, so a new
                                // FeatureType entry fails to compile until it is mapped here.
                                FeatureType.VOICE -> onVoiceRemindersClick
                                FeatureType.HISTORY -> onHistoryClick
                                FeatureType.FAMILY -> onFamilyCareClick
                                FeatureType.REFILL -> onRefillTrackerClick
                            }
                        )
                    }
                }
                // Added after every row, the last one included, so the scroll content ends with 10
                // dp of space.
                Spacer(Modifier.height(10.dp))
            }
        }
        // TODAY is passed as the current tab, so the Today item shows as selected. Every tab tap,
        // including one on Today itself, goes to onBottomNavigateTo.
        MainBottomBar(MainDestination.TODAY, onBottomNavigateTo)
    }
}

/**
 * One shortcut tile: a fixed table per FeatureType gives the icon, title and subtitle. The caller
 * supplies the width share through modifier and the action through onClick. The icon has no
 * content description, so in simple mode, where the subtitle is dropped, the title is the tile's
 * only text.
 */
@Composable
private fun FeatureTile(type: FeatureType, simpleMode: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val (icon, title, subtitle) = when (type) {
        FeatureType.VOICE -> Triple(Icons.Outlined.RecordVoiceOver, "Voice Reminders", "Hear when it's time")
        FeatureType.HISTORY -> Triple(Icons.Outlined.History, "Dose History", "Taken, skipped and missed")
        FeatureType.FAMILY -> Triple(Icons.Outlined.Groups, "Family Care", "Medications for your family")
        FeatureType.REFILL -> Triple(Icons.Outlined.Inventory2, "Refill Tracker", "Know when supply runs low")
    }
    Column(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, Border, RoundedCornerShape(16.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(if (simpleMode) 18.dp else 14.dp)
    ) {
        Icon(icon, contentDescription = null, tint = Green, modifier = Modifier.size(26.dp))
        Spacer(Modifier.height(8.dp))
        Text(title, color = Dark, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        if (!simpleMode) {
            Text(subtitle, color = Muted, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}

/**
 * The header of the main tabs: the menu button, the brand and the notifications button.
 */
@Composable
fun NisaPrimaryHeader(
    onOpenMenu: () -> Unit,
    onNotifications: () -> Unit,
) {
    // The brand text takes the leftover width, which pushes the notifications button to the end of
    // the row.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onOpenMenu) {
            Icon(Icons.Filled.Menu, contentDescription = "Open menu", tint = Dark)
        }
        // The logo has a null content description. The brand text beside it comes from a string
        // resource.
        Image(
            painter = painterResource(id = R.drawable.nisa_med_logo),
            contentDescription = null,
            modifier = Modifier.size(28.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            stringResource(id = R.string.brand_lockup),
            color = Dark,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f)
        )
        IconButton(onClick = onNotifications) {
            Icon(Icons.Outlined.Notifications, contentDescription = "Notifications", tint = Dark)
        }
    }
}

/**
 * The Today, Medications and History tabs. The tab of [currentTab] shows as selected.
 */
@Composable
fun MainBottomBar(
    currentTab: MainDestination,
    onSelectTab: (MainDestination) -> Unit,
) {
    // One item per BottomType entry, in declaration order: Today, Medications, History.
    NavigationBar(containerColor = Color.White) {
        BottomType.entries.forEach { type ->
            val (destination, icon, label) = when (type) {
                BottomType.HOME -> Triple(MainDestination.TODAY, Icons.Filled.Home, "Today")
                BottomType.MEDICATION -> Triple(MainDestination.MEDICATIONS, Icons.Filled.Medication, "Medications")
                BottomType.HISTORY -> Triple(MainDestination.HISTORY, Icons.Filled.History, "History")
            }
            // Selection is a plain equality check against currentTab, so if currentTab is a
            // destination none of the three items maps to, no item shows as selected. Every tap,
            // the current tab's included, calls onSelectTab.
            NavigationBarItem(
                selected = currentTab == destination,
                onClick = { onSelectTab(destination) },
                icon = { Icon(icon, contentDescription = null) },
                label = { Text(label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Green,
                    selectedTextColor = Green,
                    indicatorColor = SoftGreen,
                    unselectedIconColor = Muted,
                    unselectedTextColor = Muted
                )
            )
        }
    }
}
