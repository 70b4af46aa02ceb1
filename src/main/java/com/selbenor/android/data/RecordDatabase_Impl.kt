/*
 * Room implementation of RecordDatabase. It creates both tables with their index and foreign key
 * on first install and enables foreign keys on every open. Before use, it checks that the tables
 * read from disk exactly match the expected columns, defaults, keys and indices. It also sets up
 * change tracking over both tables and hands out a single RecordDao instance.
 */
package com.selbenor.android.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "FunctionName", "LocalVariableName", "RedundantSuppression", "RedundantUnitReturnType")
public class RecordDatabase_Impl : RecordDatabase() {
  /**
   * The DAO is built once, on the first call to records(), and then reused.
   */
  private val _recordDao: Lazy<RecordDao> = lazy {
    RecordDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first hash is the value stored in room_master_table by createAllTables and checked
    // against the stored value on later opens.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(5,
        "c11e303b07a2f667420e42697d6f0d92", "93fc84d8f129c335076e38e8792eb6b1") {
      public override fun createAllTables(connection: SQLiteConnection): Unit {
        // Column types and defaults match those added by the migrations, so a fresh install and an
        // upgraded database end up with the same schema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `records` (`id` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `note` TEXT NOT NULL, `isDraft` INTEGER NOT NULL, `alignerNumber` INTEGER, `alignerDay` INTEGER DEFAULT NULL, `observationsJson` TEXT NOT NULL DEFAULT '[]', `selectedViewsJson` TEXT NOT NULL DEFAULT '[]', `contentLanguage` TEXT DEFAULT NULL, `legacyTags` TEXT NOT NULL DEFAULT '', `painScore` INTEGER NOT NULL DEFAULT 0, `treatmentStage` TEXT DEFAULT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `photos` (`id` TEXT NOT NULL, `recordId` TEXT NOT NULL, `targetId` TEXT NOT NULL, `relativePath` TEXT NOT NULL, `thumbnailPath` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `source` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`recordId`) REFERENCES `records`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_photos_recordId` ON `photos` (`recordId`)")
        // Allows at most one photo per target within a record, which is what makes insertPhoto
        // with REPLACE overwrite the earlier photo.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_photos_recordId_targetId` ON `photos` (`recordId`, `targetId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The master table keeps a single row under the fixed id 42, and INSERT OR REPLACE
        // overwrites it.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c11e303b07a2f667420e42697d6f0d92')")
      }

      public override fun dropAllTables(connection: SQLiteConnection): Unit {
        connection.execSQL("DROP TABLE IF EXISTS `records`")
        connection.execSQL("DROP TABLE IF EXISTS `photos`")
      }

      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      public override fun onOpen(connection: SQLiteConnection): Unit {
        // SQLite leaves foreign key enforcement off on each new connection, so without this the
        // cascade on photos would not run.
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        // Removes FTS sync triggers before migrating; no FTS tables are declared here.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      // Builds the expected TableInfo for each table and compares it with what read() finds on the
      // connection, returning false with both descriptions at the first mismatch.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsRecords: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, type, notNull, primary key position, default value and created-from;
        // id is key position 1.
        _columnsRecords.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsRecords.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsRecords.put("note", TableInfo.Column("note", "TEXT", true, 0, null, 1))
        _columnsRecords.put("isDraft", TableInfo.Column("isDraft", "INTEGER", true, 0, null, 1))
        _columnsRecords.put("alignerNumber", TableInfo.Column("alignerNumber", "INTEGER", false, 0,
            null, 1))
        // The default is the text "NULL", matching what ALTER TABLE in migration 2 to 3 records
        // for this column.
        _columnsRecords.put("alignerDay", TableInfo.Column("alignerDay", "INTEGER", false, 0,
            "NULL", 1))
        _columnsRecords.put("observationsJson", TableInfo.Column("observationsJson", "TEXT", true,
            0, "'[]'", 1))
        _columnsRecords.put("selectedViewsJson", TableInfo.Column("selectedViewsJson", "TEXT", true,
            0, "'[]'", 1))
        _columnsRecords.put("contentLanguage", TableInfo.Column("contentLanguage", "TEXT", false, 0,
            "NULL", 1))
        _columnsRecords.put("legacyTags", TableInfo.Column("legacyTags", "TEXT", true, 0, "''", 1))
        _columnsRecords.put("painScore", TableInfo.Column("painScore", "INTEGER", true, 0, "0", 1))
        _columnsRecords.put("treatmentStage", TableInfo.Column("treatmentStage", "TEXT", false, 0,
            "NULL", 1))
        val _foreignKeysRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The records table has no foreign keys or indices of its own.
        val _indicesRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRecords: TableInfo = TableInfo("records", _columnsRecords, _foreignKeysRecords,
            _indicesRecords)
        val _existingRecords: TableInfo = read(connection, "records")
        if (!_infoRecords.equals(_existingRecords)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |records(com.selbenor.android.data.RecordEntity).
              | Expected:
              |""".trimMargin() + _infoRecords + """
              |
              | Found:
              |""".trimMargin() + _existingRecords)
        }
        val _columnsPhotos: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPhotos.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsPhotos.put("recordId", TableInfo.Column("recordId", "TEXT", true, 0, null, 1))
        _columnsPhotos.put("targetId", TableInfo.Column("targetId", "TEXT", true, 0, null, 1))
        _columnsPhotos.put("relativePath", TableInfo.Column("relativePath", "TEXT", true, 0, null,
            1))
        _columnsPhotos.put("thumbnailPath", TableInfo.Column("thumbnailPath", "TEXT", true, 0, null,
            1))
        _columnsPhotos.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsPhotos.put("source", TableInfo.Column("source", "TEXT", true, 0, null, 1))
        val _foreignKeysPhotos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Arguments are the referenced table, ON DELETE, ON UPDATE, the local columns and the
        // referenced columns.
        _foreignKeysPhotos.add(TableInfo.ForeignKey("records", "CASCADE", "NO ACTION",
            listOf("recordId"), listOf("id")))
        val _indicesPhotos: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPhotos.add(TableInfo.Index("index_photos_recordId", false, listOf("recordId"),
            listOf("ASC")))
        // The unique composite index, listed in key order with both columns ascending.
        _indicesPhotos.add(TableInfo.Index("index_photos_recordId_targetId", true,
            listOf("recordId", "targetId"), listOf("ASC", "ASC")))
        val _infoPhotos: TableInfo = TableInfo("photos", _columnsPhotos, _foreignKeysPhotos,
            _indicesPhotos)
        val _existingPhotos: TableInfo = read(connection, "photos")
        if (!_infoPhotos.equals(_existingPhotos)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |photos(com.selbenor.android.data.PhotoEntity).
              | Expected:
              |""".trimMargin() + _infoPhotos + """
              |
              | Found:
              |""".trimMargin() + _existingPhotos)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // There are no FTS shadow tables or views, so only the two real tables are tracked for
    // changes.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "records", "photos")
  }

  public override fun clearAllTables(): Unit {
    // Passing true makes Room handle the photos-to-records foreign key while clearing both tables.
    super.performClear(true, "records", "photos")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    var _result: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The map lists the converters that RecordDao_Impl needs, keyed by the DAO class.
    _result.put(RecordDao::class, RecordDao_Impl.getRequiredConverters())
    return _result
  }

  /**
   * No auto-migrations exist, so upgrades depend only on the manual Migration objects.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same lazily created DAO on every call.
   */
  public override fun records(): RecordDao = _recordDao.value
}
