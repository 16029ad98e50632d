/*
 * Lists saved medications in a LazyColumn between a shared header and the main bottom bar. The
 * screen receives a ready list and callbacks rather than a view model. Tapping a card passes that
 * medication's id to onOpenMedication, and the add button calls onAddMedication. The first item
 * holds the title and add button, followed by either the cards or an empty state, then a footer
 * note that simple mode hides. When a SnackbarHostState is supplied, its snackbars are drawn over
 * the bottom of the list area.
 */
package com.caldatia.app.ui.medication

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldatia.app.ui.dashboard.MainBottomBar
import com.caldatia.app.ui.dashboard.MainDestination
import com.caldatia.app.ui.dashboard.NisaPrimaryHeader
import com.caldatia.app.ui.navigation.LocalSimpleMode

private val addMedicationReminderLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Add Medication Reminder",
        fontWeight = FontWeight.Bold,
    )
}

private val noMedicationsYetLabel: @Composable LazyItemScope.() -> Unit = {
    Text(
        "No medications yet.",
        color = Dark,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

private val medicationsHintSection: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(6.dp))
    Text(
        "Tap a medication to view or edit it. Pausing is not available.",
        color = Muted,
        fontSize = 13.sp,
        lineHeight = 18.sp,
    )
}

@Composable
fun MedicationsScreen(
    medications: List<MedicationListItem>,
    onAddMedication: () -> Unit,
    onOpenMedication: (String) -> Unit,
    onSelectTab: (MainDestination) -> Unit,
    onOpenMenu: () -> Unit = {},
    onNotifications: () -> Unit = {},
    snackbarHostState: SnackbarHostState? = null
) {
    // Simple mode hides the subtitle and footer, makes the add button taller and gives cards more
    // padding.
    val simpleMode = LocalSimpleMode.current

    Column(
        Modifier
            .fillMaxSize()
            .background(Background)
            .statusBarsPadding()
    ) {
        NisaPrimaryHeader(
            onNotifications = onNotifications,
            onOpenMenu = onOpenMenu
        )
        // weight(1f) gives the list all height left between the header and the bottom bar, which
        // keeps the bar on screen.
        Box(Modifier.weight(1f)) {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
            ) {
                // The title and add button are one list item, so they scroll away with the cards.
                item {
                    Text("Medications", color = Dark, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    if (!simpleMode) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "Medications you have saved on this device.",
                            color = Muted,
                            fontSize = 14.sp,
                            lineHeight = 20.sp
                        )
                    }

                    Spacer(Modifier.height(14.dp))
                    Button(
                        onClick = onAddMedication,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(if (simpleMode) 60.dp else 52.dp),
                        shape = RoundedCornerShape(13.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Green, contentColor = Color.White)
                    ) { Text("+ Add new medication") }

                    Spacer(Modifier.height(14.dp))
                }

                // With an empty list, one empty-state item replaces the cards.
                if (medications.isEmpty()) {
                    item {
                        EmptyState(
                            icon = Icons.Filled.ExpandMore,
                            title = "No medications found",
                            message = "Add a medication once you're ready. There's no rush."
                        )
                    }
                } else {
                    // Items are keyed by id, so ids must be unique: LazyColumn rejects duplicate
                    // keys at runtime.
                    items(medications, key = { it.id }) { medication ->
                        MedicationCard(medication = medication, onOpen = { onOpenMedication(medication.id) })
                        Spacer(Modifier.height(10.dp))
                    }
                }

                if (!simpleMode) {
                    item {
                        Text(
                            "Always check the information that comes with your medication for more details.",
                            modifier = Modifier.padding(vertical = 16.dp),
                            color = Color(0xFF617174),
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
            // Snackbar anchored to the bottom of the list area.
            if (snackbarHostState != null) {
                // The host sits in the same Box as the list and is aligned to its bottom, so
                // snackbars overlay the list and not the bottom bar.
                SnackbarHost(
                    hostState = snackbarHostState,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp)
                )
            }
        }
        // MEDICATIONS is passed as the current tab, and taps on other tabs go to onSelectTab.
        MainBottomBar(MainDestination.MEDICATIONS, onSelectTab)
    }
}

/**
 * The whole card is one click target. clip comes before clickable, so the ripple keeps the rounded
 * corners.
 */
@Composable
private fun MedicationCard(medication: MedicationListItem, onOpen: () -> Unit) {
    val simpleMode = LocalSimpleMode.current
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, Border, RoundedCornerShape(16.dp))
            .background(Color.White)
            .clickable(onClick = onOpen)
            .padding(if (simpleMode) 18.dp else 14.dp)
    ) {
        Text(
            medication.name,
            color = Dark,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        // The dosage line and its spacer appear only when dosage is non-null.
        if (medication.dosage != null) {
            Spacer(Modifier.height(4.dp))
            Text(medication.dosage, color = Muted, fontSize = 15.sp)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            medication.scheduleLabel,
            color = Dark,
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
        Spacer(Modifier.height(8.dp))
        // The status text is drawn as a small pill: clipped, filled with the pale green
        // background, then padded.
        Text(
            medication.statusLabel,
            color = Green,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(SoftGreen)
                .padding(horizontal = 8.dp, vertical = 4.dp)
        )
    }
}

/**
 * A centred icon, title and message for a list with nothing in it.
 */
@Composable
private fun EmptyState(icon: ImageVector, title: String, message: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null contentDescription leaves the icon out of accessibility services, so only the
        // title and message are announced.
        Icon(icon, contentDescription = null, modifier = Modifier.size(40.dp), tint = Muted)
        Spacer(Modifier.height(10.dp))
        Text(title, color = Dark, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(4.dp))
        Text(message, color = Muted, fontSize = 14.sp, lineHeight = 20.sp, textAlign = TextAlign.Center)
    }
}

/**
 * Colours private to this file. SoftGreen fills the status pill on each card.
 */
private val Green = Color(0xFF08A65B)
private val Dark = Color(0xFF09283B)
private val Muted = Color(0xFF667B8E)
private val Border = Color(0xFFE3EBE7)
private val SoftGreen = Color(0xFFE8F8EF)
private val Background = Color(0xFFFFFEFB)
