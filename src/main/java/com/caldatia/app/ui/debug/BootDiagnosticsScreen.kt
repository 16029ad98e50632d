/*
 * Shows a full-screen, dark, monospaced text report produced by the application's
 * readReminderDiagnostics, with a back button that hands control to the caller through onBack.
 */
package com.caldatia.app.ui.debug

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldatia.app.NisaMedApplication
import com.caldatia.app.ui.navigation.NisaBackButton

@Composable
fun BootDiagnosticsScreen(
    application: NisaMedApplication,
    onBack: () -> Unit
) {
    // Holds placeholder text until the report arrives, and remember keeps whatever value it has
    // across recompositions.
    var report by remember { mutableStateOf("Reading diagnostics…") }
    // The Unit key makes this effect start only once each time the screen enters composition, so
    // recompositions never re-read the diagnostics, but leaving and returning does.
    LaunchedEffect(Unit) {
        report = application.readReminderDiagnostics()
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF101418))
            .statusBarsPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NisaBackButton(onClick = onBack, tint = Color(0xFF8BE0B0))
        // Only the text scrolls, so the back button above it stays at the top however long the
        // report is.
        Text(
            text = report,
            color = Color(0xFFE7F0EA),
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.verticalScroll(rememberScrollState())
        )
    }
}
