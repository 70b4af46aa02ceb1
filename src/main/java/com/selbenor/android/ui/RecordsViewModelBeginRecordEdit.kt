/*
 * Turns a saved record into an editable draft and opens a capture session for it. The edit context
 * is written to state, the draft becomes active, and its photos set the session's targets. For an
 * adjust target, the matching photo is staged into the editor on the IO dispatcher before the
 * session is published.
 */
package com.selbenor.android.ui

import android.net.Uri
import com.selbenor.android.data.CaptureSession
import com.selbenor.android.data.CaptureStep
import com.selbenor.android.domain.CaptureTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RecordsViewModel.beginRecordEdit(
    recordId: String?,
    adjustTarget: CaptureTarget?,
    reference: ComparisonEditReference?,
    startAdding: Boolean
) {
    if (recordId != null) activate(recordId)
    val active = requireNotNull(mutable.value.active)
    // Drafts fail this check, so only a saved record can start an edit.
    check(!active.record.isDraft)
    val draft = repo.beginEdit(active.record.id)
    mutable.value = mutable.value.copy(
        editingOriginalId = active.record.id,
        editingDate = active.record.createdAt,
        quickPhotoEdit = adjustTarget != null,
        comparisonReference = reference,
        editingStoredPhoto = adjustTarget != null
    )
    refresh()
    activate(draft.record.id)
    val targets = draft.photos.mapNotNull { photo ->
        CaptureTarget.entries.firstOrNull { it.stableId == photo.targetId }
    }.toSet()
    var nextSession = CaptureSession(
        recordId = draft.record.id,
        targets = targets.ifEmpty {
            // Photos with unknown target ids are dropped, and an empty set falls back to
            // FRONT_BITE.
            setOf(CaptureTarget.FRONT_BITE)
        },
        step = if (startAdding) CaptureStep.SELECT else CaptureStep.REVIEW
    )
    if (adjustTarget != null) {
        // Throws if the draft has no photo for adjustTarget.
        val original = draft.photos.first { it.targetId == adjustTarget.stableId }
        val editor = withContext(Dispatchers.IO) {
            val source = Uri.fromFile(repo.files.file(original.relativePath))
            editorFiles.stage(source, false)
        }
        nextSession = nextSession.forTarget(adjustTarget).copy(
            pending = editor,
            returnToReview = true,
            source = original.source
        )
    }
    updateSession(nextSession)
}
