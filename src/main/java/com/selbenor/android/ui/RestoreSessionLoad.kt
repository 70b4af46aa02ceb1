/*
 * Loads a draft into the sessions; a null draft skips loading and returns null.
 */
package com.selbenor.android.ui

import com.selbenor.android.data.RecordWithPhotos

internal suspend fun restoreSessionLoad(model: RecordsViewModel, draft: RecordWithPhotos?) =
    draft?.let { model.sessions.load(it) }
