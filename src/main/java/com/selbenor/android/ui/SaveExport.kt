/*
 * Exports the active record's photos, resolved from relative paths to files, with its creation
 * time, aligner snapshot and day snapshot.
 */
package com.selbenor.android.ui

import com.selbenor.android.domain.alignerSnapshot
import com.selbenor.android.platform.PhotoLibraryExporter

internal suspend fun saveExport(model: RecordsViewModel, form: RecordsState, daySnapshot: Int?) {
    PhotoLibraryExporter.export(
        model.getApplication(),
        form.active!!.photos.map { model.repo.files.file(it.relativePath) },
        form.active!!.record.createdAt,
        alignerSnapshot(form.treatmentType, form.alignerNumber),
        daySnapshot,
    )
}
