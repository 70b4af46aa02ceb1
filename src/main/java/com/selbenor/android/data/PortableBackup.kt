/*
 * Imports and exports the app's portable zip backup. An import first copies the chosen document
 * into a cache file, then checks it in prepare() against the manifest's catalog and checksums, and
 * parses records, photos, appointments and settings into a Prepared value. Export, apply and
 * recover all run inside repo.exclusive while holding AppSettings.timerLock, and hand the work to
 * top-level functions. The journal file holds record ids, preference snapshots and file names, so
 * that rollback() can undo a half-finished import. snapshot() and restore() turn SharedPreferences
 * into type-tagged JSON and back for that journal.
 */
package com.selbenor.android.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.room.withTransaction
import com.selbenor.android.domain.RecordObservation
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own besides the journal path; every operation that changes data must go
 * through repo.exclusive and AppSettings.timerLock.
 */
class PortableBackup(
    internal val context: Context,
    internal val db: RecordDatabase,
    internal val repo: RecordRepository,
) {
    // Records what an import added so that an interrupted import can be rolled back.
    internal val journal get() = File(context.filesDir, "portable-import-journal.json")

    private fun JSONObject.array(key: String) = getJSONArray(key)

    internal fun JSONArray.strings() = List(length()) { getString(it) }

    /**
     * Parses the text as a UUID and requires that printing it back gives the same text, ignoring
     * case, so "1-2-3-4-5" is rejected because it prints as "00000001-0002-…"; the result is the
     * lowercased input.
     */
    private fun String.uuid() = require(UUID.fromString(this).toString().equals(this, true)).let { lowercase() }

    /**
     * Expects an ISO-8601 instant and returns epoch milliseconds; instants before 1970 are
     * rejected.
     */
    private fun String.instant() = Instant.parse(this).toEpochMilli().also { require(it >= 0) }

    /**
     * Unlike optString, which gives "" for a missing key, this returns Kotlin null for both a
     * missing key and a JSON null.
     */
    private fun JSONObject.nullableString(key: String) = if (!has(key) || isNull(key)) null else getString(key)

    data class Prepared(
        val file: File, val entries: Map<String, BackupArchive.Entry>,
        val records: List<RecordWithPhotos>, val visits: List<Appointment>,
        val settings: JSONObject, val exportedAt: String, val photoCount: Int,
    )

    suspend fun read(uri: Uri): Prepared = withContext(Dispatchers.IO) {
        // Imports are refused while the timer in AppSettings is running.
        check(!AppSettings(context).running) { "请先结束摘下计时" }
        val temporary = File.createTempFile("yaji-import-", ".zip", context.cacheDir)
        try {
            context.contentResolver.openInputStream(uri)!!.use { source ->
                temporary.outputStream().use { sink ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                    var total = 0L
                    while (true) {
                        // InputStream.read returns -1 at end of stream, which ends the loop.
                        val read = source.read(buffer).takeIf { it >= 0 } ?: break
                        total += read
                        // The running total is checked before each write, so no more than 256 MiB
                        // ever reaches the disk before the import fails.
                        require(total <= BackupArchive.LIMIT) { "备份超过 256 MiB" }
                        sink.write(buffer, 0, read)
                    }
                    // Forces the copy onto storage before the archive is parsed.
                    sink.fd.sync()
                }
            }
            // On success the temporary file is kept and passed on in Prepared.file, so from then
            // on it belongs to the caller.
            prepare(temporary)
        } catch (error: Exception) {
            // Any failure, the size limit included, removes the partial copy before the exception
            // is thrown again.
            temporary.delete()
            throw error
        }
    }

    fun prepare(file: File): Prepared {
        val entries = BackupArchive.read(file)
        val manifest = JSONObject(String(BackupArchive.jsonBytes(file, entries.getValue("manifest.json")), Charsets.UTF_8))
        // Requires integral numbers before getInt is called, because getInt would turn 1.5 into 1
        // and would accept the string "1".
        require(listOf("schemaMajor", "schemaMinor").all { key ->
            val value = manifest.get(key)
            value is Number && value.toDouble().let { it.isFinite() && it % 1.0 == 0.0 }
        })
        require(manifest.getString("format") == "yaji-backup" &&
            manifest.getInt("schemaMajor") == 1) { "不支持的备份版本" }
        require(manifest.getInt("schemaMinor") >= 0)
        // Parsed only to validate it; the original string is kept for Prepared.
        val exportedAt = manifest.getString("exportedAt").also { it.instant() }
        // Throws on an unknown zone id; the result is not used.
        ZoneId.of(manifest.getString("timeZone"))
        val catalog = manifest.getJSONObject("files")
        // The catalog must list every archive entry except the manifest itself, data.json
        // included, with nothing missing and nothing extra.
        require(catalog.keys().asSequence().toSet() == entries.keys - "manifest.json") { "备份文件清单不一致" }
        catalog.keys().forEach { path ->
            val expected = catalog.getJSONObject(path)
            val actual = entries.getValue(path)
            // Sizes must match exactly; hex digests are compared without regard to case.
            require(expected.getLong("size") == actual.size &&
                expected.getString("sha256").equals(actual.sha256, true)) { "备份文件校验失败" }
        }
        val data = JSONObject(String(BackupArchive.jsonBytes(file, entries.getValue("data.json")), Charsets.UTF_8))
        val vocabulary = manifest.optJSONObject("vocabulary")
        // These sets span all records, so record and photo ids must be unique across the whole
        // backup; observation ids are only unique within one record.
        val recordIds = linkedSetOf<String>()
        val photoIds = linkedSetOf<String>()
        val referencedMedia = linkedSetOf<String>()
        val records = data.array("records").let { records ->
            List(records.length()) { index ->
                val record = records.getJSONObject(index)
                val recordId = record.getString("id").uuid().also { require(recordIds.add(it)) }
                // Views are optional, but each must be non-blank, under 256 characters, and listed
                // only once.
                val selectedViews = record.optJSONArray("views")?.strings().orEmpty()
                require(selectedViews.distinct().size == selectedViews.size &&
                    selectedViews.all { it.isNotBlank() && it.length < 256 })
                val observationIds = linkedSetOf<String>()
                val observations = (record.optJSONArray("observations") ?: JSONArray()).let { values ->
                    List(values.length()) { itemIndex ->
                        val item = values.getJSONObject(itemIndex)
                        // A known termKey is kept as it is; otherwise the term is mapped from its
                        // title using the manifest's vocabulary, so "title" is required only in
                        // that case.
                        RecordObservation(
                            id = item.getString("id").uuid().also { require(observationIds.add(it)) },
                            categoryId = item.optString("category", "other"),
                            title = item.optString("termKey").takeIf { it in BackupVocabulary.observations }
                                ?: BackupVocabulary.canonical(item.getString("title"), BackupVocabulary.observations, vocabulary),
                            location = item.optString("location"),
                            note = item.optString("note"),
                            requiresAttention = item.optBoolean("requiresAttention"),
                        )
                    }
                }
                // Each view can have at most one photo in a record.
                val photoViews = linkedSetOf<String>()
                val photos = record.array("photos").let { photos ->
                    List(photos.length()) { photoIndex ->
                        val photo = photos.getJSONObject(photoIndex)
                        val photoId = photo.getString("id").uuid().also { require(photoIds.add(it)) }
                        val view = photo.getString("view")
                        require(view.isNotBlank() && view.length < 256 && photoViews.add(view))
                        val path = photo.getString("file")
                        val extension = path.substringAfterLast('.').lowercase()
                        // Accepts only a direct child of media/ with an allowed extension that
                        // exists in the archive, so "media/a.jpg" passes and "media/x/a.jpg"
                        // fails; the path is recorded as referenced only after the check passes.
                        require(path.startsWith("media/") && path.split('/').size == 2 &&
                            extension in setOf("jpg", "jpeg", "png", "heic") &&
                            path in entries).also { referencedMedia += path }
                        val source = photo.getString("source")
                        require(source == "camera" || source == "library")
                        PhotoEntity(
                            photoId,
                            recordId,
                            view,
                            path,
                            "",
                            photo.getString("createdAt").instant(),
                            if (source == "camera") "CAMERA" else "PHOTO_LIBRARY",
                        )
                    }
                }
                // Imported records are never drafts. Their views are the union of the listed
                // views and the photos' targetIds. A missing painScore becomes 0, and an aligner
                // number, if present, must be between 1 and 1000.
                RecordEntity(
                    id = recordId,
                    createdAt = record.getString("createdAt").instant(),
                    note = record.optString("note"),
                    isDraft = false,
                    alignerNumber = record.takeIf { it.has("alignerNumber") && !it.isNull("alignerNumber") }
                        ?.getInt("alignerNumber")?.also { require(it in 1..1000) },
                    alignerDay = record.takeIf { it.has("alignerDay") && !it.isNull("alignerDay") }
                        ?.getInt("alignerDay")?.also { require(it > 0) },
                    observationsJson = RecordMetadata.encode(observations, true),
                    selectedViewsJson = RecordMetadata.views((selectedViews + photos.map(PhotoEntity::targetId)).distinct()),
                    contentLanguage = record.nullableString("contentLanguage"),
                    legacyTags = record.optString("tags"),
                    painScore = record.optInt("painScore"),
                    treatmentStage = record.nullableString("treatmentStage"),
                ) to photos
            }.map { RecordWithPhotos(it.first, it.second) }
        }
        // Together with the catalog check, this means the archive holds exactly the two JSON files
        // plus media that some photo references.
        require(entries.keys == referencedMedia + setOf("manifest.json", "data.json")) { "备份含未引用文件" }
        val visitIds = linkedSetOf<String>()
        val visits = data.array("appointments").let { values ->
            List(values.length()) { index ->
                val visit = values.getJSONObject(index)
                val id = visit.getString("id").uuid().also { require(visitIds.add(it)) }
                val adjustments = visit.optJSONArray("adjustments")?.strings().orEmpty()
                // Structured adjustmentTerms take precedence: each is looked up by id, then mapped
                // from its text. Without them, the plain adjustment strings are mapped instead.
                val terms = visit.optJSONArray("adjustmentTerms")?.let { saved ->
                    List(saved.length()) { itemIndex ->
                        saved.getJSONObject(itemIndex).let { item ->
                            BackupVocabulary.adjustments[item.optString("id")]
                                ?: BackupVocabulary.canonical(item.getString("text"), BackupVocabulary.adjustments.values.toSet(), vocabulary)
                        }
                    }
                } ?: adjustments.map {
                    BackupVocabulary.canonical(it, BackupVocabulary.adjustments.values.toSet(), vocabulary)
                }
                // A missing status counts as "past". Missing creation and update times become 0.
                Appointment(
                    id = id,
                    date = visit.getString("date"),
                    completed = visit.optString("status", "past") == "past",
                    note = visit.optString("note"),
                    status = visit.optString("status", "past"),
                    adjustments = terms,
                    amount = visit.optString("amount"),
                    currency = visit.optString("currency", "CNY"),
                    expenseOnly = visit.optBoolean("expenseOnly"),
                    createdAt = if (visit.has("createdAt")) visit.getString("createdAt").instant() else 0L,
                    updatedAt = if (visit.has("updatedAt")) visit.getString("updatedAt").instant() else 0L,
                    contentLanguage = visit.nullableString("contentLanguage"),
                    expenseItems = visit.takeIf { it.has("expenseItems") }
                        ?.getJSONArray("expenseItems")?.let { VisitExpense.decode(it) },
                ).validated()
            }
        }
        // A backup may describe at most one upcoming appointment.
        require(visits.count { it.status == "upcoming" } <= 1) { "备份包含多个下次预约" }
        // A backup without settings gives an empty object, which is still validated.
        val settings = data.optJSONObject("settings") ?: JSONObject()
        PortableSettings.validate(settings)
        // photoCount counts distinct photo ids across all records.
        return Prepared(file, entries, records, visits, settings, exportedAt, photoIds.size)
    }

    suspend fun export(): File = repo.exclusive { dao ->
        synchronized(AppSettings.timerLock) {
            // Code inside a synchronized block cannot suspend, so the export runs in runBlocking
            // and holds the lock until it finishes.
            runBlocking { exportArchive(dao) }
        }
    }
    /**
     * Each preference is stored as {"type", "value"}, for example a Long 5 becomes
     * {"type":"long","value":5}; string sets become JSON arrays, and any other value is tagged
     * "string".
     */
    internal fun snapshot(preferences: SharedPreferences) = JSONObject().apply {
        preferences.all.forEach { (key, value) ->
            val type = when (value) { is Boolean -> "bool"; is Int -> "int"; is Long -> "long"; is Float -> "float"; is Set<*> -> "set"; else -> "string" }
            put(key, JSONObject().put("type", type).put("value", if (value is Set<*>)
                org.json.JSONArray(value.toList()) else value))
        }
    }
    /**
     * Clears every existing key first, so the preferences end up exactly as the snapshot. Floats
     * come back through getDouble. A false result from commit fails the check.
     */
    private fun restore(preferences: SharedPreferences, values: JSONObject) = check(preferences.edit().clear().run {
        values.keys().forEach { key ->
            val payload = values.getJSONObject(key)
            when (payload.getString("type")) {
                "bool" -> putBoolean(key, payload.getBoolean("value"))
                "int" -> putInt(key, payload.getInt("value"))
                "long" -> putLong(key, payload.getLong("value"))
                "float" -> putFloat(key, payload.getDouble("value").toFloat())
                "set" -> putStringSet(key, payload.getJSONArray("value").strings().toSet())
                else -> putString(key, payload.getString("value"))
            }
        }
        commit()
    }) { "无法恢复原有设置" }

    suspend fun rollback(dao: RecordDao) {
        // Without a journal there is no import to undo.
        if (!journal.exists()) return
        val saved = JSONObject(journal.readText())
        // All journaled records are deleted in one transaction before the settings and files are
        // touched.
        db.withTransaction { saved.getJSONArray("ids").strings().forEach { dao.delete(it) } }
        restore(AppSettings(context).preferences, saved.getJSONObject("treatment"))
        restore(ReminderPreferences(context).preferences, saved.getJSONObject("reminders"))
        saved.getJSONArray("files").strings().forEach { name ->
            val file = repo.files.file(name)
            // A file that is already gone is fine; one that exists must be deleted.
            check(!file.exists() || file.delete())
        }
        // The journal is deleted last, so an interruption at any earlier step leaves it in place
        // and the rollback can run again.
        check(journal.delete())
    }

    suspend fun recover() {
        repo.exclusive { dao ->
            synchronized(AppSettings.timerLock) {
                // Uses the same locking as export, so recovery never runs at the same time as an
                // import or the timer.
                runBlocking { recoverRollback(dao) }
            }
        }
    }

    /**
     * Called before a saved record is edited: rolls back any half-finished import first, so the
     * edit never builds on rows or files that a later rollback would remove; throws if it cannot.
     */
    suspend fun requireSafeState() = recover()

    suspend fun apply(prepared: Prepared, replaceSettings: Boolean): Result =
        repo.exclusive { dao ->
            synchronized(AppSettings.timerLock) {
                // The import is applied while both locks are held; replaceSettings is passed
                // through to decide whether the backup's settings are used.
                runBlocking { this@PortableBackup.run(dao, prepared, replaceSettings) }
            }
        }

    /**
     * Counts of the records and appointments that the import applied.
     */
    data class Result(val records: Int, val visits: Int)
}
