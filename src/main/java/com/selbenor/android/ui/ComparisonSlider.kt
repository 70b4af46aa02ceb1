/*
 * Binds one slider to a ComparisonSelection: when sliderOnly is true it reads and writes opacity
 * over 0 to 1, otherwise reveal over 0.05 to 0.95. The accessibility description is chosen by the
 * same flag.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

@Composable
private fun ComparisonSlider(sliderOnly: Boolean, selection: ComparisonSelection) {
    val value = if (sliderOnly) selection.opacity else selection.reveal
    // The setter is keyed on both inputs, so a new mode or a new selection object gets a fresh
    // setter instead of still writing the old field.
    val onValueChange = remember(sliderOnly, selection) {
        { v: Float -> if (sliderOnly) { selection.opacity = v } else { selection.reveal = v } }
    }
    // Only the flag changes the text, so it is the sole key.
    val description = remember<SemanticsPropertyReceiver.() -> Unit>(sliderOnly) {
        { contentDescription = if (sliderOnly) L("上层照片透明度") else L("分割位置") }
    }
    SmoothPillSlider(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false, properties = description),
        valueRange = if (sliderOnly) 0f..1f else 0.05f..0.95f,
    )
}
