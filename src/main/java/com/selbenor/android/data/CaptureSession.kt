/*
 * One in-progress capture session of a record: the chosen targets, the target being captured, the
 * flow step and the staged photo waiting to be used. CaptureSessionStore keeps it as JSON.
 */
package com.selbenor.android.data

import com.selbenor.android.domain.CaptureTarget

/**
 * A session built from a record id alone starts at SELECT with FRONT_BITE chosen and current, and
 * with the front camera, as a stored session that lacks frontCamera does.
 */
data class CaptureSession(
    val recordId: String,
    val targets: Set<CaptureTarget> = setOf(CaptureTarget.FRONT_BITE),
    val current: CaptureTarget = targets.firstOrNull() ?: CaptureTarget.FRONT_BITE,
    val step: CaptureStep = CaptureStep.SELECT,
    val pending: String? = null,
    val source: String = "PHOTO_LIBRARY",
    val guideMirrored: Boolean = false,
    val returnToReview: Boolean = false,
    val frontCamera: Boolean = current == CaptureTarget.FRONT_BITE,
    val cameraChoices: Map<String, Boolean> = emptyMap(),
)
