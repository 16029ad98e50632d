/*
 * Drives the adherence report screen purely from AdherenceReportUiState and forwards every
 * selection, generation, save, share and back action to the caller's callbacks. Whether the setup
 * form or the PDF preview is shown depends only on state.previewFile pointing at a file that still
 * exists on disk. Saving goes through the system create-document picker, and ReportExport
 * classifies the picked Uri before onSave sees it. Notices and save failures share one snackbar
 * host drawn over both stages. The preview renders pages off the main thread and hands each page
 * bitmap to BitmapRecycler once it is replaced or leaves composition.
 */
package com.caldatia.app.ui.report

import android.app.DatePickerDialog
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldatia.app.domain.report.ReportBack
import com.caldatia.app.domain.report.ReportExport
import com.caldatia.app.domain.report.SaveClassification
import com.caldatia.app.ui.navigation.NisaBackButton
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Palette shared by every composable below, so both stages and all chips, cards and buttons stay
 * visually consistent.
 */
private val Green = Color(0xFF08A65B)
private val Dark = Color(0xFF09283B)
private val Muted = Color(0xFF667B8E)
private val Border = Color(0xFFE3EBE7)
private val Background = Color(0xFFFFFEFB)

// Adherence Report. Two stages of one screen:
//
//   1. Setup — scope (All medications | One medication) + period (This Week |
//      This Month | Custom) → "Generate Report".
//   2. Preview — the generated PDF shown page by page, with "Save PDF"
//      (create-document picker) and "Share".
//
// Back from preview returns to setup; back from setup leaves.
@Composable
fun AdherenceReportScreen(
    state: AdherenceReportUiState,
    onBack: () -> Unit,
    onSelectAll: () -> Unit,
    onSelectMedication: (medicationId: String) -> Unit,
    onSelectPeriod: (ReportPeriodChoice) -> Unit,
    onCustomFrom: (LocalDate) -> Unit,
    onCustomTo: (LocalDate) -> Unit,
    onGenerate: () -> Unit,
    onClosePreview: () -> Unit,
    onSave: (Uri) -> Unit,
    onShare: () -> Unit,
    onNoticeShown: () -> Unit
) {
    // Checking existence on each recomposition means a preview file deleted from disk drops the
    // screen back to setup instead of trying to render a missing PDF.
    val previewFile = state.previewFile?.takeIf { it.exists() }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // The launcher must be registered unconditionally during composition; it is launched later
    // from the preview's Save button with a suggested file name.
    val createPdf = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { uri: Uri? ->
        when (ReportExport.classifySave(uri?.toString())) {
            // A cancelled picker returns a null Uri; the classification decides that nothing is
            // shown in that case.
            SaveClassification.CANCELLED -> Unit
            // Rejected results report through the snackbar, which needs a coroutine because
            // showing a snackbar suspends.
            SaveClassification.REJECTED ->
                scope.launch { showSaveFailedSnackbar(snackbarHostState) }
            // The null check is repeated so the Uri is smart-cast to non-null for onSave, even
            // though WRITE is expected only for a real Uri.
            SaveClassification.WRITE -> if (uri != null) onSave(uri)
        }
    }

    // Back on the preview stage returns to setup; setup back leaves.
    BackHandler(enabled = previewFile != null) { onClosePreview() }
    // Keyed on the flag, so onBack runs once each time requestLeave flips to true; a value that
    // stays true does not re-trigger on ordinary recompositions.
    LaunchedEffect(state.requestLeave) {
        if (state.requestLeave) {
            onBack()
        }
    }

    // Notices surface at the bottom of whichever stage is on screen; the
    // caller's slot is cleared once the snackbar is done.
    val notice = state.notice
    // showSnackbar suspends until the snackbar is dismissed, so onNoticeShown runs only
    // afterwards; if the notice changes first, the effect is cancelled and restarted, and
    // onNoticeShown is not called for the replaced notice.
    LaunchedEffect(notice) {
        val message = notice ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        onNoticeShown()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Background)
    ) {
        // Only one stage is composed at a time, so switching stages discards the other stage's
        // local state, such as the setup scroll position or the preview page index.
        if (previewFile != null) {
            PreviewBody(
                file = previewFile,
                onBack = {
                    if (ReportExport.back(previewVisible = true) == ReportBack.RETURN_TO_SETUP) {
                        onClosePreview()
                    } else {
                        onBack()
                    }
                },
                onSave = {
                    createPdf.launch("NISA-MED-Adherence-Report.pdf")
                },
                onShare = onShare
            )
        } else {
            // On setup, the top back button leaves only when ReportExport answers POP; any other
            // answer makes the tap do nothing.
            SetupBody(
                state = state,
                onBack = {
                    if (ReportExport.back(previewVisible = false) == ReportBack.POP) onBack()
                },
                onSelectAll = onSelectAll,
                onSelectMedication = onSelectMedication,
                onSelectPeriod = onSelectPeriod,
                onCustomFrom = onCustomFrom,
                onCustomTo = onCustomTo,
                onGenerate = onGenerate
            )
        }

        // Declared after the stage content so it draws on top of it, pinned to the bottom above
        // the navigation bar.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
        )
    }
}

