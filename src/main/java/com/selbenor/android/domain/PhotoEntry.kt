/*
 * A stored photo's relative file path, target, source and creation time.
 */
package com.selbenor.android.domain

data class PhotoEntry(
    val id: String,
    val targetId: String,
    val relativePath: String,
    val source: PhotoSource,
    val createdAtEpochMillis: Long,
)
