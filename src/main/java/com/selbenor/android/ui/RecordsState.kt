/*
 * Immutable state for the records screen: the loaded list, the active record's id, draft edit
 * fields and UI flags, with getters that derive the active record, saved records and unsaved-draft
 * status.
 */
package com.selbenor.android.ui

import com.selbenor.android.data.CaptureSession
import com.selbenor.android.data.RecordWithPhotos
import com.selbenor.android.domain.RecordObservation
import com.selbenor.android.domain.TreatmentType

data class RecordsState(
    val loading: Boolean = true,
    val busy: Boolean = false,
    val loadFailed: Boolean = false,
    val records: List<RecordWithPhotos> = emptyList(),
    val activeId: String? = null,
    val note: String = "",
    val observations: List<RecordObservation> = emptyList(),
    val treatmentType: TreatmentType = TreatmentType.BRACES,
    val alignerNumber: Int = 0,
    val saveCompleted: Boolean = false,
    val editingOriginalId: String? = null,
    val calendarDraft: Boolean = false,
    val editingDate: Long = 0,
    val quickPhotoEdit: Boolean = false,
    val editingStoredPhoto: Boolean = false,
    val comparisonReference: ComparisonEditReference? = null,
    val session: CaptureSession? = null,
    val message: Int? = null
) {
    /**
     * Returns null when activeId is null or no record has that id.
     */
    val active: RecordWithPhotos? get() = records.firstOrNull { it.record.id == activeId }
    /**
     * Drafts are left out, so only records whose isDraft is false count.
     */
    val saved: List<RecordWithPhotos> get() = records.filterNot { it.record.isDraft }
    val hasUnsavedContent: Boolean
        get() {
            val current = active ?: return false
            // Only an active draft can hold unsaved content; a saved or missing record yields
            // false.
            if (!current.record.isDraft) return false
            // Any one source is enough, but a note of only whitespace does not count.
            return current.photos.isNotEmpty() ||
                note.isNotBlank() ||
                observations.isNotEmpty() ||
                session?.pending != null
        }
}
