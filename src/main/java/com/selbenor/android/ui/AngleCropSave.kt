/*
 * Renders the angle crop on Dispatchers.Default so the bitmap work stays off the main thread. The
 * result goes to onUse only when access.require() passes, and is recycled otherwise. Any exception
 * sets error, and finally always clears busy, even after a failure.
 */
package com.selbenor.android.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.selbenor.android.domain.CaptureTarget
import com.selbenor.android.domain.PhotoAdjustment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveAngleCrop(
    access: ProAccess,
    onUse: (Bitmap) -> Unit,
    image: Bitmap,
    target: CaptureTarget,
    edit: MutableState<PhotoAdjustment>,
    error: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    try {
        val cropped = withContext(Dispatchers.Default) { renderCropResult(image, target, edit) }
        // Without pro access the rendered bitmap is dropped instead of handed on.
        if (access.require()) onUse(cropped) else cropped.recycle()
    } catch (e: Exception) {
        error.value = true
    } finally {
        busy.value = false
    }
}
