/*
 * Renders an update prompt as a bordered green card showing a fixed title, the version name and
 * release notes from an AppUpdateNotice, a fixed hint string, and two buttons. The card keeps no
 * state of its own, and each button only calls the lambda the caller passes in. Hiding the card or
 * starting the update is left to the caller.
 */
package com.caldatia.app.ui.update

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldatia.app.R
import com.caldatia.app.domain.update.AppUpdateNotice

/**
 * These colors are local to this card, so they do not follow MaterialTheme or the shared theme
 * palette.
 */
private val Green = Color(0xFF08A65B)
private val Dark = Color(0xFF09283B)
private val Muted = Color(0xFF667B8E)
private val Border = Color(0xFFE3EBE7)
private val SoftGreen = Color(0xFFE8F8EF)

@Composable
fun AppUpdateCard(
    notice: AppUpdateNotice,
    onUpdate: () -> Unit,
    onLater: () -> Unit
) {
    // The border is drawn before the background and uses the same 16 dp shape, so the fill sits
    // inside the rounded outline. Padding comes last, so it insets the text rather than the
    // border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, Border, RoundedCornerShape(16.dp))
            .background(SoftGreen, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(
            text = stringResource(R.string.update_available_title),
            color = Dark,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = notice.versionName,
            color = Muted,
            fontSize = 12.sp
        )
        Text(
            text = notice.releaseNotes,
            color = Dark,
            fontSize = 14.sp
        )
        Text(
            text = stringResource(R.string.update_available_browser),
            color = Muted,
            fontSize = 12.sp
        )
        // With Alignment.Top, both buttons line up along their top edges if their heights differ.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(
                onClick = onUpdate,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Green,
                    contentColor = Color.White
                )
            ) {
                Text(
                    text = stringResource(id = R.string.update_action),
                )
            }
            // The explicit text color overrides the TextButton's theme content color.
            TextButton(onClick = onLater) {
                Text(
                    text = stringResource(id = R.string.update_later),
                    color = Dark,
                )
            }
        }
    }
}