/**
 * Setup form: scope chips, an optional medication picker, period chips with optional custom dates,
 * an error line, the Generate button and an empty-result message, all scrolling vertically.
 */
@Composable
private fun SetupBody(
    state: AdherenceReportUiState,
    onBack: () -> Unit,
    onSelectAll: () -> Unit,
    onSelectMedication: (String) -> Unit,
    onSelectPeriod: (ReportPeriodChoice) -> Unit,
    onCustomFrom: (LocalDate) -> Unit,
    onCustomTo: (LocalDate) -> Unit,
    onGenerate: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp)
    ) {
        BackMark(onBack)

        Text(
            "Adherence Report",
            color = Dark,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "Create a report for one medication or for all medications.",
            color = Muted,
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
        Spacer(Modifier.height(18.dp))

        // Scope: all vs one
        Text(
            "Report scope",
            color = Dark,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ChoiceChip("All medications", state.allMedications, onSelectAll)
            ChoiceChip("One medication", !state.allMedications) {
                // Switching to one medication needs a concrete id, so it picks the first active
                // medication, then the first past one; if both lists are empty, nothing is sent
                // and the scope stays on all medications.
                val firstId = state.active.firstOrNull()?.id
                    ?: state.past.firstOrNull()?.id
                firstId?.let(onSelectMedication)
            }
        }

        // Both groups are listed only in single-medication mode, and the card matching
        // selectedMedicationId is highlighted.
        if (!state.allMedications) {
            Spacer(Modifier.height(16.dp))
            MedicationGroup(
                title = "Active Medications",
                medications = state.active,
                selectedId = state.selectedMedicationId,
                onSelect = onSelectMedication
            )
            Spacer(Modifier.height(12.dp))
            MedicationGroup(
                title = "Past Medications",
                medications = state.past,
                selectedId = state.selectedMedicationId,
                onSelect = onSelectMedication
            )
        }

        Spacer(Modifier.height(18.dp))

        // Period
        Text(
            "Reporting period",
            color = Dark,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ChoiceChip("This Week", state.period == ReportPeriodChoice.WEEK) {
                onSelectPeriod(ReportPeriodChoice.WEEK)
            }
            ChoiceChip("This Month", state.period == ReportPeriodChoice.MONTH) {
                onSelectPeriod(ReportPeriodChoice.MONTH)
            }
            ChoiceChip("Custom", state.period == ReportPeriodChoice.CUSTOM) {
                onSelectPeriod(ReportPeriodChoice.CUSTOM)
            }
        }
        // The From and To fields appear only for CUSTOM; their values and any range problems come
        // back through state, for example as formError.
        if (state.period == ReportPeriodChoice.CUSTOM) {
            Spacer(Modifier.height(12.dp))
            DateField("From", state.customFrom, onCustomFrom)
            Spacer(Modifier.height(8.dp))
            DateField("To", state.customTo, onCustomTo)
        }

        state.formError?.let { error ->
            Spacer(Modifier.height(12.dp))
            Text(error, color = Dark, fontSize = 14.sp)
        }

        Spacer(Modifier.height(18.dp))
        // Disabled while state.generating is true, so repeated taps cannot start a second
        // generation while one is running.
        Button(
            onClick = onGenerate,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            enabled = !state.generating,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Green,
                contentColor = Color.White
            )
        ) {
            Text(
                if (state.generating) "Generating…" else "Generate Report",
                fontWeight = FontWeight.SemiBold
            )
        }

        // showEmpty is a separate flag from formError, so the empty-history message can appear
        // below the button without an error line.
        if (state.showEmpty) {
            Spacer(Modifier.height(18.dp))
            Text(
                "No dose history found",
                color = Dark,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "There are no medication records available for the selected period.",
                color = Muted,
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
        }
    }
}

