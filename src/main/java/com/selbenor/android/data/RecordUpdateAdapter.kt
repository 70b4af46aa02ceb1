/*
 * Saves an edited RecordEntity to the records table by binding each property to a numbered
 * placeholder of one UPDATE statement. Bind indexes must follow the column order in the query
 * text.
 */
package com.selbenor.android.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

class RecordUpdateAdapter : EntityDeleteOrUpdateAdapter<RecordEntity>() {
    /**
     * OR ABORT makes a constraint violation stop this statement and roll back its changes.
     */
    override fun createQuery(): String = "UPDATE OR ABORT `records` SET `id` = ?,`createdAt` = ?,`note` = ?,`isDraft` = ?,`alignerNumber` = ?,`alignerDay` = ?,`observationsJson` = ?,`selectedViewsJson` = ?,`contentLanguage` = ?,`legacyTags` = ?,`painScore` = ?,`treatmentStage` = ? WHERE `id` = ?"
    override fun bind(statement: SQLiteStatement, entity: RecordEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.createdAt)
        statement.bindText(3, entity.note)
        // SQLite has no boolean type, so isDraft is stored as 1 or 0.
        val tmp = if (entity.isDraft) 1L else 0L
        statement.bindLong(4, tmp)
        val _tmpalignerNumber: Int? = entity.alignerNumber
        // Nullable columns get bindNull instead of a number, so NULL stays distinct from zero.
        if (_tmpalignerNumber == null) {
            statement.bindNull(5)
        } else {
            statement.bindLong(5, _tmpalignerNumber.toLong())
        }
        val _tmpalignerDay: Int? = entity.alignerDay
        if (_tmpalignerDay == null) {
            statement.bindNull(6)
        } else {
            statement.bindLong(6, _tmpalignerDay.toLong())
        }
        statement.bindText(7, entity.observationsJson)
        statement.bindText(8, entity.selectedViewsJson)
        val _tmpcontentLanguage: String? = entity.contentLanguage
        if (_tmpcontentLanguage == null) {
            statement.bindNull(9)
        } else {
            statement.bindText(9, _tmpcontentLanguage)
        }
        statement.bindText(10, entity.legacyTags)
        statement.bindLong(11, entity.painScore.toLong())
        val _tmptreatmentStage: String? = entity.treatmentStage
        if (_tmptreatmentStage == null) {
            statement.bindNull(12)
        } else {
            statement.bindText(12, _tmptreatmentStage)
        }
        // Index 13 fills the WHERE placeholder, so the same id sets column one and selects the
        // row.
        statement.bindText(13, entity.id)
    }
}
