/*
 * Keeps one screen's Compose-observable state in a view model that outlives configuration changes.
 * That state is the image being measured, the points (starting from AngleMath.defaults), the
 * capture time, aligner number and day, the menu, picker and import flags, a reference index and a
 * busy flag. loadSample fills the image from a bundled drawable.
 */
package com.selbenor.android.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.selbenor.android.R
import com.selbenor.android.domain.AngleMath
import com.selbenor.android.domain.AnglePoint

class AngleViewModel(application: Application) : AndroidViewModel(application) {
    var image by mutableStateOf<Bitmap?>(null)
    var points by mutableStateOf<List<AnglePoint>>(AngleMath.defaults)
    var capturedAt by mutableStateOf<Long?>(null)
    var alignerNumber by mutableStateOf<Int?>(null)
    var alignerDay by mutableStateOf<Int?>(null)
    var sourceMenu by mutableStateOf(false)
    var referenceMenu by mutableStateOf(false)
    var picker by mutableStateOf(false)
    var reference by mutableStateOf<Int?>(null)
    var importRequested by mutableStateOf(false)
    var busy by mutableStateOf(false)

    /**
     * Keeps an image that is already loaded unless force is true. Only the image is replaced, so
     * points and the other fields keep their current values.
     */
    fun loadSample(force: Boolean = false) {
        if (image != null && !force) return
        image = BitmapFactory.decodeResource(getApplication<Application>().resources, R.drawable.anglemeasurementsample)
    }
}
