/*
 * Stages the photo at a URI in editorFiles, passing the side-view standardization flag.
 */
package com.selbenor.android.ui

import android.net.Uri

internal suspend fun stagePhotoStage(
    model: RecordsViewModel,
    uri: Uri,
    standardizeSideView: Boolean,
) = model.editorFiles.stage(uri, standardizeSideView)
