/*
 * Holds the UI state for record listing, drafting, editing and photo capture in one `RecordsState`
 * flow that every method reads and replaces by copy. `reload` runs first, from `init`. It clears
 * leftovers, loads records from the repository and restores any saved capture session. Nearly all
 * user actions go through `work`, which lets only one run at a time and turns failures into a
 * message. Capture progress is kept in a `CaptureSession` that `updateSession` writes to disk
 * before publishing. The active record id and picker choices are mirrored into `SavedStateHandle`,
 * so they survive the screen being recreated.
 */
package com.selbenor.android.ui

import android.app.Application
import android.net.Uri
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.selbenor.android.R
import com.selbenor.android.YaJiApplication
import com.selbenor.android.data.AppSettings
import com.selbenor.android.data.CaptureSession
import com.selbenor.android.data.CaptureSessionStore
import com.selbenor.android.data.CaptureStep
import com.selbenor.android.data.PhotoEntity
import com.selbenor.android.data.RecordInfoEdit
import com.selbenor.android.data.RecordMetadata
import com.selbenor.android.data.RecordRepository
import com.selbenor.android.data.TreatmentPreferences
import com.selbenor.android.domain.CaptureTarget
import com.selbenor.android.domain.PhotoAdjustment
import com.selbenor.android.domain.ProPolicy
import com.selbenor.android.domain.RecordObservation
import com.selbenor.android.domain.TreatmentType
import com.selbenor.android.domain.alignerSnapshot
import com.selbenor.android.domain.standardizedSideView
import com.selbenor.android.platform.PhotoEditorFiles
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RecordsViewModel(app: Application, private val savedState: SavedStateHandle) :
    AndroidViewModel(app) {
    /**
     * Resolved from the application on every access instead of being cached in a field.
     */
    internal val repo: RecordRepository get() = (getApplication<Application>() as YaJiApplication).repository
    internal val treatment = TreatmentPreferences(app)
    /**
     * The starting active id comes from saved state, so a recreated screen reopens the same record
     * once `refresh` confirms it still exists.
     */
    internal val mutable = MutableStateFlow(
        RecordsState(
            activeId = savedState["activeId"],
            treatmentType = treatment.type,
            alignerNumber = treatment.number
        )
    )
    val state: StateFlow<RecordsState> = mutable.asStateFlow()
    val editorFiles = PhotoEditorFiles(app)
    internal val application: Application get() = getApplication()
    internal val sessions = CaptureSessionStore(app)
    /**
     * The pending debounced note write; `changeNote` replaces it, and destructive actions cancel
     * and join it before they touch the record.
     */
    private var noteJob: Job? = null
    private var initialization: Job? = null
    /**
     * False until the first successful cleanup pass. It picks between discarding unfinished work
     * (first load) and `repo.recover()` (later reloads).
     */
    private var editingSessionStarted = false

    init { reload() }

    fun reload() {
        // A second call while loading is ignored, so two reloads never run their cleanup at once.
        if (initialization?.isActive == true) return
        initialization = viewModelScope.launch {
            mutable.value = mutable.value.copy(loading = true, loadFailed = false)
            try {
                (getApplication<Application>() as YaJiApplication).backup.recover()
                // `recovered` is false when cleanup left something behind, and that shows the
                // `cleanup_pending` message below.
                val recovered = if (editingSessionStarted) repo.recover() else repo.discardUnfinished()
                if (!editingSessionStarted) {
                    withContext(Dispatchers.IO) {
                        // Only stray `camera-*.jpg` files in the external cache are deleted on the
                        // first pass. `externalCacheDir` can be null, and then nothing is removed.
                        getApplication<Application>().externalCacheDir?.listFiles()?.forEach {
                            if (it.isFile && it.name.startsWith("camera-") && it.name.endsWith(".jpg")) it.delete()
                        }
                    }
                    editingSessionStarted = true
                }
                refresh()
                restoreSession()
                withContext(Dispatchers.IO) {
                    // Every staged editor file is deleted except the pending photo of the restored
                    // session, so an in-progress capture keeps its image.
                    reloadCleanPending(this@RecordsViewModel)
                }
                mutable.value = mutable.value.copy(
                    loading = false,
                    note = mutable.value.active?.record?.note.orEmpty(),
                    message = if (recovered) null else R.string.cleanup_pending
                )
            } catch (exception: Exception) {
                // Cancellation is rethrown so a cleared view model is not reported as a load
                // failure.
                if (exception is CancellationException) throw exception
                mutable.value = mutable.value.copy(loading = false, loadFailed = true, message = R.string.load_failed)
            }
        }
    }

    internal suspend fun refresh() {
        val records = repo.all()
        // The active id is kept only if that record is still in the fresh list. A deleted record
        // therefore drops the selection here, and the null is saved too.
        val active = mutable.value.activeId?.takeIf { id -> records.any { it.record.id == id } }
        savedState["activeId"] = active
        mutable.value = mutable.value.copy(
            records = records,
            activeId = active,
            treatmentType = treatment.type,
            alignerNumber = treatment.number
        )
    }

    private suspend fun restoreSession() {
        // A session is restored only for a draft. For a saved record, `restoreSessionLoad` gets
        // null and gives null.
        val active = mutable.value.active?.takeIf { it.record.isDraft }
        val restored = withContext(Dispatchers.IO) { restoreSessionLoad(this@RecordsViewModel, active) }
        mutable.value = mutable.value.copy(session = restored)
    }

    /**
     * The session is written to disk before it is published, so a failed write leaves the visible
     * state unchanged.
     */
    internal suspend fun updateSession(value: CaptureSession) {
        withContext(Dispatchers.IO) { sessions.save(value) }
        mutable.value = mutable.value.copy(session = value)
    }

    /**
     * This is the single gate for user actions. It returns at once without any message while
     * another action is running, while loading, or after a failed load, and `busy` is cleared in
     * `finally` whatever the block did. An exception from the block becomes `error` as
     * `message`. Callers that need finer handling rethrow after their own callbacks.
     */
    private fun work(@StringRes error: Int = R.string.operation_failed, block: suspend () -> Unit) {
        if (mutable.value.busy || mutable.value.loading || mutable.value.loadFailed) return
        mutable.value = mutable.value.copy(busy = true)
        viewModelScope.launch { work(this@RecordsViewModel, block, error) }
    }

    fun begin() = work {
        val record = repo.startDraft()
        mutable.value = mutable.value.copy(calendarDraft = false)
        // The list is refreshed before activation because `activate` only finds records that are
        // already in `records`.
        refresh()
        activate(record.record.id)
    }

    fun beginAtDate(date: LocalDate, fromCalendar: Boolean = false) = work {
        val record = repo.startDraftOnDate(date)
        // `fromCalendar` keeps the calendar open when the draft was started from it.
        mutable.value = mutable.value.copy(calendarDraft = fromCalendar)
        refresh()
        activate(record.record.id)
    }

    fun open(id: String) = work { activate(id) }

    fun beginRecordEdit(
        adjustTarget: CaptureTarget? = null,
        recordId: String? = null,
        reference: ComparisonEditReference? = null,
        startAdding: Boolean = false
    ) = work {
        (getApplication<Application>() as YaJiApplication).backup.requireSafeState()
        // The editing copy, its session and the edit fields are set up by the extension of the
        // same name (RecordsViewModelBeginRecordEdit.kt), which takes the record id first.
        beginRecordEdit(recordId, adjustTarget, reference, startAdding)
        discardCameraCaptures(getApplication<Application>())
    }

    fun changeDraftTime(timestamp: Long) = work(R.string.save_failed) {
        repo.updateDraftTime(requireNotNull(mutable.value.activeId), timestamp)
        refresh()
    }

    fun changeEditingDate(timestamp: Long) {
        if (!mutable.value.busy) mutable.value = mutable.value.copy(editingDate = timestamp)
    }

    /**
     * Commits the editing copy (`activeId`) over the original. An edit started from a comparison
     * then leaves no active record; any other edit reopens the original.
     */
    private suspend fun finishRecordEdit() {
        // Any pending note write is stopped first, so it cannot land on the copy after the commit.
        noteJob?.cancelAndJoin()
        val state = mutable.value
        val original = requireNotNull(state.editingOriginalId)
        val capture = requireNotNull(state.activeId)
        repo.commitEdit(
            originalId = original,
            stagedId = capture,
            createdAt = state.editingDate,
            note = state.note,
            observations = state.observations
        )
        val compare = state.comparisonReference != null
        mutable.value = mutable.value.copy(
            editingOriginalId = null,
            quickPhotoEdit = false,
            editingStoredPhoto = false,
            comparisonReference = null,
            session = null
        )
        refresh()
        if (compare) {
            savedState["activeId"] = null
            mutable.value = mutable.value.copy(activeId = null)
        } else activate(original)
    }

    fun saveRecordEdit() = work(R.string.save_failed) { finishRecordEdit() }

    /**
     * Deletes only the editing copy and its scratch files, leaving the original untouched, then
     * returns the same way `finishRecordEdit` does.
     */
    private suspend fun discardRecordEdit() {
        noteJob?.cancelAndJoin()
        val original = requireNotNull(mutable.value.editingOriginalId)
        val compare = mutable.value.comparisonReference != null
        repo.delete(requireNotNull(mutable.value.activeId))
        withContext(Dispatchers.IO) {
            discardCameraCaptures(getApplication<Application>())
            cleanAfterDiscard()
        }
        mutable.value = mutable.value.copy(
            editingOriginalId = null,
            quickPhotoEdit = false,
            editingStoredPhoto = false,
            comparisonReference = null,
            session = null
        )
        refresh()
        if (compare) {
            savedState["activeId"] = null
            mutable.value = mutable.value.copy(activeId = null)
        } else activate(original)
    }

    fun cancelRecordEdit() = work { discardRecordEdit() }

    fun updateSavedInfo(edit: RecordInfoEdit, onFailure: () -> Unit = {}, onSaved: () -> Unit) = work(R.string.save_failed) {
        // `onFailure` runs only when the repository write fails, not when the refresh after it
        // fails. The rethrow also lets `work` show `save_failed`.
        try { repo.updateSavedInfo(requireNotNull(mutable.value.activeId), edit) }
        catch (exception: Exception) { if (exception !is CancellationException) onFailure(); throw exception }
        // `onSaved` runs only once the refreshed list is in place, and the note is re-read from
        // it.
        if (refreshAfterMutation()) { mutable.value = mutable.value.copy(note = mutable.value.active?.record?.note.orEmpty()); onSaved() }
    }
    fun removeSavedPhoto(photoId: String, onFailure: () -> Unit = {}, onDeleted: () -> Unit) = work(R.string.delete_failed) {
        val deleted: Boolean
        try { deleted = repo.removeSavedPhoto(requireNotNull(mutable.value.activeId), photoId) }
        catch (exception: Exception) { if (exception !is CancellationException) onFailure(); throw exception }
        // `onDeleted` runs as soon as the repository call returns, even when it reports that
        // cleanup is incomplete.
        onDeleted()
        val refreshed = refreshAfterMutation()
        if (refreshed && !deleted) mutable.value = mutable.value.copy(message = R.string.cleanup_pending)
    }
    fun addRecordPhotos() = beginRecordEdit(startAdding = true)

    fun updateSavedObservation(
        observation: RecordObservation?,
        deleteId: String? = null,
        onFailure: () -> Unit = {},
        onSaved: () -> Unit = {}
    ) = work {
        val record = requireNotNull(mutable.value.active)
        // This path edits stored observations of saved records only; a draft fails this check.
        check(!record.record.isDraft)
        val next = RecordMetadata.decode(record.record.observationsJson).let {
            when {
                // `deleteId` wins over `observation`. An update is appended at the end, so [a, b,
                // c] with a new b gives [a, c, b'], unlike `putObservation`, which replaces in
                // place.
                deleteId != null -> it.filterNot { value -> value.id == deleteId }
                observation != null -> it.filterNot { value -> value.id == observation.id } + observation
                else -> it
            }
        }
        try { repo.updateObservations(record.record.id, next) }
        catch (exception: Exception) { if (exception !is CancellationException) onFailure(); throw exception }
        if (refreshAfterMutation()) { mutable.value = mutable.value.copy(observations = next); onSaved() }
    }

    internal suspend fun activate(id: String) {
        // An id that is not loaded is ignored silently.
        val record = mutable.value.records.firstOrNull { it.record.id == id } ?: return
        savedState["activeId"] = id
        mutable.value = mutable.value.copy(
            activeId = id,
            note = record.record.note,
            observations = RecordMetadata.decode(record.record.observationsJson)
        )
        restoreSession()
    }

    /**
     * Returns false after a failed refresh and sets `loadFailed`. That blocks every further `work`
     * call until `reload` succeeds.
     */
    private suspend fun refreshAfterMutation(): Boolean = try {
        refresh(); true
    } catch (exception: Exception) {
        if (exception is CancellationException) throw exception
        mutable.value = mutable.value.copy(
            loadFailed = true,
            message = R.string.state_updated_reload
        )
        false
    }

    fun changeNote(note: String) {
        mutable.value = mutable.value.copy(note = note)
        // The note is shown at once but written only after 500 ms without another change. Each
        // call cancels the previous write, so typing "a", "ab", "abc" quickly stores only "abc".
        // With no active record, nothing is written.
        val id = mutable.value.activeId ?: return
        noteJob?.cancel()
        noteJob = viewModelScope.launch {
            delay(500)
            try { repo.updateNote(id, note) } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                mutable.value = mutable.value.copy(message = R.string.note_failed)
            }
        }
    }

    fun leave() = work {
        noteJob?.cancelAndJoin()
        val draft = mutable.value.active?.takeIf { it.record.isDraft }
        // Stays true when there is no draft, so leaving a saved record never shows
        // `cleanup_pending`.
        var deleted = true
        if (draft != null) {
            deleted = repo.delete(draft.record.id)
            withContext(Dispatchers.IO) {
                discardCameraCaptures(getApplication<Application>())
                cleanAfterLeave()
                // The restored session's pending file is deleted as well, on top of the general
                // clear above.
                restoreSessionLoad(this@RecordsViewModel, draft)?.pending?.let { stagePhotoDelete(this@RecordsViewModel, it) }
            }
        }
        refresh()
        savedState["activeId"] = null
        mutable.value = mutable.value.copy(
            activeId = null,
            note = "",
            observations = emptyList(),
            session = null,
            message = if (deleted) null else R.string.cleanup_pending
        )
    }

    fun save() = work(R.string.save_failed) {
        noteJob?.cancelAndJoin()
        val id = requireNotNull(mutable.value.activeId)
        val state = mutable.value
        val settings = AppSettings(getApplication())
        val alignerDay = if (state.treatmentType == TreatmentType.ALIGNER) {
            // The aligner day counts from the stored start date, starting at 1. A record created
            // on the start day is day 1, and one created three days later is day 4. An earlier
            // creation date, an unparsable start date or a missing active record gives null.
            runCatching {
                val created = state.active!!.record.createdAt
                val date = Instant.ofEpochMilli(created).atZone(ZoneId.systemDefault()).toLocalDate()
                val days = ChronoUnit.DAYS.between(LocalDate.parse(settings.started), date) + 1
                days.toInt().takeIf { it > 0 }
            }.getOrNull()
        } else null
        val snapshot = alignerSnapshot(state.treatmentType, state.alignerNumber)
        // Session targets come first, then any photographed target not already listed, and
        // duplicates keep their first place. Targets [A, B] with photos [C, A] give [A, B, C].
        val orderedTargets = ((requireNotNull(state.session).targets.map { it.stableId } + state.active!!.photos.map { it.targetId }).distinct())
        val alignerStage = if (state.treatmentType == TreatmentType.ALIGNER) settings.stage else null
        repo.save(id, state.note, snapshot, state.observations, selectedViews = orderedTargets, alignerDay = alignerDay, treatmentStage = alignerStage)
        // The active state is cleared before the export, so the record counts as saved even if the
        // album export fails. The export gets the pre-save snapshot `state`.
        savedState["activeId"] = null
        mutable.value = mutable.value.copy(
            activeId = null,
            note = "",
            observations = emptyList(),
            saveCompleted = true,
            session = null
        )
        var messageRes = R.string.record_saved
        if (AppSettings(getApplication()).autoExport) {
            try {
                withContext(Dispatchers.IO) {
                    saveExport(this@RecordsViewModel, state, alignerDay)
                }
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                messageRes = R.string.album_export_failed
            }
        }
        // The saved or export-failed message is shown only when the refresh succeeds. Otherwise
        // `state_updated_reload` stays.
        if (refreshAfterMutation()) mutable.value = mutable.value.copy(message = messageRes)
    }

    fun clearAllRecords() = work(R.string.delete_failed) {
        noteJob?.cancelAndJoin()
        // A false result from `deleteAll` means some cleanup is left, and it is reported as
        // `cleanup_pending` below.
        val removed = repo.deleteAll()
        // Reminders, capture progress, timer history and shared or report files go as well
        // (RecordsViewModelClearAllRecords.kt).
        val deleted = withContext(Dispatchers.IO) {
            val context = getApplication<Application>()
            discardCameraCaptures(context)
            clearAllRecordData()
        } && removed
        savedState["activeId"] = null
        savedState["editingOriginalId"] = null
        mutable.value = mutable.value.copy(
            activeId = null,
            note = "",
            observations = emptyList(),
            editingOriginalId = null,
            session = null
        )
        refresh()
        mutable.value = mutable.value.copy(message = if (deleted) R.string.record_deleted else R.string.cleanup_pending)
    }

    fun delete() = work(R.string.delete_failed) {
        noteJob?.cancelAndJoin()
        // `activeId` is not reset here. `refresh` drops it once the record is gone from the list.
        val deleted = repo.delete(requireNotNull(mutable.value.activeId))
        withContext(Dispatchers.IO) {
            discardCameraCaptures(getApplication<Application>())
            cleanAfterDelete()
        }
        if (refreshAfterMutation()) mutable.value = mutable.value.copy(
            message = if (deleted) R.string.record_deleted else R.string.cleanup_pending
        )
    }

    fun removePhoto(targetId: String) = work {
        val complete = repo.removePhoto(requireNotNull(mutable.value.activeId), targetId)
        refresh()
        if (!complete) mutable.value = mutable.value.copy(message = R.string.cleanup_pending)
    }

    fun toggleTarget(target: CaptureTarget) = work {
        val session = requireNotNull(mutable.value.session)
        // Only adding a target needs the Pro check; removing one is always allowed.
        if (!session.targets.contains(target))
            check(ProPolicy.mayCapture((getApplication<Application>() as YaJiApplication).billing.proEnabled, target))
        val selected = if (session.targets.contains(target)) session.targets - target else session.targets + target
        updateSession(session.copy(targets = selected))
    }

    fun startCapture() = work {
        val session = requireNotNull(mutable.value.session)
        // Starting with no targets throws, and `work` shows `operation_failed`.
        require(session.targets.isNotEmpty())
        updateSession(session.forTarget(session.targets.first()).copy(step = CaptureStep.CAPTURE))
    }

    fun selectTarget(target: CaptureTarget) = work {
        val session = requireNotNull(mutable.value.session)
        require(target in session.targets)
        updateSession(session.forTarget(target))
    }

    fun changeStep(step: CaptureStep) = work {
        val session = requireNotNull(mutable.value.session)
        // Outside an edit, review needs at least one stored photo.
        if (step == CaptureStep.REVIEW && mutable.value.editingOriginalId == null) require(!mutable.value.active?.photos.isNullOrEmpty())
        updateSession(session.copy(step = step))
    }

    fun nextTarget() = work { advance() }

    private suspend fun advance() {
        val session = requireNotNull(mutable.value.session)
        // When `current` is null, `indexOf` gives -1, so the first target comes next.
        val next = session.targets.elementAtOrNull(session.targets.indexOf(session.current) + 1)
        // After the last target the session moves to review only if a photo exists. Otherwise
        // nothing changes.
        if (next != null) updateSession(session.forTarget(next))
        else if (!mutable.value.active?.photos.isNullOrEmpty()) updateSession(
            session.copy(step = CaptureStep.REVIEW)
        )
    }

    /**
     * Target and record are kept in saved state so the picker result can still be matched after
     * the screen is recreated.
     */
    fun preparePicker(target: CaptureTarget) {
        savedState["pickerTarget"] = target.name
        savedState["pickerRecord"] = mutable.value.activeId
    }

    fun pickerFailed() {
        savedState.remove<String>("pickerTarget")
        savedState.remove<String>("pickerRecord")
        mutable.value = mutable.value.copy(message = R.string.picker_failed)
    }

    fun acceptPhoto(uri: Uri?) {
        val target = savedState.get<String>("pickerTarget")?.let { value ->
            runCatching { CaptureTarget.valueOf(value) }.getOrNull()
        }
        val record = savedState.get<String>("pickerRecord")
        // Both keys are cleared before checking the result, so a stale choice can never be applied
        // to a later pick. A null uri means the pick was cancelled, and no message is shown.
        savedState.remove<String>("pickerTarget")
        savedState.remove<String>("pickerRecord")
        if (uri == null) return
        viewModelScope.launch {
            // It waits for any running `reload`, so the comparison below sees the restored
            // session.
            initialization?.join()
            if (target == null || record == null || mutable.value.session?.recordId != record) {
                mutable.value = mutable.value.copy(message = R.string.picker_retry)
                return@launch
            }
            stagePhoto(uri, target, "PHOTO_LIBRARY", false)
        }
    }

    /**
     * Copies the source into a staged editor file and makes it the session's pending photo. A
     * staged file is deleted if the session cannot be saved, and `temporary` is always deleted.
     * Because this goes through `work`, a call made while busy is dropped.
     */
    private fun stagePhoto(uri: Uri, target: CaptureTarget, source: String, mirrored: Boolean, review: Boolean = false, temporary: File? = null, standardizeSideView: Boolean = false) = work(R.string.import_failed) {
        try {
            check(ProPolicy.mayCapture((getApplication<Application>() as YaJiApplication).billing.proEnabled, target))
            val staged = withContext(Dispatchers.IO) { stagePhotoStage(this@RecordsViewModel, uri, standardizeSideView) }
            // `editingStoredPhoto` is true only when re-editing a stored photo inside a record
            // edit.
            mutable.value = mutable.value.copy(editingStoredPhoto = review && mutable.value.editingOriginalId != null)
            try { updateSession(requireNotNull(mutable.value.session).forTarget(target).copy(pending = staged, source = source, guideMirrored = mirrored, returnToReview = review)) }
            catch (exception: Exception) { withContext(Dispatchers.IO) { stagePhotoDelete(this@RecordsViewModel, staged) }; throw exception }
        } finally {
            withContext(Dispatchers.IO) { stagePhotoDeleteTemp(temporary) }
        }
    }

    fun cameraFallback(front: Boolean) = work {
        updateSession(requireNotNull(mutable.value.session).choosingCamera(front))
    }

    fun switchCamera() = work {
        val session = requireNotNull(mutable.value.session)
        updateSession(session.choosingCamera(!session.frontCamera))
    }

    /**
     * Marks the view busy while the camera runs, which blocks `work` actions until `cameraPhoto`
     * or `cameraFailed` clears it.
     */
    fun cameraStarted() { mutable.value = mutable.value.copy(busy = true) }

    fun cameraFailed(file: File? = null) {
        file?.delete()
        mutable.value = mutable.value.copy(busy = false, message = R.string.camera_failed)
    }

    fun cameraPhoto(file: File, target: CaptureTarget, front: Boolean) {
        // `busy` must be cleared first, or `stagePhoto`'s `work` would return without doing
        // anything.
        mutable.value = mutable.value.copy(busy = false)
        stagePhoto(
            Uri.fromFile(file),
            target,
            "CAMERA",
            mirrored = !front && !target.standardizedSideView,
            temporary = file,
            standardizeSideView = target.standardizedSideView
        )
    }

    fun editPhoto(target: CaptureTarget) {
        val photo = mutable.value.active?.photos?.firstOrNull { it.targetId == target.stableId } ?: return
        // `review = true` sends the session back to review after the edit instead of moving to the
        // next target.
        stagePhoto(Uri.fromFile(File(photoPath(photo.relativePath))), target, photo.source, false, review = true)
    }

    fun cancelPhoto() = work {
        // In a quick photo edit, cancelling the photo discards the whole record edit.
        if (mutable.value.quickPhotoEdit) { discardRecordEdit(); return@work }
        val session = requireNotNull(mutable.value.session)
        // The session drops the pending file before the file is deleted, so a saved session never
        // points at a missing file.
        updateSession(session.copy(pending = null))
        withContext(Dispatchers.IO) {
            session.pending?.let { stagePhotoDelete(this@RecordsViewModel, it) }
            if (session.source == "CAMERA") discardCameraCaptures(getApplication<Application>(), session.pending?.let(editorFiles::file))
        }
    }

    fun usePhoto(edit: PhotoAdjustment) = work(R.string.save_failed) {
        // Saving is checked against Pro status, taking into account whether a stored photo is
        // being replaced.
        check(ProPolicy.maySavePhoto((getApplication<Application>() as YaJiApplication).billing.proEnabled, mutable.value.editingStoredPhoto))
        val session = requireNotNull(mutable.value.session)
        val staged = requireNotNull(session.pending)
        val output = withContext(Dispatchers.IO) { usePhotoRender(this@RecordsViewModel, staged, session, edit) }
        try {
            repo.importPhoto(session.recordId, session.current, Uri.fromFile(output), session.source)
        } catch (error: Throwable) {
            // The rendered output is deleted whether the import fails or succeeds.
            withContext(Dispatchers.IO) { usePhotoDeleteOutput(output) }
            throw error
        }
        withContext(Dispatchers.IO) { usePhotoDeleteOutput(output) }
        refresh()
        updateSession(session.copy(pending = null))
        withContext(Dispatchers.IO) {
            usePhotoDeleteName(this@RecordsViewModel, staged)
            discardCameraCaptures(getApplication<Application>(), staged.let(editorFiles::file))
        }
        when {
            // A quick edit commits the whole record edit after one photo. A normal capture moves
            // on unless it came from review.
            mutable.value.quickPhotoEdit -> finishRecordEdit()
            !session.returnToReview -> advance()
        }
    }

    /**
     * When `number` is left out, the current aligner number is kept.
     */
    fun changeTreatment(type: TreatmentType, number: Int = mutable.value.alignerNumber) = work {
        withContext(Dispatchers.IO) { treatment.save(type, number) }
        mutable.value = mutable.value.copy(treatmentType = type, alignerNumber = number)
    }

    fun putObservation(observation: RecordObservation) {
        if (mutable.value.busy) return
        val values = mutable.value.observations
        // Replaces an existing observation in its position, or appends a new one. Like
        // `removeObservation`, it is ignored while busy.
        val next = if (values.any { it.id == observation.id }) {
            values.map { if (it.id == observation.id) observation else it }
        } else values + observation
        mutable.value = mutable.value.copy(observations = next)
    }
    fun removeObservation(id: String) {
        if (!mutable.value.busy) mutable.value = mutable.value.copy(observations = mutable.value.observations.filter { it.id != id })
    }
    fun consumeSaveCompleted() { mutable.value = mutable.value.copy(saveCompleted = false) }

    fun clearMessage() { mutable.value = mutable.value.copy(message = null) }
    /**
     * Returns an empty path when the file lookup throws.
     */
    fun photoPath(name: String) = runCatching { repo.files.file(name).path }.getOrDefault("")
}
