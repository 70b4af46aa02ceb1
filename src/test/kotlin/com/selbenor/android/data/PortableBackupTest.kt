/*
 * Exports, imports and recovers portable backups with the services wired as YaJiApplication wires
 * them: a backup restores into an empty app, a damaged archive is refused with its message, and
 * an import cut short before its journal was deleted is undone by recover().
 */
package com.selbenor.android.data

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.selbenor.android.domain.RecordObservation
import com.selbenor.android.platform.PhotoImporter
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PortableBackupTest {
    /**
     * The same context backs the database, the photo directory and both preference files, so wipe
     * and open act on shared storage.
     */
    private val context: Application = ApplicationProvider.getApplicationContext()
    private lateinit var database: RecordDatabase
    private lateinit var repository: RecordRepository
    private lateinit var backup: PortableBackup
    private val recordId = UUID.randomUUID().toString()
    /**
     * The visit is saved before export and expected back unchanged after import.
     */
    private val visit = Appointment(
        id = UUID.randomUUID().toString(), date = "2024-03-02", completed = true, note = "复诊",
        adjustments = listOf("附件调整"), amount = "12.5", createdAt = 1_000L, updatedAt = 2_000L,
    )
    /**
     * Set by exported() and compared byte for byte after restore.
     */
    private lateinit var photoBytes: ByteArray

    /**
     * Wires the database with all four migrations, PhotoFiles and PhotoImporter. It runs again
     * after each wipe, so the fields always point at the current instances.
     */
    private fun open() {
        database = Room.databaseBuilder(context, RecordDatabase::class.java, "yaji-records.db")
            .addMigrations(RecordDatabase.MIGRATION_1_2, RecordDatabase.MIGRATION_2_3, RecordDatabase.MIGRATION_3_4, RecordDatabase.MIGRATION_4_5)
            .build()
        val files = PhotoFiles(File(context.filesDir, "record-photos"))
        val importer = PhotoImporter(context.contentResolver, files)
        repository = RecordRepository(database, files, importer::prepare)
        backup = PortableBackup(context = context, db = database, repo = repository)
    }

    /** Leaves an empty app: no database, photos or settings. */
    private fun wipe() {
        // Closes the database before deleting its file, so no open handle survives into the next
        // open().
        database.close()
        context.deleteDatabase("yaji-records.db")
        File(context.filesDir, "record-photos").deleteRecursively()
        // commit writes synchronously, so the cleared settings are in place before open() runs.
        listOf("treatment", "reminders").forEach { context.getSharedPreferences(it, 0).edit().clear().commit() }
        open()
    }

    @After fun close() = database.close()

    /** Exports a saved record with one photo, a past visit and some settings. */
    private fun exported(): File = runBlocking {
        // The database is opened here, so every test calls exported() first, and the @After
        // close() relies on that.
        open()
        val photo = UUID.randomUUID().toString()
        photoBytes = java.io.ByteArrayOutputStream().also {
            // A real 64×48 PNG, kept in photoBytes to compare against the restored file.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        repository.files.file("$photo.png").writeBytes(photoBytes)
        val observation = RecordObservation(UUID.randomUUID().toString(), "other", "牙龈出血", "", "左下", true)
        database.records().insert(RecordEntity(
            id = recordId, createdAt = 1_700_000_000_000L, note = "第一次", isDraft = false, alignerNumber = 3,
            observationsJson = RecordMetadata.encode(listOf(observation)), selectedViewsJson = RecordMetadata.views(listOf("front")),
        ))
        database.records().insertPhoto(PhotoEntity(photo, recordId, "front", "$photo.png", "$photo-thumb.jpg", 1_700_000_000_000L, "CAMERA"))
        ReminderPreferences(context).save(visit)
        context.getSharedPreferences("treatment", 0).edit().putString("type", "aligner").putInt("number", 5).commit()
        context.getSharedPreferences("reminders", 0).edit().putInt("visitHour", 9).commit()
        // export's result is the archive file that runBlocking returns.
        backup.export()
    }

    @Test fun exportedBackupImportsIntoEmptyApp() = runBlocking {
        val archive = exported()
        wipe()
        val prepared = backup.read(Uri.fromFile(archive))
        // Result(1, 1) stands for the single record and the single visit.
        assertEquals(PortableBackup.Result(1, 1), backup.apply(prepared, replaceSettings = true))
        val record = repository.all().single()
        assertEquals(recordId, record.record.id)
        assertEquals("第一次", record.record.note)
        assertEquals("牙龈出血", RecordMetadata.decode(record.record.observationsJson).single().title)
        val photo = record.photos.single()
        assertEquals("CAMERA", photo.source)
        // The photo file is restored byte for byte under its stored relative path.
        assertArrayEquals(photoBytes, repository.files.file(photo.relativePath).readBytes())
        assertTrue(repository.files.exists(photo.thumbnailPath))
        assertEquals(listOf(visit), ReminderPreferences(context).appointments())
        assertEquals(5, AppSettings(context).number)
        assertEquals(9, context.getSharedPreferences("reminders", 0).getInt("visitHour", 0))
        // Importing the same backup again skips the records and visits already present.
        assertEquals(PortableBackup.Result(0, 0), backup.apply(backup.read(Uri.fromFile(archive)), false))
    }

    @Test fun damagedArchiveIsRefusedWithItsMessage() {
        val archive = exported()
        // The first stored entry is data.json, whose bytes start at offset 39.
        val flipped = File(context.cacheDir, "flipped.zip").apply {
            // XOR with 1 flips the lowest bit of byte 40, one byte into data.json's stored data.
            writeBytes(archive.readBytes().also { it[40] = (it[40].toInt() xor 1).toByte() })
        }
        // A corrupted zip fails with this message, which differs from the checksum failure below,
        // so the two faults can be told apart.
        assertEquals("备份校验失败", assertThrows(IllegalArgumentException::class.java) { backup.prepare(flipped) }.message)
        // A well-formed zip whose data.json no longer matches the manifest's checksum.
        val entries = BackupArchive.read(archive)
        val edited = File(context.cacheDir, "edited.zip")
        // Rewrites every entry unchanged except data.json, which gets one trailing space, so the
        // zip stays valid and only the manifest checksum disagrees.
        BackupArchive.write(edited, entries.mapValues { (name, entry) ->
            val bytes = java.io.ByteArrayOutputStream().also { BackupArchive.copy(archive, entry, it) }.toByteArray()
            BackupArchive.Source(bytes = if (name == "data.json") bytes + ' '.code.toByte() else bytes)
        })
        assertEquals("备份文件校验失败", assertThrows(IllegalArgumentException::class.java) { backup.prepare(edited) }.message)
    }

    @Test fun interruptedImportIsRolledBackByRecover() = runBlocking {
        val archive = exported()
        wipe()
        context.getSharedPreferences("treatment", 0).edit().putInt("number", 2).commit()
        // Snapshots the settings after the wipe, with number 2, in the same form an import puts
        // into its journal before it changes anything.
        val before = JSONObject().put("treatment", backup.snapshot(AppSettings(context).preferences))
            .put("reminders", backup.snapshot(ReminderPreferences(context).preferences))
        // Replacing the settings sets number to 5, so recover must bring it back to 2.
        backup.apply(backup.read(Uri.fromFile(archive)), replaceSettings = true)
        val imported = repository.all()
        val names = imported.flatMap { it.photos }.flatMap { listOf(it.relativePath, it.thumbnailPath) }
        // What an import leaves behind when the process dies before it deletes its journal.
        backup.journal.writeText(before.put("ids", JSONArray(imported.map { it.record.id })).put("files", JSONArray(names)).toString())
        // Reads the journal: it removes the listed record IDs and files, writes back both settings
        // snapshots and then deletes the journal.
        backup.recover()
        assertTrue(repository.all().isEmpty())
        assertTrue(names.none { repository.files.file(it).exists() })
        assertEquals(2, AppSettings(context).number)
        assertTrue(ReminderPreferences(context).appointments().isEmpty())
        assertFalse(backup.journal.exists())
    }
}
