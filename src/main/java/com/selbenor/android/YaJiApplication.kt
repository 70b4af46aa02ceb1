/*
 * Holds the app-wide services, each built once on first access and shared by every screen:
 * billing, the Room record database, the record repository and the portable backup that reads
 * through both of the latter.
 */
package com.selbenor.android

import android.app.Application
import androidx.room.Room
import com.selbenor.android.billing.BillingController
import com.selbenor.android.data.PhotoFiles
import com.selbenor.android.data.PortableBackup
import com.selbenor.android.data.RecordDatabase
import com.selbenor.android.data.RecordRepository
import com.selbenor.android.platform.BrandWatermark
import com.selbenor.android.platform.PhotoImporter
import com.selbenor.android.ui.AppLanguage
import java.io.File

class YaJiApplication : Application() {
    val billing: BillingController by lazy {
        BillingController(this)
    }

    val database: RecordDatabase by lazy {
        // Each migration steps the file one version forward, so a database at version 1 runs all
        // four steps in order; with no destructive fallback, a gap in this chain makes Room fail
        // on open.
        Room.databaseBuilder(
            this,
            RecordDatabase::class.java,
            "yaji-records.db",
        )
            .addMigrations(
                RecordDatabase.MIGRATION_1_2,
                RecordDatabase.MIGRATION_2_3,
                RecordDatabase.MIGRATION_3_4,
                RecordDatabase.MIGRATION_4_5,
            )
            .build()
    }

    val backup: PortableBackup by lazy {
        // Declaring this before repository is fine, because lazy resolves repository only when
        // backup is first read.
        PortableBackup(context = this, db = database, repo = repository)
    }

    val repository: RecordRepository by lazy {
        // Record photos live in app-private storage under filesDir.
        val files = PhotoFiles(File(filesDir, "record-photos"))
        val importer = PhotoImporter(contentResolver, files)
        RecordRepository(database, files, importer::prepare)
    }

    override fun onCreate() {
        // Both initializers run once per process, before any activity starts.
        super.onCreate()
        BrandWatermark.initialize(this)
        AppLanguage.initialize(this)
    }
}
