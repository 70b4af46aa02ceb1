/*
 * Cleans editor files through cleanExcept, passing null rather than a file to keep.
 */
package com.selbenor.android.ui

internal suspend fun reloadCleanAll(model: RecordsViewModel) = model.editorFiles.cleanExcept(null)
