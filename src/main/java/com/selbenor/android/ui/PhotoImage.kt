/*
 * A stored photo drawn from its file path, loaded off the main thread through LocalImages. An
 * empty area stays while the file loads or cannot be read.
 */
package com.selbenor.android.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/** `crop` fills the area and cuts the overflow; otherwise the whole photo fits inside. */
@Composable
fun PhotoImage(path: String, description: String, modifier: Modifier = Modifier, crop: Boolean = false) {
    val image by produceState<Bitmap?>(null, path) { value = if (path.isEmpty()) null else LocalImages.load(path) }
    val current = image
    if (current == null) Box(modifier.semantics { contentDescription = description })
    else Image(current.asImageBitmap(), description, modifier, contentScale = if (crop) ContentScale.Crop else ContentScale.Fit)
}
