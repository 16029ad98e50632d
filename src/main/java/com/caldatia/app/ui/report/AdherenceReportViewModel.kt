/*
 * Drives the medication adherence report screen: it binds to one signed-in account and one
 * subject, loads that subject's medications as choices, and builds a PDF report into the app cache
 * for preview, sharing or saving. The session flow binds the user first, then bindSubject binds a
 * subject, and only then does loadChoices fill the medication lists. All screen data lives in one
 * StateFlow, while boundUserId and boundSubjectId mark which account and subject the screen
 * belongs to. Every coroutine checks boundUserId again after each suspension, so results are
 * dropped if the account changed in the meantime. discard wipes the binding, the cached files and
 * the state, and asks the screen to leave.
 */
package com.caldatia.app.ui.report

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.report.AdherencePdfWriter
import com.caldatia.app.domain.family.SubjectLabels
import com.caldatia.app.domain.report.AdherenceReportBuilder
import com.caldatia.app.domain.report.ReportBuild
import com.caldatia.app.domain.report.ReportExport
import com.caldatia.app.domain.report.ReportFiles
import com.caldatia.app.domain.report.ReportMode
import com.caldatia.app.domain.report.ReportPeriods
import com.caldatia.app.domain.report.SaveClassification
import com.caldatia.app.domain.repository.MedicationRepository
import com.caldatia.app.domain.session.AppSession
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * writer defaults to a new AdherencePdfWriter, so Factory never passes one.
 */
