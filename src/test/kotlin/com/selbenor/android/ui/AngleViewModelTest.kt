package com.selbenor.android.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.selbenor.android.domain.AngleMath
import com.selbenor.android.domain.AnglePoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The angle tab measures in degrees from the view model's three points on its image. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AngleViewModelTest {
    @Test
    fun degreesFromThreePointsOnTheImage() {
        val angle = AngleViewModel(ApplicationProvider.getApplicationContext())
        angle.loadSample()
        val image = requireNotNull(angle.image)
        // A right angle at the middle point, measured in the image's pixels.
        angle.points = listOf(AnglePoint(0.5f, 0.2f), AnglePoint(0.5f, 0.5f), AnglePoint(0.8f, 0.5f))
        assertEquals(90.0, requireNotNull(AngleMath.degrees(angle.points, image.width, image.height)), 0.01)
        // Points out of the frame are clamped by bounded(); two points on one spot measure nothing.
        assertEquals(AnglePoint(1f, 0f), AnglePoint(1.4f, -0.2f).bounded())
        assertNull(AngleMath.degrees(listOf(AnglePoint(0.5f, 0.5f), AnglePoint(0.5f, 0.5f), AnglePoint(0.8f, 0.5f)), image.width, image.height))
    }

    @Test
    fun sampleKeepsAPickedImageUnlessForced() {
        val angle = AngleViewModel(ApplicationProvider.getApplicationContext())
        angle.loadSample()
        val first = requireNotNull(angle.image)
        angle.loadSample()
        assertSame(first, angle.image)
        // Without Pro the screen forces the sample over whatever was shown.
        angle.loadSample(force = true)
        assertNotNull(angle.image)
        assert(angle.image !== first)
    }
}
