/*
 * Renders a refill tracker that lists medication supply rows, or an empty state with an add button
 * when there are none, and opens a bottom sheet for updating one medication's quantity. The screen
 * remembers the id of the row being edited, and a non-null id shows QuantitySheet. The sheet
 * filters and checks the typed text with SupplyQuantity.parse, then the screen passes the id, the
 * raw text and a completion callback to onUpdateQuantity. Only a true result clears the id and
 * closes the sheet, so a failed save leaves it open for another try.
 */
package com.caldatia.app.ui.supply

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldatia.app.domain.supply.RefillRow
import com.caldatia.app.domain.supply.SupplyQuantity
import com.caldatia.app.domain.supply.SupplyUnits
import com.caldatia.app.ui.navigation.NisaBackButton

/**
 * Shared palette for both composables; Delete colours both the low-supply warning and the sheet's
 * validation error.
 */
private val Green = Color(0xFF08A65B)
private val Dark = Color(0xFF09283B)
private val Muted = Color(0xFF667B8E)
private val Border = Color(0xFFE3EBE7)
private val Background = Color(0xFFFFFEFB)
private val Delete = Color(0xFF9F2D2D)

@Composable
fun RefillTrackerScreen(
    rows: List<RefillRow>,
    onBack: () -> Unit,
    onOpenMedication: (String) -> Unit,
    onUpdateQuantity: (String, String, (Boolean) -> Unit) -> Unit,
    onAddMedication: () -> Unit
) {
    // Null means no sheet is shown; otherwise it holds the medicationId of the row being edited.
    // Held with remember, so it survives recomposition but not recreation of the composition.
    val editingId = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().background(Background).statusBarsPadding().navigationBarsPadding()) {
        NisaBackButton(onBack, Modifier.padding(start = 8.dp))
        // Both branches use weight(1f) so the content fills the space left under the back button.
        if (rows.isEmpty()) {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
                Text("Refill Tracker", color = Dark, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text("Track your medication supply and know when you're running low.", color = Muted, fontSize = 16.sp, lineHeight = 22.sp)
                Spacer(Modifier.height(20.dp))
                Button(onAddMedication, colors = ButtonDefaults.buttonColors(containerColor = Green, contentColor = Color.White), shape = RoundedCornerShape(13.dp), modifier = Modifier.fillMaxWidth().height(52.dp), content = addMedicationLabel)
            }
        } else {
            LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp)) {
                item(content = refillTrackerHeader)
                // Keys must be unique, so two rows with the same medicationId would make the
                // LazyColumn throw.
                items(rows, key = { it.medicationId }) { row ->
                    Column(Modifier.fillMaxWidth().border(1.dp, Border, RoundedCornerShape(16.dp)).background(Color.White, RoundedCornerShape(16.dp)).clickable { onOpenMedication(row.medicationId) }.padding(14.dp)) {
                        Text(row.name, color = Dark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        // The same displayedScaled value feeds both the number and the unit label,
                        // so the two always describe one quantity.
                        Text("${SupplyQuantity.format(row.displayedScaled)} ${SupplyUnits.label(row.unit, row.displayedScaled)} remaining", color = Dark, fontSize = 15.sp)
                        // The low flag comes ready-made on the row; no threshold is computed here.
                        if (row.low) { Spacer(Modifier.height(4.dp)); Text("Low supply", color = Delete, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
                        TextButton({ editingId.value = row.medicationId }, content = updateQuantityLabel)
                    }
                    Spacer(Modifier.height(10.dp))
                }
            }
        }
    }
    // The sheet is declared after the Column so it is added only while an id is set. Cancel or
    // dismissal clears the id unconditionally, while a save waits for the callback's result and
    // clears it only on true.
    editingId.value?.let { id -> QuantitySheet({ editingId.value = null }) { text -> onUpdateQuantity(id, text) { saved -> if (saved) editingId.value = null } } }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuantitySheet(onCancel: () -> Unit, onSave: (String) -> Unit) {
    // Skipping the partial state opens the sheet straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Both states live only while the sheet is in composition, so each reopening starts with empty
    // text and no error.
    val current = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    ModalBottomSheet(onDismissRequest = onCancel, sheetState = sheetState, containerColor = Color.White) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 20.dp, vertical = 16.dp)) {
            Text("Update quantity", color = Dark, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            // Keeps only digits and dots, capped at 12 characters; typing "1a2.5" stores "12.5".
            // Several dots can still get through, so parse must reject them. Any edit clears a
            // shown error.
            OutlinedTextField(current.value, { current.value = it.filter { c -> c.isDigit() || c == '.' }.take(12); error.value = null }, modifier = Modifier.fillMaxWidth(), singleLine = true, shape = RoundedCornerShape(13.dp))
            error.value?.let { Text(it, color = Delete, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp)) }
            Spacer(Modifier.height(16.dp))
            // A null from parse blocks the save and shows the message. Otherwise onSave gets the
            // filtered text rather than the parsed value, so parsing happens again downstream.
            Button({ if (SupplyQuantity.parse(current.value) == null) error.value = "Enter the current supply as a number that is zero or more." else onSave(current.value) }, colors = ButtonDefaults.buttonColors(containerColor = Green, contentColor = Color.White), shape = RoundedCornerShape(13.dp), modifier = Modifier.fillMaxWidth().height(52.dp), content = saveLabel)
            TextButton(onCancel, Modifier.fillMaxWidth(), content = cancelLabel)
        }
    }
}

/**
 * Slot contents are kept as top-level values so the Button and TextButton calls can pass them as
 * content.
 */
internal val addMedicationLabel: @Composable RowScope.() -> Unit = {
    Text("Add medication", fontWeight = FontWeight.Bold)
}

/**
 * Emitted as the first lazy item, so the title scrolls away together with the rows.
 */
internal val refillTrackerHeader: @Composable LazyItemScope.() -> Unit = {
    Text("Refill Tracker", color = Dark, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    Text(
        text = "Estimated supply for medications you are tracking.",
        color = Muted,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    )
    Spacer(Modifier.height(14.dp))
}

internal val updateQuantityLabel: @Composable RowScope.() -> Unit = {
    Text("Update quantity", color = Green, fontWeight = FontWeight.SemiBold)
}

internal val saveLabel: @Composable RowScope.() -> Unit = {
    Text("Save", fontWeight = FontWeight.Bold)
}

internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = Dark)
}
