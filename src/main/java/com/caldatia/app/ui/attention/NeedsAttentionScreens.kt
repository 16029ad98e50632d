/*
 * Shows doses that need attention: a list screen that reports a tapped row's occurrenceId through
 * onOpenDose, and a detail screen that renders a DoseDetailUiState. On the detail screen, the
 * Taken, Snooze and Skip buttons write through DoseResponses and then call onResolved straight
 * away. Status correction goes through more steps: a button sets showCorrection, the sheet's
 * onSelect sets correctionPending and calls onCorrect, and the onDone callback clears the flag
 * and, on true, closes the sheet and shows a snackbar. Private helpers give the cards and buttons
 * a shared look, using the file-level colours.
 */
package com.caldatia.app.ui.attention

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldatia.app.domain.dashboard.AttentionItem
import com.caldatia.app.domain.history.DoseStatusCorrection
import com.caldatia.app.reminder.DoseResponses
import com.caldatia.app.ui.navigation.NisaBackButton
import kotlinx.coroutines.launch

/**
 * File-level palette used by every composable here; ResponseButton uses Green and white as its
 * default container and content colours.
 */
private val Green = Color(0xFF08A65B)
private val Dark = Color(0xFF09283B)
private val Muted = Color(0xFF667B8E)
private val Border = Color(0xFFE3EBE7)
private val Background = Color(0xFFFFFEFB)

/**
 * Holds no state: it renders the given items and hands back navigation to the caller; the header
 * is fixed and only the list below it scrolls.
 */
@Composable
fun NeedsAttentionListScreen(
    items: List<AttentionItem>,
    onBack: () -> Unit,
    onOpenDose: (String) -> Unit
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(Background)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp)) {
            BackMark(onBack)
            Text(
                "Needs Attention",
                color = Dark,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(6.dp))
            Text("Choose a scheduled time to review.", color = Muted, fontSize = 14.sp)
        }
        // weight(1f) gives the list the height left under the header, so rows scroll while the
        // title stays in place.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 20.dp)
        ) {
            // With no items only this placeholder is emitted, because the items call below adds
            // nothing for an empty list.
            if (items.isEmpty()) {
                item {
                    Text("Nothing is awaiting a response.", color = Dark, fontSize = 16.sp)
                }
            }
            // Keying by occurrenceId keeps each row's identity across reorders; ids must be unique
            // within items, since LazyColumn throws on duplicate keys.
            items(items, key = { it.occurrenceId }) { item ->
                AttentionListRow(item) { onOpenDose(item.occurrenceId) }
            }
        }
    }
}

