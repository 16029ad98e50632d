/*
 * Renders one settings page: a back button, a title, an explanation, one switch row and a note
 * about what the spoken line contains. The switch reflects only the value passed in. The caller
 * must pass each new value back as enabled for the switch to move. Both the system back action and
 * the back button call onBack.
 */
package com.caldatia.app.ui.reminder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldatia.app.ui.navigation.NisaBackButton

/**
 * File-private palette. Other files declare their own values under the same names.
 */
private val Green = Color(0xFF08A65B)
private val Dark = Color(0xFF09283B)
private val Muted = Color(0xFF667B8E)
private val Border = Color(0xFFE3EBE7)
private val Background = Color(0xFFFFFEFB)

/**
 * The per-account voice switch. The screen holds no state: the switch shows [enabled] and every
 * change goes to [onEnabledChange].
 */
@Composable
fun VoiceRemindersScreen(
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    onBack: () -> Unit,
) {
    // Always enabled while this screen is composed, so system back goes to onBack instead of the
    // default handler.
    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 4.dp),
    ) {
        NisaBackButton(onClick = onBack)
        Text("Voice Reminders", color = Dark, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(
            "When a reminder is due, the phone can also say that it is time for your medication.",
            color = Muted,
            fontSize = 15.sp,
            lineHeight = 21.sp,
        )
        Spacer(Modifier.height(16.dp))
        // The text column's weight pushes the switch to the end. The row itself has no click
        // handler, so only the switch toggles the setting, and heightIn keeps the row at least 56
        // dp tall.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .border(1.dp, Border, RoundedCornerShape(14.dp))
                .background(Color.White)
                .heightIn(min = 56.dp)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Voice reminders", color = Dark, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text("Applies to this account", color = Muted, fontSize = 13.sp)
            }
            // The callback receives the requested state. Tapping while enabled is true calls
            // onEnabledChange(false).
            Switch(
                checked = enabled,
                onCheckedChange = onEnabledChange,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = Green,
                    uncheckedThumbColor = Color.White,
                    uncheckedTrackColor = Color(0xFFD7DEE2),
                    uncheckedBorderColor = Color.Transparent,
                ),
            )
        }
        Spacer(Modifier.height(8.dp))
        // A fixed note that shows whatever the switch state is.
        Text(
            "The spoken line does not say the medicine name or dose. It uses the phone's media volume.",
            color = Muted,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }
}
