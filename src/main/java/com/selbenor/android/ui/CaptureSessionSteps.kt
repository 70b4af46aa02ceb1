/*
 * Moves of a capture session that the view model and the capture screen use: making a target
 * current (with the lens last chosen for it) and remembering a lens choice.
 */
package com.selbenor.android.ui

import com.selbenor.android.data.CaptureSession
import com.selbenor.android.domain.CaptureTarget

/** The lens follows the choice made for this target before, else the front lens for the front bite. */
internal fun CaptureSession.forTarget(target: CaptureTarget): CaptureSession =
    copy(current = target, frontCamera = cameraChoices[target.name] ?: (target == CaptureTarget.FRONT_BITE))

internal fun CaptureSession.choosingCamera(front: Boolean): CaptureSession =
    copy(frontCamera = front, cameraChoices = cameraChoices + (current.name to front))

internal val CaptureSession.currentIndex: Int get() = targets.indexOf(current)
