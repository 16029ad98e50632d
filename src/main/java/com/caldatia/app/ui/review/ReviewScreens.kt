/*
 * Draws two full-page Compose screens: a grouped settings list and a plain information page that
 * both route system back to the caller's onBack. The settings screen does not own its data. The
 * caller passes simpleMode, the signed-in name and callbacks. The screen keeps only the error text
 * from its last failed attempt to open a system settings page. Intents for those pages come from
 * ReminderCapabilityReader and are started through openSystem. A null result clears the message,
 * and any other result is shown under the reminders group.
 */
package com.caldatia.app.ui.review

import android.content.Context
import android.content.Intent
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.caldatia.app.reminder.ReminderCapabilityReader
import com.caldatia.app.ui.navigation.NisaBackButton

/**
 * Palette shared by every composable here; Border paints both card outlines and dividers, so
 * changing it changes both.
 */
private val Green = Color(0xFF08A65B)
private val Dark = Color(0xFF09283B)
private val Muted = Color(0xFF667B8E)
private val Border = Color(0xFFE3EBE7)
private val Background = Color(0xFFFFFEFB)

@Composable
fun SettingsScreen(
    simpleMode: Boolean,
    onSimpleModeChange: (Boolean) -> Unit,
    signedInAs: String?,
    onBack: () -> Unit,
    onDeleteAccount: () -> Unit,
) {
    val context = LocalContext.current
    // Each tap on a system-settings row overwrites this with openSystem's result, so it is null
    // before any tap and after the latest successful launch.
    var systemSettingsError by remember { mutableStateOf<String?>(null) }
    val accountEmail = signedInAs?.trim().orEmpty()
    // remember has no keys, so the package info is read once while this screen stays in
    // composition, not on every recomposition; a null versionName shows as "1.0".
    val appVersion = remember {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        info.versionName ?: "1.0"
    }

    // Intercepts system back while this screen is composed, so gesture back and the on-screen
    // button both end in onBack.
    BackHandler(onBack = onBack)

    // Inset padding sits before verticalScroll, so it stays fixed at the bars; the padding after
    // it belongs to the scrolled content and moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 4.dp),
    ) {
        NisaBackButton(onBack)
        Text("Settings", color = Dark, fontSize = 26.sp, fontWeight = FontWeight.Bold)

        Spacer(Modifier.height(16.dp))
        SectionLabel("Reminders & notifications")
        Group {
            CompactRow(
                title = "Notifications",
                subtitle = "Manage reminder alerts",
                onClick = {
                    systemSettingsError = context.openSystem(
                        ReminderCapabilityReader.notificationSettings(context),
                    )
                },
            )
            GroupDivider()
            CompactRow(
                title = "Reminder Alarms",
                subtitle = "Manage precise alarm access",
                onClick = {
                    systemSettingsError = context.openSystem(
                        ReminderCapabilityReader.exactAlarmSettings(context),
                    )
                },
            )
        }
        // A delegated state property can't be smart-cast, so orEmpty below is still needed after
        // this null-or-blank check.
        if (!systemSettingsError.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(systemSettingsError.orEmpty(), color = Muted, fontSize = 13.sp, lineHeight = 18.sp)
        }

        Spacer(Modifier.height(16.dp))
        SectionLabel("Appearance & accessibility")
        Group {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Simple Mode", color = Dark, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        "Larger text and easier controls",
                        color = Muted,
                        fontSize = 13.sp,
                    )
                }
                // State is hoisted: toggling only calls onSimpleModeChange, and the switch moves
                // only when the caller passes a new simpleMode.
                Switch(
                    checked = simpleMode,
                    onCheckedChange = onSimpleModeChange,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = Green,
                        uncheckedThumbColor = Color.White,
                        uncheckedTrackColor = Color(0xFFD7DEE2),
                        uncheckedBorderColor = Color.Transparent,
                    ),
                )
            }
        }

        Spacer(Modifier.height(16.dp))
        SectionLabel("Account & security")
        Group {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            ) {
                Text("Signed in", color = Muted, fontSize = 13.sp)
                // With no usable account text the card shows only the "Signed in" label.
                if (accountEmail.isNotEmpty()) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        accountEmail,
                        color = Dark,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 22.sp,
                    )
                }
            }
            GroupDivider()
            // The tap is forwarded to onDeleteAccount unchanged, so any confirmation has to come
            // from the caller.
            CompactRow(
                title = "Delete Account",
                subtitle = "Permanently remove this account",
                titleColor = Color(0xFFB42318),
                showChevron = false,
                onClick = onDeleteAccount,
            )
        }

        Spacer(Modifier.height(16.dp))
        SectionLabel("About")
        Group {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                Text("NISA MED", color = Dark, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "Medication reminders and adherence",
                    color = Muted,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
            GroupDivider()
            StaticRow("Version", appVersion)
        }
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(text, color = Muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
}

@Composable
private fun Group(content: @Composable () -> Unit) {
    // Clipping before border and background keeps the white fill and child ripples inside the 14dp
    // corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, Border, RoundedCornerShape(14.dp))
            .background(Color.White),
        content = { content() },
    )
}

