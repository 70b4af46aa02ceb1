/*
 * Forwards CameraX's save result to the view model; a saved image reports file, target and lens
 * facing, while a failure reports only the file.
 */
package com.selbenor.android.ui

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import com.selbenor.android.domain.CaptureTarget
import java.io.File

/** Routes a completed capture back to the view model. */
internal class CaptureCallback(
    private val vm: RecordsViewModel, private val file: File,
    private val target: CaptureTarget, private val frontAtCapture: Boolean,
) : ImageCapture.OnImageSavedCallback {
    /**
     * The lens facing is fixed when the callback is built, so it reflects the camera at the
     * shutter, not later.
     */
    override fun onImageSaved(result: ImageCapture.OutputFileResults) =
        vm.cameraPhoto(file, target, frontAtCapture)
    override fun onError(exception: ImageCaptureException) = vm.cameraFailed(file)
}
