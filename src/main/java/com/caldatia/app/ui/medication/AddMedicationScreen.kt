/*
 * Renders a scrollable medication form in which every input reads from the draft in the editor's
 * uiState and writes back only through editor.updateDraft, either by copying the draft or by
 * handing it to an AddMedicationDrafts helper. The repeat and end choices decide which extra
 * inputs appear under them, and the supply switch shows or hides the supply fields. Date and time
 * pickers are platform dialogs whose callbacks update the draft after the user confirms. Saving
 * goes through editor.save once the name is non-blank. When the state then reports a successful
 * save or a leave request, a LaunchedEffect calls onClose; on success, consumeSaveSuccess is
 * called first.
 */
package com.caldatia.app.ui.medication

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.caldatia.app.R
import com.caldatia.app.domain.medication.AddMedicationDrafts
import com.caldatia.app.domain.medication.EndOption
import com.caldatia.app.domain.medication.ReminderTime
import com.caldatia.app.domain.medication.RepeatOption
import com.caldatia.app.domain.supply.SupplyUnit
import com.caldatia.app.domain.supply.SupplyUnits
import com.caldatia.app.ui.navigation.LocalSimpleMode
import com.caldatia.app.ui.navigation.NisaBackButton
import com.caldatia.app.ui.theme.Primary
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/**
 * Placeholder content for the name field. The string resource is read when it composes, so the
 * text follows the current configuration.
 */
private val addMedicationNamePlaceholder: @Composable () -> Unit = {
    Text(stringResource(R.string.add_medication_name_placeholder))
}

private val addMedicationDosagePlaceholder: @Composable () -> Unit = {
    Text(stringResource(R.string.add_medication_dosage_placeholder))
}

/**
 * TextButton content lambdas take a RowScope receiver, so these labels are declared with that type
 * and passed straight as content.
 */
private val addMedicationAddTime: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.add_medication_add_time),
        color = Primary,
        fontWeight = FontWeight.SemiBold,
    )
}

private val addMedicationAddDate: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.add_medication_add_date),
        color = Primary,
        fontWeight = FontWeight.SemiBold,
    )
}

private val addMedicationEditTime: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.add_medication_edit_time),
        color = Primary,
    )
}

private val addMedicationRemove: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.add_medication_remove),
        color = Primary,
    )
}

/**
 * Colours private to this file. The detail and list screens declare their own vals with the same
 * names.
 */
private val Green = Color(0xFF08A65B)
private val Dark = Color(0xFF09283B)
private val Muted = Color(0xFF667B8E)
private val Border = Color(0xFFE3EBE7)
private val Background = Color(0xFFFFFEFB)
private val Delete = Color(0xFF9F2D2D)

/**
 * The medication form, for adding and for editing: the [editor] holds the draft and saves it.
 * Every change goes through AddMedicationDrafts, so the rules and notices are the same for both.
 * [onClose] runs once a save succeeds or the form asks to be left; [onBack] is the back action.
 */
