/*
 * Imports a prepared portable backup into the local database, photo store and preference files,
 * adding only records and appointments not already present. It calls rollback first and refuses to
 * run while a timer is active, then filters the opened backup against existing ids and gives every
 * imported photo fresh unique file names. A journal of added record ids, reserved file names and
 * snapshots of both preference sets is written before any photo is copied. Photos and thumbnails
 * are written next, then database and preference changes run in one Room transaction, and the
 * journal is deleted afterwards.
 */
package com.selbenor.android.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.room.withTransaction
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun PortableBackup.run(dao: RecordDao, prepared: PortableBackup.Prepared, replaceSettings: Boolean): PortableBackup.Result {
    rollback(dao)
    if (AppSettings(context).running) throw IllegalStateException("请先结束摘下计时")
    val opened = prepare(prepared.file)
    val existingRecordIds = dao.all().map { it.record.id }.toSet()
    val existingPhotoIds = dao.allPhotos().map { it.id }.toSet()
    // Records whose id already exists locally are skipped rather than overwritten.
    val measured = opened.records.filterNot { existingRecordIds.contains(it.record.id) }
    val importedPhotos = measured.flatMap { it.photos }
    // Existing photos stay unchanged, so an imported photo id that matches one would clash.
    if (importedPhotos.any { existingPhotoIds.contains(it.id) }) throw IllegalArgumentException("照片标识冲突")
    val reminders = ReminderPreferences(context)
    val existingVisits = reminders.appointments()
    // Appointments are matched by id, and existing ones are kept as they are.
    val importedVisits = opened.visits.filterNot { existingVisits.any { old -> old.id == it.id } }
    // At most one upcoming appointment may exist after the import.
    if ((importedVisits + existingVisits).count { it.status == "upcoming" } > 1) throw IllegalArgumentException("本机已有下次预约")
    val reservedPaths = mutableListOf<String>()
    val photoNames = measured.map { item ->
        item.copy(photos = item.photos.map { photo ->
            var filename: String
            var thumbnail: String
            // Retries until neither name exists on disk or was reserved earlier in this import;
            // for example "a.JPEG" becomes "<uuid>.jpeg" with thumbnail "<uuid>-thumb.jpg".
            do {
                val id = UUID.randomUUID().toString(); val extension = photo.relativePath.substringAfterLast('.').lowercase(Locale.ROOT); filename = "$id.$extension"; thumbnail = "$id-thumb.jpg"
            } while (repo.files.file(filename).exists() || repo.files.file(thumbnail).exists() || filename in reservedPaths || thumbnail in reservedPaths)
            reservedPaths += filename; reservedPaths += thumbnail; photo.copy(relativePath = filename, thumbnailPath = thumbnail)
        })
    }
    // Journal of what the import adds, written before any photo file is copied.
    val journal = JSONObject().put("ids", JSONArray(measured.map { it.record.id })).put("files", JSONArray(reservedPaths)).put("treatment", snapshot(AppSettings(context).preferences)).put("reminders", snapshot(reminders.preferences))
    // Writing, syncing, then renaming means the journal appears either complete or not at all.
    val stagedJournal = File(context.filesDir, "portable-import-journal.part")
    FileOutputStream(stagedJournal).use { it.write(journal.toString().toByteArray()); it.fd.sync() }
    check(stagedJournal.renameTo(this.journal))
    try {
        for ((record, renamed) in measured.zip(photoNames)) record.photos.zip(renamed.photos).forEach { (old, new) ->
            val photo = opened.entries.getValue(old.relativePath); val destination = repo.files.file(new.relativePath); check(!destination.exists())
            FileOutputStream(destination).use { output -> BackupArchive.copy(opened.file, photo, output); output.fd.sync() }
            val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }; BitmapFactory.decodeFile(destination.path, size)
            // Bounds are read first without decoding pixels; the sample size doubles until the
            // longest side fits 512, so 4000x3000 steps 1, 2, 4, 8 and decodes at 500x375.
            require(size.outWidth > 0 && size.outHeight > 0 && size.outWidth.toLong() * size.outHeight <= 100_000_000) { "无效照片" }; val sample = BitmapFactory.Options().apply { inSampleSize = 1; while (maxOf(size.outWidth, size.outHeight) / inSampleSize > 512) inSampleSize *= 2 }
            val bitmap = BitmapFactory.decodeFile(destination.path, sample) ?: throw IllegalArgumentException("无法读取照片")
            try {
                FileOutputStream(repo.files.file(new.thumbnailPath)).use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it)); it.fd.sync() }
            } finally {
                // Recycling in finally frees the bitmap even when compression fails.
                bitmap.recycle()
            }
        }
        db.withTransaction {
            PortableBackupRestore(photoNames, reminders, existingVisits, importedVisits, this, opened, replaceSettings, dao).run()
        }
        check(this.journal.delete())
        return PortableBackup.Result(measured.size, importedVisits.size)
    } catch (error: Exception) {
        // NonCancellable lets rollback finish even if the coroutine was cancelled; the original
        // error is then rethrown.
        withContext(NonCancellable) { rollback(dao) }; throw error
    }
}
