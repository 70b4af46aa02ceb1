/*
 * Tears down a camera preview effect; the Ref holders are shared with setup code, so dispose reads
 * whichever camera, use cases and provider are set at teardown time.
 */
package com.selbenor.android.ui

import androidx.camera.core.Camera
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Observer
import kotlin.jvm.internal.Ref

private class CameraDisposable(
    private val disposed: Ref.BooleanRef,
    private val preview: PreviewView,
    private val camera: Ref.ObjectRef<Camera?>,
    private val zoomObserver: Observer<ZoomState?>,
    private val previewUseCase: Ref.ObjectRef<Preview?>,
    private val captureUseCase: Ref.ObjectRef<ImageCapture?>,
    private val provider: Ref.ObjectRef<ProcessCameraProvider?>,
    private val imageCaptureDelegate: MutableState<ImageCapture?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Set first so any other holder of the same Ref sees that the effect is gone.
        disposed.element = true
        preview.setOnTouchListener(null)
        // Clearing the shared state leaves readers of it with no capture use case.
        imageCaptureDelegate.value = null
        camera.element?.cameraInfo?.zoomState?.removeObserver(zoomObserver)
        val useCases = listOfNotNull(previewUseCase.element, captureUseCase.element)
        // Only non-null use cases are unbound; with none set, or no provider, nothing is unbound.
        if (useCases.isNotEmpty()) provider.element?.unbind(*useCases.toTypedArray())
    }
}