@Composable
fun AddMedicationScreen(
    onBack: () -> Unit,
    onClose: () -> Unit,
    editor: MedicationFormEditor,
    title: String = stringResource(R.string.add_medication_title),
    subtitle: String = stringResource(R.string.add_medication_subtitle),
    primaryActionLabel: String = stringResource(R.string.add_medication_save),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED. The draft
    // is re-read from the latest state on every recomposition.
    val state by editor.uiState.collectAsStateWithLifecycle()
    val draft = state.draft
    val context = LocalContext.current
    val simpleMode = LocalSimpleMode.current
    // The default locale is read on each composition and formats the reminder times, weekday chips
    // and date labels.
    val locale = Locale.getDefault()
    // The name field detects its error by comparing errorMessage with this exact text, so only a
    // message with this wording marks the field.
    val nameError = stringResource(R.string.add_medication_name_error)
    // Edits wait until the editor is ready and stop while a save runs.
    val enabled = state.ready && !state.isSaving

    // Re-runs whenever saveSucceeded changes. The flag is consumed on the editor before onClose
    // runs.
    LaunchedEffect(state.saveSucceeded) {
        if (state.saveSucceeded) {
            editor.consumeSaveSuccess()
            onClose()
        }
    }
    // A leave request closes the form directly and has no consume step.
    LaunchedEffect(state.requestLeave) {
        if (state.requestLeave) onClose()
    }
    // System back runs onBack, not onClose, so the caller decides where back goes.
    BackHandler(onBack = onBack)

    // Dates before today can't be picked; the drafts check them again.
    fun pickDate(initial: LocalDate, onDate: (LocalDate, LocalDate) -> Unit) {
        // The zone is fixed when the dialog opens. The callback computes today again when a date
        // is picked, so the drafts compare against the date at pick time, even if midnight passed
        // while the dialog was open.
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        // DatePickerDialog months are zero-based: March arrives as month 2 and becomes 3 for
        // LocalDate.of, and the initial month is shifted down by one on the way in.
        DatePickerDialog(
            context,
            { _, year, month, day -> onDate(LocalDate.of(year, month + 1, day), LocalDate.now(zone)) },
            initial.year,
            initial.monthValue - 1,
            initial.dayOfMonth,
        ).apply {
            // minDate is the first millisecond of today in the system zone, so earlier days are
            // greyed out. Today itself can still be picked.
            datePicker.minDate = today.atStartOfDay(zone).toInstant().toEpochMilli()
        }.show()
    }

    // The dialog uses 12- or 24-hour mode from the device setting and returns hour 0–23 with
    // minute, wrapped as ReminderTime.
    fun pickTime(initial: ReminderTime, onTime: (ReminderTime) -> Unit) {
        TimePickerDialog(
            context,
            { _, hour, minute -> onTime(ReminderTime(hour, minute)) },
            initial.hour,
            initial.minute,
            DateFormat.is24HourFormat(context),
        ).show()
    }

    // The status and navigation bar insets are applied before verticalScroll, so the scrolling
    // content stays clear of both bars.
    Column(
        Modifier
            .fillMaxSize()
            .background(Background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 4.dp),
    ) {
        NisaBackButton(onBack)
        Text(title, color = Dark, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        if (!simpleMode) {
            Spacer(Modifier.height(6.dp))
            Text(subtitle, color = Muted, fontSize = 14.sp, lineHeight = 20.sp)
        }
        // Shown only when addingFor is non-null.
        state.addingFor?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = Green, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }

        FieldLabel(stringResource(R.string.add_medication_name_label))
        // Typing in the name also clears fieldError, so an earlier field notice goes away on the
        // first edit.
        OutlinedTextField(
            value = draft.name,
            onValueChange = { value -> editor.updateDraft { it.copy(name = value, fieldError = null) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            placeholder = addMedicationNamePlaceholder,
            isError = state.errorMessage == nameError,
            singleLine = true,
            shape = RoundedCornerShape(13.dp),
        )
        // The message text is shown only when it is the name error. Other messages appear near the
        // save button.
        if (state.errorMessage == nameError) {
            Spacer(Modifier.height(4.dp))
            Text(nameError, color = Delete, fontSize = 14.sp)
        }

        FieldLabel(stringResource(R.string.add_medication_dosage_label))
        // Unlike the name, dosage edits leave fieldError as it is.
        OutlinedTextField(
            value = draft.dosage,
            onValueChange = { value -> editor.updateDraft { it.copy(dosage = value) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            placeholder = addMedicationDosagePlaceholder,
            singleLine = true,
            shape = RoundedCornerShape(13.dp),
        )

        FieldLabel(stringResource(R.string.add_medication_time_label))
        // With no times, a placeholder line stands in for the list.
        if (draft.times.isEmpty()) {
            Text(stringResource(R.string.add_medication_time_placeholder), color = Muted, fontSize = 15.sp)
        }
        // Rows are identified by list index, and both edit and remove pass that index to
        // AddMedicationDrafts.
        draft.times.forEachIndexed { index, time ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The pattern is always 12-hour with a marker, whatever the device setting. For
                // example, ReminderTime(14, 5) shows as "2:05 PM" in an English locale.
                Text(
                    LocalTime.of(time.hour, time.minute).format(DateTimeFormatter.ofPattern("h:mm a", locale)),
                    color = Dark,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // The picker opens at this row's current time, and the picked value replaces the
                // entry at the same index.
                TextButton(
                    onClick = { pickTime(time) { picked -> editor.updateDraft { AddMedicationDrafts.replaceTime(it, index, picked) } } },
                    enabled = enabled,
                    content = addMedicationEditTime,
                )
                TextButton(
                    onClick = { editor.updateDraft { AddMedicationDrafts.removeTime(it, index) } },
                    enabled = enabled,
                    content = addMedicationRemove,
                )
            }
        }
        // A new time starts the picker at 8:00. Nothing is added unless the dialog is confirmed.
        TextButton(
            onClick = { pickTime(ReminderTime(8, 0)) { picked -> editor.updateDraft { AddMedicationDrafts.addTime(it, picked) } } },
            enabled = enabled,
            content = addMedicationAddTime,
        )

        FieldLabel(stringResource(R.string.add_medication_repeat_label))
        ChipRow {
            // Each chip is selected when draft.repeat equals its option. Choosing one copies the
            // draft with the new repeat and clears fieldError, but leaves the other repeat inputs
            // in the draft.
            listOf(
                RepeatOption.EVERY_DAY to R.string.add_medication_repeat_every_day,
                RepeatOption.SPECIFIC_DAYS to R.string.add_medication_repeat_specific,
                RepeatOption.EVERY_X_DAYS to R.string.add_medication_repeat_every_x,
                RepeatOption.SELECTED_DATES to R.string.add_medication_repeat_dates,
            ).forEach { (option, label) ->
                FormChip(stringResource(label), draft.repeat == option, enabled) {
                    editor.updateDraft { it.copy(repeat = option, fieldError = null) }
                }
            }
        }
        // Only the chosen repeat mode's extra inputs are shown. EVERY_DAY has none.
        when (draft.repeat) {
            RepeatOption.EVERY_DAY -> Unit
            RepeatOption.SPECIFIC_DAYS -> {
                FieldLabel(stringResource(R.string.add_medication_weekdays_label))
                ChipRow {
                    // Bit 1 is Monday through bit 64 Sunday.
                    DayOfWeek.values().forEach { day ->
                        val bit = 1 shl (day.value - 1)
                        FormChip(day.getDisplayName(TextStyle.SHORT, locale), draft.weekdayMask and bit != 0, enabled) {
                            editor.updateDraft { AddMedicationDrafts.toggleWeekday(it, bit) }
                        }
                    }
                }
            }
            RepeatOption.EVERY_X_DAYS -> {
                Spacer(Modifier.height(10.dp))
                // The interval is kept as the raw digit string that DayCountRow passes on.
                DayCountRow(
                    before = stringResource(R.string.add_medication_every),
                    value = draft.intervalDays,
                    enabled = enabled,
                ) { raw -> editor.updateDraft { it.copy(intervalDays = raw, fieldError = null) } }
            }
            RepeatOption.SELECTED_DATES -> {
                Spacer(Modifier.height(6.dp))
                // Selected dates are listed in draft order, each with its own remove button.
                draft.selectedDates.forEach { date ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(date.longLabel(locale), color = Dark, fontSize = 16.sp, modifier = Modifier.weight(1f))
                        TextButton(
                            onClick = { editor.updateDraft { AddMedicationDrafts.removeSelectedDate(it, date) } },
                            enabled = enabled,
                            content = addMedicationRemove,
                        )
                    }
                }
                // The picker starts at the last selected date, or at the start date when none are
                // selected yet.
                TextButton(
                    onClick = {
                        pickDate(draft.selectedDates.lastOrNull() ?: draft.startDate) { picked, today ->
                            editor.updateDraft { AddMedicationDrafts.addSelectedDate(it, picked, today) }
                        }
                    },
                    enabled = enabled,
                    content = addMedicationAddDate,
                )
            }
        }

        FieldLabel(stringResource(R.string.add_medication_starts))
        // Tapping the box opens the picker at the current start date, and
        // AddMedicationDrafts.setStart applies the result.
        DateBox(draft.startDate.longLabel(locale), enabled) {
            pickDate(draft.startDate) { picked, today -> editor.updateDraft { AddMedicationDrafts.setStart(it, picked, today) } }
        }

        FieldLabel(stringResource(R.string.add_medication_ends))
        ChipRow {
            // Unlike repeat, an end choice goes through AddMedicationDrafts.setEnd rather than a
            // plain copy.
            listOf(
                EndOption.NO_END to R.string.add_medication_no_end,
                EndOption.AFTER_DAYS to R.string.add_medication_after_option,
                EndOption.ON_DATE to R.string.add_medication_end_date,
            ).forEach { (option, label) ->
                FormChip(stringResource(label), draft.end == option, enabled) {
                    editor.updateDraft { AddMedicationDrafts.setEnd(it, option) }
                }
            }
        }
        when (draft.end) {
            EndOption.NO_END -> Unit
            EndOption.AFTER_DAYS -> {
                Spacer(Modifier.height(10.dp))
                DayCountRow(
                    before = stringResource(R.string.add_medication_after),
                    value = draft.afterDays,
                    enabled = enabled,
                ) { raw -> editor.updateDraft { AddMedicationDrafts.setAfterDays(it, raw) } }
            }
            EndOption.ON_DATE -> {
                Spacer(Modifier.height(10.dp))
                // Until an end date exists, the box shows a prompt and the picker opens at the
                // start date.
                DateBox(draft.endDate?.longLabel(locale) ?: stringResource(R.string.add_medication_choose_date), enabled) {
                    pickDate(draft.endDate ?: draft.startDate) { picked, today ->
                        editor.updateDraft { AddMedicationDrafts.setEndDate(it, picked, today) }
                    }
                }
            }
        }

        Spacer(Modifier.height(18.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Track supply", color = Dark, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                if (!simpleMode) {
                    Text("Know when you're running low", color = Muted, fontSize = 13.sp)
                }
            }
            // Turning the switch off changes only trackSupply, so the supply values stay in the
            // draft and reappear when it is turned back on.
            Switch(
                checked = draft.trackSupply,
                onCheckedChange = { on -> editor.updateDraft { it.copy(trackSupply = on, fieldError = null) } },
                enabled = enabled,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = Green,
                    uncheckedThumbColor = Color.White,
                    uncheckedTrackColor = Color(0xFFD7DEE2),
                    uncheckedBorderColor = Color.Transparent,
                ),
            )
        }
        // Supply inputs appear only while tracking is on.
        if (draft.trackSupply) {
            FieldLabel("Current supply")
            NumberField(draft.supplyQuantity, enabled) { raw -> editor.updateDraft { it.copy(supplyQuantity = raw, fieldError = null) } }
            FieldLabel("Unit")
            ChipRow {
                // Chip order follows the declaration order of SupplyUnit.entries.
                SupplyUnit.entries.forEach { unit ->
                    FormChip(SupplyUnits.chip(unit), draft.supplyUnit == unit, enabled) {
                        editor.updateDraft { it.copy(supplyUnit = unit) }
                    }
                }
            }
            FieldLabel("Amount used per dose")
            NumberField(draft.amountPerDose, enabled) { raw -> editor.updateDraft { it.copy(amountPerDose = raw, fieldError = null) } }
            FieldLabel("Low-supply alert")
            NumberField(draft.lowSupplyAlert, enabled) { raw -> editor.updateDraft { it.copy(lowSupplyAlert = raw, fieldError = null) } }
        }

        // The name error shows under the name field; any other message shows here.
        state.errorMessage?.takeIf { it != nameError }?.let {
            // Only messages other than the name error reach this block.
            Spacer(Modifier.height(12.dp))
            Text(it, color = Delete, fontSize = 14.sp, lineHeight = 20.sp)
        }
        Spacer(Modifier.height(20.dp))
        Button(
            onClick = {
                // An empty name is refused here, before the editor validates the rest.
                if (draft.name.isBlank()) editor.showFormError(nameError) else editor.save()
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(if (simpleMode) 60.dp else 52.dp),
            enabled = enabled,
            shape = RoundedCornerShape(13.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Green, contentColor = Color.White),
        ) {
            // While saving, the button shows a spinner and is also disabled through enabled.
            if (state.isSaving) {
                CircularProgressIndicator(Modifier.height(22.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Text(primaryActionLabel, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
        // This button calls the same onBack as the system back handler.
        TextButton(onBack, Modifier.fillMaxWidth().height(48.dp)) {
            Text(stringResource(R.string.add_medication_back), color = Dark)
        }
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Formats as short weekday, short month, unpadded day and four-digit year, in the given locale.
 */
private fun LocalDate.longLabel(locale: Locale): String =
    format(DateTimeFormatter.ofPattern("EEE, MMM d, yyyy", locale))

/**
 * Adds 16dp of space above each label and 6dp below, which spaces the sections of the form.
 */
@Composable
private fun FieldLabel(text: String) {
    Spacer(Modifier.height(16.dp))
    Text(text, color = Dark, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(6.dp))
}

@Composable
private fun ChipRow(content: @Composable RowScope.() -> Unit) {
    // Chips that do not fit the width scroll sideways instead of wrapping.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

@Composable
private fun FormChip(label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the fill and the ripple follow the
    // rounded shape. A selected chip is filled green with white text.
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) Green else Color.White)
            .border(1.dp, if (selected) Green else Border, RoundedCornerShape(20.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (selected) Color.White else Dark,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun DateBox(text: String, enabled: Boolean, onClick: () -> Unit) {
    // A full-width tappable box that shows a date label and opens a picker through onClick.
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(13.dp))
            .border(1.dp, Border, RoundedCornerShape(13.dp))
            .background(Color.White)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(14.dp),
        color = Dark,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

// "Every [2] days" / "After [7] days": only digits are kept.
@Composable
private fun DayCountRow(before: String, value: String, enabled: Boolean, onValue: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(before, color = Dark, fontSize = 16.sp)
        Spacer(Modifier.width(10.dp))
        OutlinedTextField(
            value = value,
            onValueChange = { onValue(it.filter(Char::isDigit).take(4)) },
            modifier = Modifier.width(90.dp),
            enabled = enabled,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            shape = RoundedCornerShape(13.dp),
        )
        Spacer(Modifier.width(10.dp))
        Text(stringResource(R.string.add_medication_days_word), color = Dark, fontSize = 16.sp)
    }
}

// Supply amounts keep digits and '.', as the quantity sheets do.
@Composable
private fun NumberField(value: String, enabled: Boolean, onValue: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = { onValue(it.filter { ch -> ch.isDigit() || ch == '.' }.take(12)) },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        shape = RoundedCornerShape(13.dp),
    )
}
