/*
 * Exports every non-draft record, with its photo files, plus appointments and settings, as one zip
 * backup. As each record is serialised, its photos are registered in an ordered map from archive
 * path to source. data.json is added next, and every entry registered so far gets a size and
 * sha256 in the manifest. The manifest itself goes in last, so it never lists itself. The archive
 * is written to a new temp file in the cache directory and returned to the caller.
 */
package com.selbenor.android.data

import com.selbenor.android.ui.AppLanguage
import java.io.File
import java.time.Instant
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun PortableBackup.exportArchive(dao: RecordDao): File {
    // Export is refused with an IllegalStateException while the timer is running.
    check(!AppSettings(context).running) { "请先结束摘下计时" }
    // One timestamp feeds both the settings export and exportedAt, so the two always agree.
    val now = System.currentTimeMillis()
    // Insertion order is kept, so entries are listed as photos first, then data.json, then the
    // manifest.
    val sources = linkedMapOf<String, BackupArchive.Source>()
    val records = JSONArray()
    dao.all().filterNot { it.record.isDraft }.forEach { entity ->
        val record = entity.record
        val photos = JSONArray()
        entity.photos.forEach { photo ->
            val file = repo.files.file(photo.relativePath)
            // A missing or empty photo file aborts the whole export.
            check(file.isFile && file.length() > 0) { "照片文件缺失" }
            // For example, id p1 with file IMG.JPG becomes media/p1.jpg.
            val archivePath = "media/${photo.id}.${file.extension.lowercase()}"
            // Two photos that map to the same archive path fail here instead of one overwriting
            // the other.
            check(archivePath !in sources)
            sources[archivePath] = BackupArchive.Source(file = file)
            photos.put(JSONObject().put("id", photo.id).put("view", photo.targetId)
                .put("file", archivePath)
                .put("source", if (photo.source == "CAMERA") "camera" else "library")
                .put("createdAt", Instant.ofEpochMilli(photo.createdAt).toString()))
        }
        val observations = JSONArray()
        RecordMetadata.decode(record.observationsJson).forEach { observation ->
            val key = BackupVocabulary.canonical(observation.title, BackupVocabulary.observations)
            observations.put(JSONObject()
                .put("id", observation.id).put("category", observation.categoryId)
                .put("title", observation.title)
                .put("termKey", key.takeIf { it in BackupVocabulary.observations } ?: JSONObject.NULL)
                .put("location", observation.location).put("note", observation.note)
                .put("requiresAttention", observation.requiresAttention))
        }
        records.put(JSONObject()
            .put("id", record.id).put("createdAt", Instant.ofEpochMilli(record.createdAt).toString())
            .put("note", record.note)
            .put("views", JSONArray((JSONArray(record.selectedViewsJson).strings() +
                entity.photos.map { it.targetId }).distinct()))
            .put("observations", observations).put("photos", photos)
            .put("alignerDay", record.alignerDay ?: JSONObject.NULL)
            .put("alignerNumber", record.alignerNumber ?: JSONObject.NULL)
            .put("tags", record.legacyTags).put("painScore", record.painScore)
            .put("contentLanguage", record.contentLanguage ?: JSONObject.NULL)
            .put("treatmentStage", record.treatmentStage ?: JSONObject.NULL))
    }
    val appointments = JSONArray(ReminderPreferences(context).appointments().map { item ->
        item.json().apply {
            put("createdAt", Instant.ofEpochMilli(item.createdAt).toString())
            put("updatedAt", Instant.ofEpochMilli(item.updatedAt).toString())
            remove("completed")
            // Each adjustment text is paired with the first vocabulary key whose value matches it
            // exactly, or null if none does.
            put("adjustmentTerms", JSONArray(item.adjustments.map { value ->
                JSONObject().put("text", value).put("id", BackupVocabulary.adjustments.entries
                    .firstOrNull { it.value == value }?.key ?: JSONObject.NULL)
            }))
        }
    })
    val dataJson = JSONObject().put("records", records).put("appointments", appointments)
        .put("settings", PortableSettings.export(context, now))
    val dataBytes = dataJson.toString().toByteArray()
    sources["data.json"] = BackupArchive.Source(bytes = dataBytes)
    val files = JSONObject()
    sources.forEach { (path, source) -> files.put(path, JSONObject()
        .put("size", source.size).put("sha256", source.open().use(BackupArchive::hash))) }
    val manifest = JSONObject().put("format", "yaji-backup").put("schemaMajor", 1)
        .put("schemaMinor", 2).put("exportedAt", Instant.ofEpochMilli(now).toString())
        .put("sourceAppVersion", "0.20.36")
        .put("timeZone", ZoneId.systemDefault().id).put("sourceLanguage", AppLanguage.code())
        .put("vocabulary", BackupVocabulary.vocabulary()).put("files", files).toString()
        .toByteArray()
    sources["manifest.json"] = BackupArchive.Source(bytes = manifest)
    val archive = File.createTempFile("yaji-backup-", ".zip", context.cacheDir)
    BackupArchive.write(archive, sources)
    return archive
}
