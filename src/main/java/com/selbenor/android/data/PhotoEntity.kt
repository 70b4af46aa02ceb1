/*
 * Plain record tying a stored photo file and its thumbnail to a record and target.
 */
package com.selbenor.android.data

data class PhotoEntity(
    val id: String,
    val recordId: String,
    val targetId: String,
    val relativePath: String,
    val thumbnailPath: String,
    val createdAt: Long,
    val source: String = "PHOTO_LIBRARY",
)
