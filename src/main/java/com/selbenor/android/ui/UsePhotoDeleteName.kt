/*
 * Deletes the editorFiles entry that the given name resolves to.
 */
package com.selbenor.android.ui

internal suspend fun usePhotoDeleteName(
    model: RecordsViewModel,
    name: String,
) = model.editorFiles.file(name).delete()
