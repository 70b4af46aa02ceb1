/*
 * Robolectric tests of the record store, built as YaJiApplication builds it: the Room database with
 * its four migrations, PhotoFiles under filesDir and PhotoImporter as the repository's importer.
 */
package com.selbenor.android.data

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.selbenor.android.domain.CaptureTarget
import com.selbenor.android.platform.PhotoImporter
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecordStoreTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Lazy, so the migration test can write its version-1 file before Room first opens the
     * database.
     */
    private val database: RecordDatabase by lazy {
        Room.databaseBuilder(app, RecordDatabase::class.java, "yaji-records.db")
            .addMigrations(
                RecordDatabase.MIGRATION_1_2,
                RecordDatabase.MIGRATION_2_3,
                RecordDatabase.MIGRATION_3_4,
                RecordDatabase.MIGRATION_4_5,
            )
            .build()
    }
    private val files by lazy { PhotoFiles(File(app.filesDir, "record-photos")) }
    /**
     * The repository imports photos through PhotoImporter.prepare, as the app does.
     */
    private val repository by lazy { RecordRepository(database, files, PhotoImporter(app.contentResolver, files)::prepare) }

    @After
    fun close() = database.close()

    /** A small real JPEG, written without Android graphics, passed by file:// Uri as the app does. */
    private fun jpeg(): Uri {
        val file = File(app.cacheDir, "picked.jpg")
        // Uses java.awt and ImageIO, which work on the plain JVM without Robolectric's native
        // graphics.
        ImageIO.write(BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB), "jpg", file)
        return Uri.fromFile(file)
    }

    private suspend fun savedRecord(): RecordWithPhotos {
        val draft = repository.startDraft()
        repository.importPhoto(draft.record.id, CaptureTarget.FRONT_BITE, jpeg())
        // The note is passed with padding and read back as "note", so save trims it.
        repository.save(draft.record.id, " note ", alignerNumber = 3, alignerDay = 2)
        return repository.all().single()
    }

    @Test
    fun version1DatabaseMigratesToVersion5() = runBlocking {
        // Builds the version-1 schema by hand, with the records and photos tables, their indexes
        // and one row.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("yaji-records.db").apply { parentFile?.mkdirs() }, null).use { old ->
            old.execSQL("CREATE TABLE records (id TEXT NOT NULL, createdAt INTEGER NOT NULL, note TEXT NOT NULL, isDraft INTEGER NOT NULL, alignerNumber INTEGER, PRIMARY KEY(id))")
            old.execSQL("CREATE TABLE photos (id TEXT NOT NULL, recordId TEXT NOT NULL, targetId TEXT NOT NULL, relativePath TEXT NOT NULL, thumbnailPath TEXT NOT NULL, createdAt INTEGER NOT NULL, source TEXT NOT NULL, PRIMARY KEY(id), FOREIGN KEY(recordId) REFERENCES records(id) ON UPDATE NO ACTION ON DELETE CASCADE)")
            old.execSQL("CREATE INDEX index_photos_recordId ON photos (recordId)")
            old.execSQL("CREATE UNIQUE INDEX index_photos_recordId_targetId ON photos (recordId, targetId)")
            old.execSQL("INSERT INTO records VALUES (?, ?, ?, ?, ?)", arrayOf<Any?>("r1", 5L, "old", 0, 7))
            // Setting version 1 makes Room run MIGRATION_1_2 through MIGRATION_4_5 on first open.
            old.version = 1
        }
        // The first use of database opens the file, which runs the migrations before the query.
        val record = database.records().get("r1")!!.record
        // The row equals a RecordEntity built with defaults for every column missing from version
        // 1.
        assertEquals(RecordEntity("r1", 5L, "old", isDraft = false, alignerNumber = 7), record)
    }

    @Test
    fun savedDraftIsReadBackWithItsPhotoFile() = runBlocking {
        val saved = savedRecord()
        assertFalse(saved.record.isDraft)
        assertEquals("note", saved.record.note)
        assertEquals(2, saved.record.alignerDay)
        // selectedViewsJson is derived from the imported photo's target and holds its stableId.
        assertEquals("[\"${CaptureTarget.FRONT_BITE.stableId}\"]", saved.record.selectedViewsJson)
        val photo = saved.photos.single()
        assertEquals(CaptureTarget.FRONT_BITE.stableId, photo.targetId)
        assertTrue(files.exists(photo.relativePath) && files.exists(photo.thumbnailPath))
    }

    @Test
    fun deletingARecordRemovesItsPhotoFiles() = runBlocking {
        val photo = savedRecord().photos.single()
        // delete reports true for an existing record.
        assertTrue(repository.delete(photo.recordId))
        assertTrue(repository.all().isEmpty() && database.records().allPhotos().isEmpty())
        assertFalse(files.file(photo.relativePath).exists() || files.file(photo.thumbnailPath).exists())
    }

    @Test
    fun discardingAnEditCopyKeepsTheOriginalsFiles() = runBlocking {
        val photo = savedRecord().photos.single()
        // beginEdit creates a separate copy record. Deleting that copy must leave the original's
        // photo row and both of its files in place.
        val copy = repository.beginEdit(photo.recordId)
        repository.delete(copy.record.id)
        assertEquals(listOf(photo), repository.all().single().photos)
        assertTrue(files.exists(photo.relativePath) && files.exists(photo.thumbnailPath))
    }
}