@Composable
private fun GroupDivider() {
    // A 1dp-high filled Spacer serves as a full-width hairline between rows of a group.
    Spacer(Modifier.fillMaxWidth().height(1.dp).background(Border))
}

@Composable
private fun CompactRow(
    title: String,
    subtitle: String,
    titleColor: Color = Dark,
    showChevron: Boolean = true,
    onClick: () -> Unit,
) {
    // clickable sits before padding, so the whole row, padding included and at least 52dp tall, is
    // the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = titleColor, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = Muted, fontSize = 13.sp, lineHeight = 18.sp)
        }
        // The chevron is decorative, hence the null contentDescription; the title and subtitle
        // carry the meaning for accessibility.
        if (showChevron) {
            Icon(
                painter = painterResource(R.drawable.ic_nisa_chevron),
                contentDescription = null,
                modifier = Modifier.padding(start = 8.dp).size(20.dp),
                tint = Muted,
            )
        }
    }
}

@Composable
private fun StaticRow(title: String, detail: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the title take the leftover width, pushing the detail text to the right
        // edge.
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = Dark,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(detail, color = Muted, fontSize = 14.sp)
    }
}

// Returns null when the settings screen opened, otherwise a message to show the user.
private fun Context.openSystem(intent: Intent): String? {
    // Starting an activity from a Context that is not an Activity requires this flag; note it is
    // added to the caller's Intent object itself.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // runCatching catches any exception from startActivity, such as when no activity handles the
    // intent; fold turns success into null and every failure into one fixed message, dropping the
    // exception.
    return runCatching { startActivity(intent) }
        .fold(onSuccess = { null }, onFailure = {
            "Android didn't open that settings screen on this device."
        })
}

@Composable
fun NotificationsScreen(onBack: () -> Unit) {
    // Relies on ReviewScreen's defaults, so no label/value cards and no extra content appear, only
    // title, intro and note.
    ReviewScreen(
        title = "Notifications",
        intro = "Medication alerts appear as Android notifications.",
        note = "Allow or silence them from Settings, then Notifications.",
        onBack = onBack,
    )
}

@Composable
private fun ReviewScreen(
    title: String,
    intro: String,
    note: String,
    onBack: () -> Unit,
    rows: List<Pair<String, String>> = emptyList(),
    extra: (@Composable () -> Unit)? = null,
) {
    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 4.dp),
    ) {
        NisaBackButton(onBack)
        Text(title, color = Dark, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(intro, color = Muted, fontSize = 15.sp, lineHeight = 21.sp)
        // With empty rows the cards and their 18dp spacer are skipped, leaving just 8dp between
        // intro and note.
        if (rows.isNotEmpty()) {
            Spacer(Modifier.height(18.dp))
            for ((label, value) in rows) {
                // Bottom padding comes before clip and border, so the 10dp gap lies outside each
                // card, while the final padding(14.dp) is the card's inner spacing.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 10.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .border(1.dp, Border, RoundedCornerShape(14.dp))
                        .background(Color.White)
                        .padding(14.dp),
                ) {
                    Text(label, color = Muted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(4.dp))
                    Text(value, color = Dark, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(note, color = Green, fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
        // Extra content is drawn last inside the scrolling column, below the note.
        extra?.invoke()
    }
}
