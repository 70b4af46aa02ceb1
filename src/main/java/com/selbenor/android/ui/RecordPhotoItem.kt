/*
 * Renders one single-photo entry at full width with its actions revealed. It reads the shared
 * target and info-visibility states, so changing either recomposes the item.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.selbenor.android.data.RecordWithPhotos

internal class RecordPhotoItem(
    private val keyedSingles: List<RecordWithPhotos>,
    private val vm: RecordsViewModel,
    private val state: RecordsState,
    private val targetId: MutableState<String?>,
    private val showsInfo: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = keyedSingles[index]
        // captureTarget is asked first about the selected target, then the first photo's target
        // id, then an empty id when there is no photo. If no ratio comes back, 1.32 is used. The
        // result is clamped to 0.68–1.32, so 2.0 becomes 1.32 and 0.5 becomes 0.68.
        RecordPhoto(
            entry = entry,
            targetId = targetId.value,
            vm = vm,
            busy = state.busy,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(
                    (
                        captureTarget(
                            targetId.value ?: entry.photos.firstOrNull()?.targetId.orEmpty()
                        )?.aspectRatio ?: 1.32f
                    ).coerceIn(0.68f, 1.32f)
                ),
            showsInfo = showsInfo.value,
            crop = true,
        )
    }
}
