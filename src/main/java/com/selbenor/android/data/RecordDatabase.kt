/*
 * Room database declaration holding records and photos at schema version 5. The companion object
 * provides the manual migrations that upgrade older installs step by step, one version at a time.
 */
package com.selbenor.android.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The version must be one past the newest migration's end version, or Room cannot find a complete
 * upgrade path.
 */
@Database(entities = [RecordEntity::class, PhotoEntity::class], version = 5, exportSchema = false)
abstract class RecordDatabase : RoomDatabase() {
    abstract fun records(): RecordDao

    companion object {
        /**
         * The migrations run as a chain from 1 to 5; each one only adds columns to records, so
         * existing rows and photos are kept.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite accepts an added NOT NULL column only when it has a non-null default,
                // which also fills existing rows with an empty list.
                db.execSQL("ALTER TABLE records ADD COLUMN observationsJson TEXT NOT NULL DEFAULT '[]'")
                db.execSQL("ALTER TABLE records ADD COLUMN selectedViewsJson TEXT NOT NULL DEFAULT '[]'")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE records ADD COLUMN alignerDay INTEGER DEFAULT NULL")
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // These defaults must match the ones expected during schema validation, or opening
                // an upgraded database fails.
                db.execSQL("ALTER TABLE records ADD COLUMN contentLanguage TEXT DEFAULT NULL")
                db.execSQL("ALTER TABLE records ADD COLUMN legacyTags TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE records ADD COLUMN painScore INTEGER NOT NULL DEFAULT 0")
            }
        }

        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE records ADD COLUMN treatmentStage TEXT DEFAULT NULL")
            }
        }
    }
}