/**
 * Preview stage: the page viewer takes all remaining height, with Save and Share buttons fixed
 * below it and no outer scroll.
 */
@Composable
private fun PreviewBody(
    file: File,
    onBack: () -> Unit,
    onSave: () -> Unit,
    onShare: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 12.dp)
    ) {
        BackMark(onBack)

        Text(
            "Report Preview",
            color = Dark,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(12.dp))

        // weight(1f) lets the page viewer take whatever height the title and buttons leave over.
        PdfPagePreview(file, Modifier.weight(1f))

        Spacer(Modifier.height(12.dp))
        Button(
            onClick = onSave,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Green,
                contentColor = Color.White
            )
        ) {
            Text("Save PDF", fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = onShare,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFF4F7F6),
                contentColor = Dark
            )
        ) {
            Text("Share", fontWeight = FontWeight.SemiBold)
        }
    }
}

// Shows the generated PDF one page at a time with Previous/Next paging.
@Composable
private fun PdfPagePreview(file: File, modifier: Modifier) {
    // Every remembered value is keyed on the file, so a newly generated report starts again at
    // page 0 with empty preview state.
    var pageIndex by remember(file) { mutableIntStateOf(0) }
    // Starts at 1 so the paging row stays hidden until the first render reports the real page
    // count.
    var pageCount by remember(file) { mutableIntStateOf(1) }
    val bitmap = remember(file) { mutableStateOf<Bitmap?>(null) }
    val unavailable = remember(file) { mutableStateOf(false) }

    // Re-runs whenever the file or page index changes; if the user pages again before rendering
    // finishes, the running render is cancelled and a new one starts.
    LaunchedEffect(file, pageIndex) {
        // Render the page off the main thread.
        val rendered = withContext(Dispatchers.IO) {
            renderPdfPage(file, pageIndex, 1080)
        }
        // A null result marks the report as unavailable but leaves the previous bitmap in place;
        // the unavailable message takes priority over it when drawing.
        if (rendered == null) {
            unavailable.value = true
        } else {
            // The rendered pair carries the document's page count first and the page bitmap
            // second.
            pageCount = rendered.first
            bitmap.value = rendered.second
            unavailable.value = false
        }
    }

    // Recycle each rendered page once it is replaced or the preview leaves composition.
    val currentBitmap = bitmap.value
    if (currentBitmap != null) {
        // Keyed on the bitmap instance, so each new page disposes the effect for the previous page
        // before it is dropped.
        DisposableEffect(currentBitmap) {
            BitmapRecycler(currentBitmap)
        }
    }

    Column(modifier = modifier) {
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White)
                .border(1.dp, Border, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            val page = bitmap.value
            when {
                unavailable.value -> Text(
                    "This report is no longer available.",
                    color = Dark,
                    fontSize = 15.sp
                )
                // A recycled bitmap cannot be drawn, so this branch also covers the moment between
                // recycling and the next render.
                page == null || page.isRecycled -> Unit
                else -> key(page) {
                    Image(
                        bitmap = page.asImageBitmap(),
                        contentDescription = "Report page ${pageIndex + 1}",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                }
            }
        }
        // Single-page reports show no paging row at all.
        if (pageCount > 1) {
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Bounds are derived from the current index; for example, with pageCount 3,
                // Previous is enabled on indices 1 and 2 and Next on indices 0 and 1.
                val canPrevious = pageIndex > 0
                Text(
                    "Previous",
                    modifier = Modifier.clickable(enabled = canPrevious) {
                        pageIndex -= 1
                    },
                    color = if (canPrevious) Green else Muted,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    "Page ${pageIndex + 1} of $pageCount",
                    color = Muted,
                    fontSize = 13.sp
                )
                val canNext = pageIndex < pageCount - 1
                Text(
                    "Next",
                    modifier = Modifier.clickable(enabled = canNext) {
                        pageIndex += 1
                    },
                    color = if (canNext) Green else Muted,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/**
 * A titled list of selectable medication cards; an empty list shows "None" instead of cards.
 */
@Composable
private fun MedicationGroup(
    title: String,
    medications: List<ReportMedicationChoice>,
    selectedId: String?,
    onSelect: (String) -> Unit
) {
    Text(title, color = Muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(6.dp))
    // Returning early skips the forEach, so an empty group renders only its title and "None".
    if (medications.isEmpty()) {
        Text("None", color = Muted, fontSize = 14.sp)
        return
    }
    medications.forEach { med ->
        val selected = med.id == selectedId
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp)
                .clip(RoundedCornerShape(14.dp))
                .border(
                    1.dp,
                    if (selected) Green else Border,
                    RoundedCornerShape(14.dp)
                )
                .background(Color.White)
                .clickable { onSelect(med.id) }
                .padding(14.dp)
        ) {
            Text(
                med.name,
                color = Dark,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The dosage line appears only when the medication has one.
            med.dosage?.let {
                Text(it, color = Muted, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Pill-shaped toggle label: filled green with white text when selected, outlined otherwise; the
 * caller decides what selecting means.
 */
@Composable
private fun ChoiceChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) Green else Color.White)
            .border(
                1.dp,
                if (selected) Green else Border,
                RoundedCornerShape(20.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (selected) Color.White else Dark,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * A tappable card showing a date or "Select" that opens the platform date picker and reports the
 * chosen LocalDate.
 */
@Composable
private fun DateField(label: String, date: LocalDate?, onDate: (LocalDate) -> Unit) {
    val context = LocalContext.current
    val zone = ZoneId.systemDefault()
    // Formats as abbreviated month, day and four-digit year in the device locale; a null date
    // shows the "Select" placeholder.
    val text = date?.format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.getDefault()))
        ?: "Select"
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, Border, RoundedCornerShape(14.dp))
            .background(Color.White)
            .clickable {
                // With no date chosen yet, the picker opens on today in the device's time zone.
                val initial = date ?: LocalDate.now(zone)
                DatePickerDialog(
                    context,
                    { _, year, month, day -> onDate(LocalDate.of(year, month + 1, day)) },
                    initial.year,
                    initial.monthValue - 1,
                    initial.dayOfMonth
                ).apply {
                    // The picker's latest selectable day is the current moment, so future dates
                    // cannot be picked.
                    datePicker.maxDate = System.currentTimeMillis()
                }.show()
            }
            .padding(14.dp)
    ) {
        Text(label, color = Muted, fontSize = 12.sp)
        Text(text, color = Dark, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

// Back button at the top of each stage.
@Composable
private fun BackMark(onBack: () -> Unit) {
    // Both stages go through this wrapper, so the back control they show is identical.
    NisaBackButton(onBack)
}
