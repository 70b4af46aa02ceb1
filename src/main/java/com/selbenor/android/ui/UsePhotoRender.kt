/*
 * Renders a named photo from the session's current item with the given adjustment.
 */
package com.selbenor.android.ui

import com.selbenor.android.data.CaptureSession
import com.selbenor.android.domain.PhotoAdjustment

internal suspend fun usePhotoRender(model: RecordsViewModel, name: String, session: CaptureSession, edit: PhotoAdjustment) =
    model.editorFiles.render(name, session.current, edit, session.source == "CAMERA" && !session.returnToReview)
