/*
 * Room implementation of RecordDao, written in the form RecordDatabase_Impl expects from the Room
 * compiler. Each query runs its SQL as declared on RecordDao through performSuspending; reads of
 * RecordWithPhotos load the records first and then each record's photo rows on the same
 * connection, inside one transaction.
 */
package com.selbenor.android.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Every method runs inside performSuspending with a read-only flag and a transaction flag. Record
 * reads use a read-only transaction so the record rows and their photo rows come from one
 * consistent view. allPhotos is a single statement and skips the transaction.
 */
@Suppress("FunctionName", "LocalVariableName", "RedundantSuppression")
public class RecordDao_Impl(
  private val __db: RoomDatabase,
) : RecordDao {
  private val __insertAdapterOfRecordEntity: EntityInsertAdapter<RecordEntity> = object :
      EntityInsertAdapter<RecordEntity>() {
    // On a clash of primary key, OR REPLACE swaps the whole existing row for the new one, so
    // insert also overwrites a record with the same id.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `records` (`id`,`createdAt`,`note`,`isDraft`,`alignerNumber`,`alignerDay`,`observationsJson`,`selectedViewsJson`,`contentLanguage`,`legacyTags`,`painScore`,`treatmentStage`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

    // The bind indices 1 to 12 must follow the column order in createQuery. Booleans are stored as
    // 1 or 0.
    protected override fun bind(statement: SQLiteStatement, entity: RecordEntity) {
      statement.bindText(1, entity.id)
      statement.bindLong(2, entity.createdAt)
      statement.bindText(3, entity.note)
      statement.bindLong(4, if (entity.isDraft) 1L else 0L)
      // Nullable ints are widened to Long before bindNullable, which binds only Long as a number
      // and turns other types into text.
      bindNullable(statement, 5, entity.alignerNumber?.toLong())
      bindNullable(statement, 6, entity.alignerDay?.toLong())
      statement.bindText(7, entity.observationsJson)
      statement.bindText(8, entity.selectedViewsJson)
      bindNullable(statement, 9, entity.contentLanguage)
      statement.bindText(10, entity.legacyTags)
      statement.bindLong(11, entity.painScore.toLong())
      bindNullable(statement, 12, entity.treatmentStage)
    }
  }

  private val __insertAdapterOfPhotoEntity: EntityInsertAdapter<PhotoEntity> = object :
      EntityInsertAdapter<PhotoEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `photos` (`id`,`recordId`,`targetId`,`relativePath`,`thumbnailPath`,`createdAt`,`source`) VALUES (?,?,?,?,?,?,?)"

    // Every photo column except createdAt is bound as text, and none of them may be null.
    protected override fun bind(statement: SQLiteStatement, entity: PhotoEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.recordId)
      statement.bindText(3, entity.targetId)
      statement.bindText(4, entity.relativePath)
      statement.bindText(5, entity.thumbnailPath)
      statement.bindLong(6, entity.createdAt)
      statement.bindText(7, entity.source)
    }
  }

  private val __updateAdapterOfRecordEntity: EntityDeleteOrUpdateAdapter<RecordEntity> =
      RecordUpdateAdapter()

  public override suspend fun insert(record: RecordEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfRecordEntity.insert(_connection, record)
  }

  public override suspend fun update(record: RecordEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfRecordEntity.handle(_connection, record)
  }

  /**
   * This touches only the records table; photo rows for the id are removed by removeAllPhotos.
   */
  public override suspend fun delete(id: String): Unit =
      execute("DELETE FROM records WHERE id = ?", id)

  public override suspend fun removeAllPhotos(id: String): Unit =
      execute("DELETE FROM photos WHERE recordId = ?", id)

  /**
   * Records come newest first. Each record then costs one more photo query on the same connection.
   */
  public override suspend fun all(): List<RecordWithPhotos> = performSuspending(__db, true, true)
      { _connection ->
    readRecords(_connection, "SELECT * FROM records ORDER BY createdAt DESC")
  }

  /**
   * firstOrNull gives null when no record has the id.
   */
  public override suspend fun `get`(id: String): RecordWithPhotos? = performSuspending(__db, true,
      true) { _connection ->
    readRecords(_connection, "SELECT * FROM records WHERE id = ?", id).firstOrNull()
  }

  public override suspend fun allPhotos(): List<PhotoEntity> = performSuspending(__db, true, false)
      { _connection ->
    readPhotos(_connection, "SELECT * FROM photos")
  }

  public override suspend fun insertPhoto(photo: PhotoEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfPhotoEntity.insert(_connection, photo)
  }

  public override suspend fun removeTarget(recordId: String, targetId: String): Unit =
      execute("DELETE FROM photos WHERE recordId = ? AND targetId = ?", recordId, targetId)

  /**
   * The arguments follow the placeholder order, not the parameter order: note, alignerNumber,
   * alignerDay, observations, views, id. The statement clears isDraft whether or not the row was a
   * draft.
   */
  public override suspend fun commitDraft(
    id: String,
    note: String,
    alignerNumber: Int?,
    observations: String,
    views: String,
    alignerDay: Int?,
  ): Unit = execute(
      "UPDATE records SET isDraft = 0, note = ?, alignerNumber = ?, alignerDay = ?, observationsJson = ?, selectedViewsJson = ? WHERE id = ?",
      note, alignerNumber?.toLong(), alignerDay?.toLong(), observations, views, id)

  /**
   * On a record that is not a draft, no row matches and nothing changes.
   */
  public override suspend fun updateDraftNote(id: String, note: String): Unit =
      execute("UPDATE records SET note = ? WHERE id = ? AND isDraft = 1", note, id)

  /**
   * Runs one write statement, binding the arguments in the order of the placeholders.
   */
  private suspend fun execute(_sql: String, vararg args: Any?): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // SQLite parameters count from 1, so argument 0 fills placeholder 1.
      args.forEachIndexed { index, value -> bindNullable(_stmt, index + 1, value) }
      // A write returns no rows, so one step runs the whole statement.
      _stmt.step()
    } finally {
      // Closing in finally releases the statement even when a bind or step throws.
      _stmt.close()
    }
  }

  /**
   * All arguments are bound as text, which fits the id columns used by its callers.
   */
  private fun readRecords(
    _connection: SQLiteConnection,
    _sql: String,
    vararg args: String,
  ): List<RecordWithPhotos> {
    val _records: MutableList<RecordEntity> = mutableListOf()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      args.forEachIndexed { index, value -> _stmt.bindText(index + 1, value) }
      // Indices are looked up by name, so the column order of SELECT * does not matter. A missing
      // column throws.
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _cursorIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
      val _cursorIndexOfIsDraft: Int = getColumnIndexOrThrow(_stmt, "isDraft")
      val _cursorIndexOfAlignerNumber: Int = getColumnIndexOrThrow(_stmt, "alignerNumber")
      val _cursorIndexOfAlignerDay: Int = getColumnIndexOrThrow(_stmt, "alignerDay")
      val _cursorIndexOfObservationsJson: Int = getColumnIndexOrThrow(_stmt, "observationsJson")
      val _cursorIndexOfSelectedViewsJson: Int = getColumnIndexOrThrow(_stmt, "selectedViewsJson")
      val _cursorIndexOfContentLanguage: Int = getColumnIndexOrThrow(_stmt, "contentLanguage")
      val _cursorIndexOfLegacyTags: Int = getColumnIndexOrThrow(_stmt, "legacyTags")
      val _cursorIndexOfPainScore: Int = getColumnIndexOrThrow(_stmt, "painScore")
      val _cursorIndexOfTreatmentStage: Int = getColumnIndexOrThrow(_stmt, "treatmentStage")
      while (_stmt.step()) {
        _records += RecordEntity(
          id = _stmt.getText(_cursorIndexOfId),
          createdAt = _stmt.getLong(_cursorIndexOfCreatedAt),
          note = _stmt.getText(_cursorIndexOfNote),
          isDraft = _stmt.getLong(_cursorIndexOfIsDraft).toInt() != 0,
          alignerNumber = if (_stmt.isNull(_cursorIndexOfAlignerNumber)) null else
              _stmt.getLong(_cursorIndexOfAlignerNumber).toInt(),
          alignerDay = if (_stmt.isNull(_cursorIndexOfAlignerDay)) null else
              _stmt.getLong(_cursorIndexOfAlignerDay).toInt(),
          observationsJson = _stmt.getText(_cursorIndexOfObservationsJson),
          selectedViewsJson = _stmt.getText(_cursorIndexOfSelectedViewsJson),
          contentLanguage = if (_stmt.isNull(_cursorIndexOfContentLanguage)) null else
              _stmt.getText(_cursorIndexOfContentLanguage),
          legacyTags = _stmt.getText(_cursorIndexOfLegacyTags),
          painScore = _stmt.getLong(_cursorIndexOfPainScore).toInt(),
          treatmentStage = if (_stmt.isNull(_cursorIndexOfTreatmentStage)) null else
              _stmt.getText(_cursorIndexOfTreatmentStage),
        )
      }
    } finally {
      // The record statement is closed before the photo queries, so only one statement is open on
      // the connection at a time.
      _stmt.close()
    }
    // The relation: each record's photos come from the same connection and transaction.
    return _records.map { RecordWithPhotos(it, readPhotos(_connection,
        "SELECT * FROM photos WHERE recordId = ?", it.id)) }
  }

  private fun readPhotos(
    _connection: SQLiteConnection,
    _sql: String,
    vararg args: String,
  ): List<PhotoEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      args.forEachIndexed { index, value -> _stmt.bindText(index + 1, value) }
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _cursorIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
      val _cursorIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "targetId")
      val _cursorIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relativePath")
      val _cursorIndexOfThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailPath")
      val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _cursorIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
      val _result: MutableList<PhotoEntity> = mutableListOf()
      while (_stmt.step()) {
        _result += PhotoEntity(
          id = _stmt.getText(_cursorIndexOfId),
          recordId = _stmt.getText(_cursorIndexOfRecordId),
          targetId = _stmt.getText(_cursorIndexOfTargetId),
          relativePath = _stmt.getText(_cursorIndexOfRelativePath),
          thumbnailPath = _stmt.getText(_cursorIndexOfThumbnailPath),
          createdAt = _stmt.getLong(_cursorIndexOfCreatedAt),
          source = _stmt.getText(_cursorIndexOfSource),
        )
      }
      // The list is returned from inside the try block, and the finally block still closes the
      // statement.
      return _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * No type converters are needed, because every column is text or an integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    // SQLite keeps NULL apart from 0 and "", so nullable values are bound as NULL.
    private fun bindNullable(statement: SQLiteStatement, index: Int, value: Any?) {
      // Null is bound as NULL and Long as an integer. Every other value, for example an Int or a
      // Boolean, is bound as its toString text.
      when (value) {
        null -> statement.bindNull(index)
        is Long -> statement.bindLong(index, value)
        else -> statement.bindText(index, value.toString())
      }
    }
  }
}
