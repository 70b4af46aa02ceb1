/*
 * Turns touches on a CameraX preview into pinch zoom and tap-to-focus commands on the bound
 * camera. onTouch passes every event to the scale detector first, then decides whether the tap
 * detector may see it. Once a second finger appears or a pinch is under way, the gesture counts as
 * scaling until the next ACTION_DOWN, so a pinch never also fires a focus tap. The listener always
 * consumes the events it receives.
 */
package com.selbenor.android.ui

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.camera.view.PreviewView

internal class CameraPreviewGestures(
    private val preview: PreviewView,
    private val camera: Camera,
) : View.OnTouchListener {
    /**
     * Once set, this stays true for the rest of the gesture; it is cleared only by ACTION_DOWN.
     */
    private var scaling = false
    private val zoom = ScaleGestureDetector(preview.context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // With no zoom state available yet, this pinch step is dropped.
            val state = camera.cameraInfo.zoomState.value ?: return false
            // Applies this frame's scale step to the current ratio and clamps it. For example,
            // ratio 2.0 with factor 1.1 gives 2.2, capped at maxZoomRatio.
            val next = (state.zoomRatio * detector.scaleFactor)
                .coerceIn(state.minZoomRatio, state.maxZoomRatio)
            camera.cameraControl.setZoomRatio(next)
            return true
        }
    })

    private val tap = GestureDetector(preview.context, object : GestureDetector.SimpleOnGestureListener() {
        // Claiming the down event lets the detector go on to report the single tap.
        override fun onDown(event: MotionEvent): Boolean = true

        override fun onSingleTapUp(event: MotionEvent): Boolean {
            val point = preview.meteringPointFactory.createPoint(event.x, event.y)
            val action = FocusMeteringAction.Builder(point).build()
            if (camera.cameraInfo.isFocusMeteringSupported(action)) {
                camera.cameraControl.startFocusAndMetering(action)
            }
            return true
        }
    })

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) scaling = false
        zoom.onTouchEvent(event)
        scaling = scaling || zoom.isInProgress || event.pointerCount > 1
        // When a second finger lands, a copy of the event recast as ACTION_CANCEL makes the tap
        // detector drop the tap begun by the first finger. The copy is recycled right after.
        if (scaling && event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            val cancel = MotionEvent.obtain(event).apply { action = MotionEvent.ACTION_CANCEL }
            tap.onTouchEvent(cancel)
            cancel.recycle()
        }
        if (!scaling) tap.onTouchEvent(event)
        return true
    }
}
