/*
 * ImageSizing's output cap applies to the long edge, for landscape and portrait targets alike.
 */
package com.selbenor.android.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class ImageSizingTest {
    @Test
    fun outputLongEdgeStaysWithinTheTargetsCap() {
        assertEquals(CropPlan(0, 0, 3000, 4000, 1013, 1350), ImageSizing.plan(3000, 4000, CaptureTarget.FACE_SMILE))
        assertEquals(1800, ImageSizing.plan(4000, 3000, CaptureTarget.FRONT_BITE).outputWidth)
    }
}
