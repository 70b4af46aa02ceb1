/*
 * Deletes the editor file behind a session's pending photo, if there is one.
 */
package com.selbenor.android.ui

import com.selbenor.android.data.CaptureSession

internal fun RecordsViewModel.deletePendingPhoto(session: CaptureSession) {
    session.pending?.let(editorFiles::file)?.delete()
}
