/*
 * Shows one medication from MedicationDetailViewModel state and offers editing, deletion and a
 * supply-quantity update. Two bottom sheets open from local flags. The delete sheet calls
 * viewModel.delete, and the screen leaves through onDeleted once the state reports deleted. A
 * loaded state that is missing but not deleted leaves through onUnavailable. A remembered left
 * flag allows only one of these exits per composition. The quantity sheet checks its text with
 * SupplyQuantity.parse before calling updateQuantity, and closes only when the view model reports
 * that the save worked.
 */
package com.caldatia.app.ui.medication

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.caldatia.app.domain.supply.SupplyQuantity
import com.caldatia.app.ui.navigation.NisaBackButton

/**
 * Content for a TextButton, hence the RowScope receiver. The text is green to match the supply
 * section.
 */
private val updateQuantityLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Update quantity",
        color = Green,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

private val editButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Edit",
        fontWeight = FontWeight.Bold,
    )
}

private val deleteMedicationLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Delete medication",
        color = Delete,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

private val saveButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Save",
        fontWeight = FontWeight.Bold,
    )
}

private val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Cancel",
        color = Dark,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * The same cancel label as above, with an explicit 16sp size, used in the delete sheet.
 */
private val cancelButtonLabelLarge: @Composable RowScope.() -> Unit = {
    Text(
        "Cancel",
        color = Dark,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Colours private to this file, with the same names and values as the add-medication screen.
 */
private val Green = Color(0xFF08A65B)
private val Dark = Color(0xFF09283B)
private val Muted = Color(0xFF667B8E)
private val Background = Color(0xFFFFFEFB)
private val Border = Color(0xFFE3EBE7)
private val Delete = Color(0xFF9F2D2D)

@Composable
fun MedicationDetailScreen(
    viewModel: MedicationDetailViewModel,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onDeleted: () -> Unit,
    onUnavailable: () -> Unit = onBack,
) {
    // The state is collected only while the lifecycle is at least STARTED.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    var showDeleteSheet by remember { mutableStateOf(false) }
    var showUpdateSheet by remember { mutableStateOf(false) }
    // Set by whichever exit fires first, so onDeleted and onUnavailable never both run. It is
    // remembered, so it is lost if the screen leaves composition.
    var left by remember { mutableStateOf(false) }

    // Keyed on deleted, so this runs when deletion completes.
    LaunchedEffect(uiState.deleted) {
        if (uiState.deleted && !left) {
            left = true
            onDeleted()
        }
    }
    // A medication that is both deleted and missing goes to onDeleted, because this exit requires
    // deleted to be false. The check also waits until loading has finished.
    LaunchedEffect(uiState.loading, uiState.missing, uiState.deleted) {
        if (!uiState.loading && uiState.missing && !uiState.deleted && !left) {
            left = true
            onUnavailable()
        }
    }

    Column(
        Modifier.fillMaxSize().background(Background).statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 4.dp),
    ) {
        NisaBackButton(onBack, Modifier.align(Alignment.Start))
        Spacer(Modifier.height(8.dp))
        Text("Medication details", color = Dark, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        // There are three cases: loading, loaded and present, or loaded and missing.
        if (uiState.loading) {
            Text("Loading medication", color = Muted, fontSize = 16.sp)
        } else if (!uiState.missing) {
            DetailLine("Name", uiState.name)
            uiState.dosage?.let { DetailLine("Dosage", it) }
            // Times are joined with line breaks, so each reminder time sits on its own line.
            DetailLine("Reminder times", uiState.times.joinToString("\n"))
            DetailLine("Repeat", uiState.repeat)
            DetailLine("Start date", uiState.start)
            DetailLine("End", uiState.end)
            // The supply block appears only when estimatedSupply is non-null. Per-dose and
            // low-alert lines are each optional inside it.
            uiState.estimatedSupply?.let { estimate ->
                Text("Supply", color = Dark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                DetailLine("Estimated supply", estimate)
                uiState.perDose?.let { DetailLine("Amount used per dose", it) }
                uiState.lowAlert?.let { DetailLine("Low-supply alert", it) }
                if (uiState.supplyLow) {
                    Text("Low supply", color = Delete, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                }
                TextButton({ showUpdateSheet = true }, Modifier.fillMaxWidth().height(48.dp), content = updateQuantityLabel)
                Spacer(Modifier.height(8.dp))
            }
            Spacer(Modifier.height(12.dp))
            // Edit and delete are disabled while a delete is running.
            Button(
                onEdit,
                Modifier.fillMaxWidth().height(52.dp),
                enabled = !uiState.deleting,
                colors = ButtonDefaults.buttonColors(containerColor = Green, contentColor = Color.White),
                shape = RoundedCornerShape(13.dp),
            ) { Text("Edit medication", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(8.dp))
            TextButton(
                { showDeleteSheet = true },
                Modifier.fillMaxWidth().height(48.dp),
                enabled = !uiState.deleting,
                content = deleteMedicationLabel,
            )
            // The same deleteError is also shown inside the delete sheet.
            uiState.deleteError?.let {
                Text(it, color = Delete, fontSize = 14.sp, lineHeight = 20.sp)
            }
        } else {
            Text("This medication is no longer available.", color = Dark, fontSize = 16.sp)
        }
    }

    // The sheet passes its raw text. It closes only when the callback reports saved as true, and
    // stays open with its input otherwise.
    if (showUpdateSheet) {
        UpdateQuantitySheet(
            onCancel = { showUpdateSheet = false },
            onSave = { value -> viewModel.updateQuantity(value) { saved -> if (saved) showUpdateSheet = false } },
        )
    }
    // The sheet stays open after a successful delete until the deleted effect above navigates
    // away.
    if (showDeleteSheet) {
        DeleteMedicationSheet(
            deleting = uiState.deleting,
            error = uiState.deleteError,
            onCancel = { if (!uiState.deleting) showDeleteSheet = false },
            onDelete = { viewModel.delete() },
        )
    }
}


@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun UpdateQuantitySheet(
    onCancel: () -> Unit,
    onSave: (String) -> Unit,
) {
    // skipPartiallyExpanded makes the sheet open fully instead of stopping at half height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // These values live only while the sheet is composed. Closing removes it, so reopening starts
    // with empty text and no error.
    var value by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    ModalBottomSheet(
        onDismissRequest = onCancel,
        sheetState = sheetState,
        containerColor = Color.White,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(top = 12.dp, bottom = 16.dp),
        ) {
            Text("Update quantity", color = Dark, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(
                "Enter the amount you have now. This updates the estimate from this point forward.",
                color = Muted,
                fontSize = 15.sp,
                lineHeight = 22.sp,
            )
            Spacer(Modifier.height(16.dp))
            // Uses the same digits-and-dot filter as the form's supply fields. Any edit clears the
            // current error.
            OutlinedTextField(
                value = value,
                onValueChange = {
                    value = it.filter { ch -> ch.isDigit() || ch == '.' }.take(12)
                    error = null
                },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = RoundedCornerShape(13.dp),
            )
            error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = Delete, fontSize = 14.sp)
            }
            Spacer(Modifier.height(16.dp))
            Button(
                {
                    // Only text that SupplyQuantity.parse accepts is passed on, and onSave
                    // receives the original string, not the parsed value.
                    if (SupplyQuantity.parse(value) == null) {
                        error = "Enter the current supply as a number that is zero or more."
                    } else {
                        onSave(value)
                    }
                },
                Modifier.fillMaxWidth().height(52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Green, contentColor = Color.White),
                shape = RoundedCornerShape(13.dp),
            ) { Text("Save quantity", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
            TextButton(onCancel, Modifier.fillMaxWidth().height(48.dp), content = cancelButtonLabel)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DeleteMedicationSheet(
    deleting: Boolean,
    error: String?,
    onCancel: () -> Unit,
    onDelete: () -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Swipe and outside-tap dismissal are ignored while a delete is running.
    ModalBottomSheet(
        onDismissRequest = { if (!deleting) onCancel() },
        sheetState = sheetState,
        containerColor = Color.White,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(top = 12.dp, bottom = 16.dp),
        ) {
            // A small centred bar, 12% of the sheet width and 4dp tall, drawn at the top of the
            // content.
            Spacer(Modifier.align(Alignment.CenterHorizontally).padding(bottom = 16.dp).height(4.dp).fillMaxWidth(0.12f).background(Border, RoundedCornerShape(4.dp)))
            Text("Delete medication?", color = Dark, fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp)
            Spacer(Modifier.height(8.dp))
            Text(
                "This will stop all future reminders. Your medication history will remain available.",
                color = Muted,
                fontSize = 15.sp,
                lineHeight = 22.sp,
            )
            error?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = Delete, fontSize = 14.sp, lineHeight = 20.sp)
            }
            Spacer(Modifier.height(20.dp))
            // The delete button is disabled while deleting and shows a spinner in place of its
            // label.
            Button(
                onDelete,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !deleting,
                colors = ButtonDefaults.buttonColors(containerColor = Delete, contentColor = Color.White),
                shape = RoundedCornerShape(13.dp),
            ) {
                if (deleting) {
                    CircularProgressIndicator(Modifier.height(22.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("Delete medication", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
            TextButton(onCancel, Modifier.fillMaxWidth().height(48.dp), enabled = !deleting, content = cancelButtonLabelLarge)
        }
    }
}

/**
 * A muted label above a larger value, followed by 14dp of space before the next line.
 */
@Composable
private fun DetailLine(label: String, value: String) {
    Text(label, color = Muted, fontSize = 13.sp)
    Spacer(Modifier.height(2.dp))
    Text(value, color = Dark, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp)
    Spacer(Modifier.height(14.dp))
}
