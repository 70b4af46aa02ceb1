/*
 * Wraps RecordsModePicker as a lazy-list item, giving it the current mode and a bottom gap of
 * sectionGap dp.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class RecordsModePickerItem(
    private val mode: BrowseMode,
    private val sectionGap: Float,
    private val modeName: MutableState<String>,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        // A picked mode is kept only by its name through setModeName; for example, picking
        // TIMELINE stores the string "TIMELINE" in modeName.
        RecordsModePicker(mode, Modifier.padding(bottom = sectionGap.dp)) { newMode ->
            modeName.value = newMode.name
        }
    }
}
