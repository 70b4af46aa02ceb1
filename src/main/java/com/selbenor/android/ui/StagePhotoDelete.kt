/*
 * Resolves a name through editorFiles and deletes that file.
 */
package com.selbenor.android.ui

internal suspend fun stagePhotoDelete(
    model: RecordsViewModel,
    name: String,
) = model.editorFiles.file(name).delete()
