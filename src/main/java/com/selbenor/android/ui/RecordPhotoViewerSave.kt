/*
 * Exports the single photo file at path to the device photo library, passing along the record's
 * creation time, aligner number and aligner day.
 */
package com.selbenor.android.ui

import android.content.Context
import com.selbenor.android.data.RecordWithPhotos
import com.selbenor.android.platform.PhotoLibraryExporter
import java.io.File

internal fun saveRecordPhotoToLibrary(context: Context, path: String, record: RecordWithPhotos) {
    PhotoLibraryExporter.export(context, listOf(File(path)), record.record.createdAt, record.record.alignerNumber, record.record.alignerDay)
}