/** One row of the attention list; tapping it opens the dose detail. */
@Composable
private fun AttentionListRow(
    item: AttentionItem,
    onClick: () -> Unit,
) {
    // Clip and border come before background so the white fill follows the rounded shape;
    // clickable comes before the inner padding, so the whole card, padding included, takes taps.
    Text(
        text = "Scheduled at ${item.scheduledLabel}",
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, Border, RoundedCornerShape(14.dp))
            .background(Color.White)
            .clickable {
                // The caller passes the occurrence id, not the index, to name the dose.
                onClick()
            }
            .padding(14.dp),
        color = Dark,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Response buttons fire and forget, while corrections wait on onCorrect's callback. The default
 * onCorrect reports false at once, so without a real handler a selection only clears the pending
 * flag and leaves the sheet open.
 */
@Composable
fun DoseDetailScreen(
    state: DoseDetailUiState,
    onBack: () -> Unit,
    onResolved: () -> Unit,
    // Hands off the chosen target status plus a completion callback [onDone] reporting
    // whether the write actually changed history (`true`) or not (`false`).
    onCorrect: (target: String, onDone: (Boolean) -> Unit) -> Unit = { _, done -> done(false) }
) {
    // Captured during composition because the DoseResponses calls run inside click lambdas, where
    // a composition local cannot be read.
    val context = LocalContext.current
    // Scope bound to this composition; used to start the suspending showSnackbar from the plain
    // onDone callback.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Held true until [onDone] reports back; every choice button is ignored while this is true.
    var correctionPending by remember { mutableStateOf(false) }
    // Whether the correction picker sheet is currently open.
    var showCorrection by remember { mutableStateOf(false) }

    // Close the correction sheet once the dose is gone or has nothing left to correct to.
    LaunchedEffect(state.missing, state.correctionTargets) {
        // Keyed on both fields, so it runs again when either changes; for example, a reload that
        // empties correctionTargets closes the sheet whatever onDone reported.
        if (state.missing || state.correctionTargets.isEmpty()) showCorrection = false
    }

    // verticalScroll sits on the outer column, so the back button and title scroll together with
    // the details.
    Column(
        Modifier
            .fillMaxSize()
            .background(Background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp)
    ) {
        BackMark(onBack)
        Text(
            "Reminder",
            color = Dark,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(16.dp))
        // missing takes priority: no detail rows, response buttons, correction button or snackbar
        // host are composed.
        if (state.missing) {
            // Empty state for an occurrence that no longer exists.
            Text("This dose is no longer available.", color = Dark, fontSize = 16.sp)
        } else {
            // Optional rows are hidden when null or blank, while Medication, Scheduled and Status
            // always appear.
            if (!state.subjectName.isNullOrBlank()) DetailRow("For", state.subjectName)
            DetailRow("Medication", state.name)
            if (!state.dosage.isNullOrBlank()) DetailRow("Dosage", state.dosage)
            DetailRow("Scheduled", state.scheduledLabel)
            DetailRow("Status", state.statusLabel)
            // canSnooze is only checked inside this block, so Snooze never shows unless canRespond
            // is also true.
            if (state.canRespond) {
                Spacer(Modifier.height(8.dp))
                // Each response passes the context and occurrenceId to DoseResponses and then
                // calls onResolved right away; no result is checked here.
                ResponseButton(
                    "Taken",
                    onClick = {
                        DoseResponses.taken(context, state.occurrenceId)
                        onResolved()
                    }
                )
                if (state.canSnooze) {
                    Spacer(Modifier.height(8.dp))
                    ResponseButton(
                        "Snooze 10 min",
                        onClick = {
                            DoseResponses.snoozeTenMinutes(context, state.occurrenceId)
                            onResolved()
                        }
                    )
                }
                Spacer(Modifier.height(8.dp))
                ResponseButton(
                    "Skip",
                    container = Color(0xFFF4F7F6),
                    content = Dark,
                    onClick = {
                        DoseResponses.skipped(context, state.occurrenceId)
                        onResolved()
                    }
                )
            }
            // Opens the correction picker; the change itself is applied from the sheet.
            if (state.correctionTargets.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                ResponseButton(
                    "Correct status",
                    container = Color(0xFFF4F7F6),
                    content = Dark,
                    onClick = { showCorrection = true }
                )
            }
            // The host sits inside the scrolling column after the buttons, so the confirmation
            // appears below the last button rather than pinned to the screen's bottom edge.
            SnackbarHost(hostState = snackbarHostState)
        }
    }
    // Drawn outside the Column because ModalBottomSheet shows in its own layer; repeating the
    // isNotEmpty check hides the sheet in the same frame the targets empty, before the effect
    // above runs.
    if (showCorrection && state.correctionTargets.isNotEmpty()) {
        CorrectionSheet(
            currentStatus = state.statusLabel,
            targets = state.correctionTargets,
            // Busy for the whole correction window: it ends only when onDone reports back.
            enabled = !correctionPending,
            onCancel = { if (!correctionPending) showCorrection = false },
            onSelect = { target ->
                // Re-entrancy guard while a correction is pending.
                if (!correctionPending) {
                    // Set before onCorrect is called, so a second tap is dropped even if the
                    // handler answers later; two quick taps on different targets send only the
                    // first.
                    correctionPending = true
                    // Pending is cleared on either result so the buttons work again; on false the
                    // sheet stays open, letting the user retry or cancel.
                    onCorrect(target) { changed ->
                        correctionPending = false
                        if (changed) {
                            // Close only on a real write, then confirm it with the snackbar.
                            showCorrection = false
                            // Launched in the scope because showSnackbar suspends while the
                            // message is on screen.
                            scope.launch { snackbarHostState.showSnackbar("Status updated") }
                        }
                    }
                }
            }
        )
    }
}

/**
 * Bottom sheet listing the correction targets as action buttons, each labelled through
 * [DoseStatusCorrection.actionLabel], followed by a Cancel button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CorrectionSheet(
    currentStatus: String,
    targets: List<String>,
    enabled: Boolean,
    onCancel: () -> Unit,
    onSelect: (String) -> Unit
) {
    // Swiping the sheet away or tapping outside it goes through onCancel, so the caller's pending
    // check covers dismissal too; skipPartiallyExpanded makes the sheet open at full height.
    ModalBottomSheet(
        onDismissRequest = onCancel,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.White
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(top = 12.dp, bottom = 16.dp)
        ) {
            Text(
                "Correct dose status",
                color = Dark,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            // The status the correction starts from.
            Text("Current status", color = Muted, fontSize = 13.sp)
            // currentStatus is the label passed in as shown text, not a key; the targets below are
            // raw status strings.
            Text(currentStatus, color = Dark, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(16.dp))
            // One button per allowed target; taps are ignored while [enabled] is false.
            targets.forEach { target ->
                ResponseButton(
                    DoseStatusCorrection.actionLabel(target),
                    container = Green,
                    content = Color.White,
                    onClick = { if (enabled) onSelect(target) }
                )
                // A fixed 8dp gap follows every target button, including the last, before Cancel.
                Spacer(Modifier.height(8.dp))
            }
            // Cancel uses the Button's own enabled flag, so it looks greyed out while pending; the
            // target buttons keep their colours and only drop taps.
            TextButton(
                onClick = onCancel,
                enabled = enabled,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
            ) {
                Text("Cancel", color = Dark, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Shared back control for both screens, so they use the same back control.
 */
@Composable
private fun BackMark(onBack: () -> Unit) {
    NisaBackButton(onBack)
}

/**
 * Label-over-value card that uses the same modifier order as the list rows, so the fill stays
 * inside the rounded border.
 */
@Composable
private fun DetailRow(label: String, value: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, Border, RoundedCornerShape(14.dp))
            .background(Color.White)
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(label, color = Muted, fontSize = 12.sp)
        Spacer(Modifier.height(3.dp))
        Text(value, color = Dark, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Full-width button with a fixed 48dp height; Skip and Correct status override the container and
 * content colours, while the other buttons keep the defaults.
 */
@Composable
private fun ResponseButton(
    label: String,
    container: Color = Green,
    content: Color = Color.White,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        shape = RoundedCornerShape(13.dp),
        colors = ButtonDefaults.buttonColors(containerColor = container, contentColor = content)
    ) {
        Text(label, fontWeight = FontWeight.Bold)
    }
}
