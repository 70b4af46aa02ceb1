/*
 * Lists the capture views, each with a stable id and a width-to-height ratio. An id starting with
 * "intraoral" changes guide sizing, and declaration order sets target order.
 */
package com.selbenor.android.domain

enum class CaptureTarget(val stableId: String, val aspectRatio: Float) {
    FRONT_BITE("intraoral-front-bite", 16f / 9f),
    FACE_RELAXED("face-front-relaxed", 3f / 4f),
    FACE_SMILE("face-front-smile", 3f / 4f),
    PROFILE_RIGHT("face-profile-right", 3f / 4f),
    PROFILE_LEFT("face-profile-left", 3f / 4f),
    ARCH_UPPER("intraoral-arch-upper", 4f / 3f),
    ARCH_LOWER("intraoral-arch-lower", 4f / 3f),
    BUCCAL_RIGHT("intraoral-buccal-right", 16f / 9f),
    BUCCAL_LEFT("intraoral-buccal-left", 16f / 9f)
}
