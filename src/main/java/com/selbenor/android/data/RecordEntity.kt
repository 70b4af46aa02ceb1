/*
 * Room entity describing one row of the records table. Defaults let new rows be built from just id
 * and createdAt.
 */
package com.selbenor.android.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * New rows default to isDraft true and stay drafts until commitDraft sets it to 0.
 */
@Entity(tableName = "records")
data class RecordEntity(
    @PrimaryKey val id: String,
    val createdAt: Long,
    val note: String = "",
    val isDraft: Boolean = true,
    val alignerNumber: Int? = null,
    @ColumnInfo(defaultValue = "NULL") val alignerDay: Int? = null,
    @ColumnInfo(defaultValue = "[]") val observationsJson: String = "[]",
    @ColumnInfo(defaultValue = "[]") val selectedViewsJson: String = "[]",
    @ColumnInfo(defaultValue = "NULL") val contentLanguage: String? = null,
    @ColumnInfo(defaultValue = "") val legacyTags: String = "",
    @ColumnInfo(defaultValue = "0") val painScore: Int = 0,
    @ColumnInfo(defaultValue = "NULL") val treatmentStage: String? = null,
)
