/*
 * Passes the session's pending value to cleanExcept, or null when there is no session.
 */
package com.selbenor.android.ui

internal suspend fun reloadCleanPending(model: RecordsViewModel) = model.editorFiles.cleanExcept(
    model.mutable.value.session?.pending,
)