class AdherenceReportViewModel(
    application: Application,
    private val repository: MedicationRepository,
    private val sessions: Flow<AppSession>,
    private val explicitSubjectId: String? = null,
    private val writer: AdherencePdfWriter = AdherencePdfWriter(),
) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(AdherenceReportUiState())
    val state: StateFlow<AdherenceReportUiState> = _state
    /**
     * Set once, from the first non-blank signed-in user id, and cleared only by discard; async
     * steps compare against it to detect an account change.
     */
    private var boundUserId: String? = null
    /**
     * Set once per binding, from the explicit id or from the first non-null selector value;
     * generate reads it to pick the subject.
     */
    private var boundSubjectId: String? = null
    /**
     * Kept so that generate refuses to start a second run and discard can cancel a running one.
     */
    private var generateJob: Job? = null

    init {
        // Runs the same unowned-file cleanup that discard runs, here once when the model is
        // created.
        ReportFiles.deleteLegacyUnowned(application.cacheDir)
        // Binds to the first signed-in account; a later account change discards the report.
        viewModelScope.launch {
            sessions.collect { session ->
                val userId = (session as? AppSession.SignedIn)?.account?.userId
                    ?.takeIf(String::isNotBlank)
                // Binding happens only while nothing is bound; every later emission, including a
                // different user or sign-out, is left to ReportExport.shouldDiscard.
                if (boundUserId == null && userId != null) {
                    boundUserId = userId
                    bindSubject(userId)
                } else if (ReportExport.shouldDiscard(boundUserId, userId)) {
                    discard()
                }
            }
        }
    }

    private fun bindSubject(userId: String) {
        // An explicit subject id is looked up once through subjectForOwner; a null result discards
        // the screen rather than falling back to the selector.
        explicitSubjectId?.takeIf(String::isNotBlank)?.let { subjectId ->
            viewModelScope.launch {
                val subject = repository.subjectForOwner(userId, subjectId)
                // The lookup suspends, so a discard or account change during it must stop this
                // result from binding.
                if (boundUserId != userId) return@launch
                if (subject == null) discard() else {
                    boundSubjectId = subject.id
                    loadChoices(userId, subject.id)
                }
            }
            return
        }
        viewModelScope.launch {
            // Without an explicit id, the first non-null selected subject binds, and later
            // selector values go to shouldDiscard.
            repository.observeSelector(userId).collect { selector ->
                if (boundUserId != userId) return@collect
                val subjectId = selector.selectedId
                if (boundSubjectId == null && subjectId != null) {
                    boundSubjectId = subjectId
                    loadChoices(userId, subjectId)
                } else if (ReportExport.shouldDiscard(boundSubjectId, subjectId)) discard()
            }
        }
    }

    /**
     * Every form setter clears formError and showEmpty, so an old error or empty-result message
     * does not outlive the edit that may have fixed it.
     */
    fun selectAll() = _state.update {
        it.copy(allMedications = true, selectedMedicationId = null, formError = null, showEmpty = false)
    }

    fun selectMedication(id: String) = _state.update {
        it.copy(allMedications = false, selectedMedicationId = id, formError = null, showEmpty = false)
    }

    fun selectPeriod(period: ReportPeriodChoice) = _state.update {
        it.copy(period = period, formError = null, showEmpty = false)
    }

    fun setCustomFrom(date: LocalDate) = _state.update {
        it.copy(customFrom = date, formError = null, showEmpty = false)
    }

    fun setCustomTo(date: LocalDate) = _state.update {
        it.copy(customTo = date, formError = null, showEmpty = false)
    }

    fun consumeNotice() = _state.update { it.copy(notice = null) }

    fun closePreview() {
        // The cached PDF is deleted before the reference is dropped, so closing the preview leaves
        // no file behind.
        _state.value.previewFile?.delete()
        _state.update { it.copy(previewFile = null, showEmpty = false) }
    }

    fun generate() {
        // requestLeave is set only by discard, so after a discard generate does nothing until the
        // screen leaves.
        if (generateJob?.isActive == true || _state.value.requestLeave) return
        val current = _state.value
        // Single-medication mode needs a chosen id before any work starts; this error is shown
        // without launching a coroutine.
        if (!current.allMedications && current.selectedMedicationId.isNullOrBlank()) {
            _state.update { it.copy(formError = "Select a medication.", showEmpty = false) }
            return
        }
        generateJob = viewModelScope.launch {
            _state.update { it.copy(formError = null, showEmpty = false, generating = true, notice = null) }
            // Each early exit returns a ReportAttempt from runCatching, and the when block below
            // turns it into state; thrown errors other than cancellation become the generic
            // notice.
            val result = runCatching {
                // The current session is read fresh, so a sign-out since binding is caught even if
                // the collector has not run yet.
                val session = sessions.first() as? AppSession.SignedIn
                val userId = session?.account?.userId?.takeIf(String::isNotBlank)
                    ?: run { discard(); return@runCatching ReportAttempt.Left }
                if (ReportExport.shouldDiscard(boundUserId, userId)) {
                    discard(); return@runCatching ReportAttempt.Left
                }
                val form = _state.value
                val zone = ZoneId.systemDefault()
                val locale = Locale.getDefault()
                // One clock reading feeds the period, today and the report's timestamps, so a run
                // that crosses midnight still describes a single day.
                val generatedAt = System.currentTimeMillis()
                val today = Instant.ofEpochMilli(generatedAt).atZone(zone).toLocalDate()
                val period = when (form.period) {
                    ReportPeriodChoice.WEEK -> ReportPeriods.thisWeek(generatedAt, zone, locale)
                    ReportPeriodChoice.MONTH -> ReportPeriods.thisMonth(generatedAt, zone, locale)
                    ReportPeriodChoice.CUSTOM -> {
                        val from = form.customFrom
                        val to = form.customTo
                        if (from == null || to == null) {
                            _state.update { it.copy(formError = "Choose a from date and a to date.") }
                            return@runCatching ReportAttempt.Invalid
                        }
                        // ReportPeriods.custom returns null when it rejects the range against
                        // today; that shows a form error and leaves the binding intact.
                        ReportPeriods.custom(from, to, today, generatedAt, zone, locale)
                            ?: run {
                                _state.update { it.copy(formError = "That date range is not valid.") }
                                return@runCatching ReportAttempt.Invalid
                            }
                    }
                }
                // If no subject is bound yet, for example while the selector has not emitted, the
                // attempt reports Unavailable without discarding.
                val subjectId = boundSubjectId ?: return@runCatching ReportAttempt.Unavailable
                val subject = withContext(Dispatchers.IO) { repository.subjectForOwner(userId, subjectId) }
                    ?: run { discard(); return@runCatching ReportAttempt.Unavailable }
                val medications = withContext(Dispatchers.IO) { repository.reportMedications(userId, subject.id) }
                val occurrences = withContext(Dispatchers.IO) {
                    repository.reportOccurrences(userId, subject.id, period.startInclusive, period.endInclusive)
                }
                // In all mode, schedules are fetched only for medications with occurrences in the
                // window; occurrences for A, A, B give targets [A, B]. In single mode the target
                // is the selected id alone.
                val targetIds = if (form.allMedications) occurrences.map { it.medicationId }.distinct()
                else listOfNotNull(form.selectedMedicationId)
                val schedules = withContext(Dispatchers.IO) {
                    targetIds.flatMap { repository.reportSchedules(userId, subject.id, it) }
                }
                // The IO calls above suspended, so the account is checked again before any report
                // is built for it.
                if (boundUserId != userId) { discard(); return@runCatching ReportAttempt.Left }
                val patientName = SubjectLabels.patientName(subject)
                val built = AdherenceReportBuilder.build(
                    profileId = userId,
                    patientName = patientName,
                    mode = if (form.allMedications) ReportMode.ALL else ReportMode.SINGLE,
                    medicationId = form.selectedMedicationId,
                    periodLabel = period.label,
                    windowStart = period.startInclusive,
                    windowEnd = period.endInclusive,
                    generatedAtEpochMillis = generatedAt,
                    nowEpochMillis = generatedAt,
                    zone = zone,
                    locale = locale,
                    medications = medications,
                    occurrences = occurrences,
                    schedules = schedules,
                )
                // NoHistory maps to the empty view; any other build that cannot be written is
                // shown as unavailable.
                if (!ReportExport.canWritePdf(built)) {
                    if (built is ReportBuild.NoHistory) ReportAttempt.Empty else ReportAttempt.Unavailable
                } else {
                    // The write runs to its end even when discard() cancels the job, so the check
                    // below still deletes a file written for an account that has gone.
                    val file = withContext(NonCancellable + Dispatchers.Default) {
                        writer.write(getApplication<Application>().cacheDir, userId, (built as ReportBuild.Ready).report, generatedAt)
                    }
                    // The write could not be cancelled, so if the account left during it, the new
                    // file is deleted here.
                    if (boundUserId != userId) { file.delete(); discard(); ReportAttempt.Left }
                    else ReportAttempt.Ready(file)
                }
            }.getOrElse {
                // A cancelled run was discarded; its state has already been reset.
                if (it is CancellationException) throw it
                // On failure the previous previewFile is kept and only generating and the notice
                // change.
                _state.update { it.copy(generating = false, notice = "The report could not be created.") }
                return@launch
            }
            // Left needs no update because discard already replaced the state; Invalid only stops
            // the spinner because the form error is already set.
            when (result) {
                ReportAttempt.Left -> Unit
                ReportAttempt.Invalid -> _state.update { it.copy(generating = false) }
                ReportAttempt.Empty -> _state.update { it.copy(previewFile = null, generating = false, showEmpty = true) }
                ReportAttempt.Unavailable -> _state.update {
                    it.copy(generating = false, notice = "This report is no longer available.")
                }

                is ReportAttempt.Ready -> _state.update { it.copy(previewFile = result.file, showEmpty = false, generating = false) }
            }
        }
    }

    fun share() {
        // The file may have been removed from the cache since preview, for example by discard, so
        // it is checked before a URI is made.
        val file = _state.value.previewFile ?: return
        if (!file.exists()) {
            _state.update { it.copy(previewFile = null, notice = "This report is no longer available.") }
            return
        }
        val app = getApplication<Application>()
        // The file is exposed through FileProvider with a read grant. Putting the URI in clipData
        // as well as EXTRA_STREAM lets that grant reach the app picked in the chooser.
        val uri = FileProvider.getUriForFile(app, ReportFiles.authorityFor(app.packageName), file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            clipData = ClipData.newRawUri("Medication Adherence Report", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK is required because the chooser is started from the application context, not an
        // activity.
        val chooser = Intent.createChooser(send, "Share report").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            app.startActivity(chooser)
        } catch (_: ActivityNotFoundException) {
            _state.update { it.copy(notice = "No app is available to share this report.") }
        }
    }

    /**
     * Delegates to ReportExport, so the screen can classify a destination before choosing one.
     */
    fun classifySave(destination: String?): SaveClassification = ReportExport.classifySave(destination)

    fun saveTo(uri: Uri) {
        val file = _state.value.previewFile
        // Checked on the calling thread so a missing file clears the preview at once, before any
        // IO starts.
        if (file == null || !file.exists()) {
            _state.update { it.copy(previewFile = null, notice = "This report is no longer available.") }
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            val saved = runCatching {
                // A null stream from openOutputStream is turned into an error, so it ends up in
                // the same failure notice as an IO exception.
                getApplication<Application>().contentResolver.openOutputStream(uri)?.use { output ->
                    file.inputStream().use { input -> input.copyTo(output) }
                } ?: error("The destination could not be opened")
            }.isSuccess
            _state.update { it.copy(notice = if (saved) "Report saved" else "The report could not be saved.") }
        }
    }

    /**
     * A failed medication load yields empty lists instead of an error, and results are dropped if
     * the account changed while loading.
     */
    private suspend fun loadChoices(userId: String, subjectId: String) {
        val medications = runCatching {
            repository.reportMedications(userId, subjectId)
        }.getOrElse { emptyList() }
        if (boundUserId != userId) return
        _state.update {
            it.copy(
                active = medications.filter { medication -> medication.isActive }.map { it.toChoice() },
                past = medications.filterNot { medication -> medication.isActive }.map { it.toChoice() },
            )
        }
    }

    // Drops all report files of the bound account and asks the screen to leave.
    private fun discard() {
        // Cancelling first stops a running generate at its next suspension point; its
        // NonCancellable write still finishes and is cleaned up by the check after it.
        generateJob?.cancel()
        val context = getApplication<Application>()
        boundUserId?.let { ReportFiles.deleteOwner(context.cacheDir, it) }
        ReportFiles.deleteLegacyUnowned(context.cacheDir)
        boundUserId = null
        boundSubjectId = null
        // The whole state is replaced, not copied, so the preview file, choices and form values of
        // the old account are all dropped along with the binding.
        _state.value = AdherenceReportUiState(requestLeave = true)
    }

    /**
     * A blank name shows as "Medication", and a blank dosage becomes null so the screen can omit
     * it.
     */
    private fun MedicationEntity.toChoice(): ReportMedicationChoice = ReportMedicationChoice(
        id = id,
        name = name.ifBlank { "Medication" },
        dosage = dosage?.takeIf(String::isNotBlank),
    )

    /**
     * Internal outcome of one generate run, kept separate from UI state so that every state change
     * happens in one place after runCatching.
     */
    private sealed interface ReportAttempt {
        data object Left : ReportAttempt
        data object Invalid : ReportAttempt
        data object Empty : ReportAttempt
        data object Unavailable : ReportAttempt
        data class Ready(val file: File) : ReportAttempt
    }

    class Factory(
        private val application: Application,
        private val repository: MedicationRepository,
        private val sessions: Flow<AppSession>,
        private val explicitSubjectId: String? = null,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked: whatever modelClass is requested, this factory returns an
         * AdherenceReportViewModel.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T = AdherenceReportViewModel(
            application, repository, sessions, explicitSubjectId,
        ) as T
    }
}
