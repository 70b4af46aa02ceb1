/*
 * Shows the record's photos as horizontally swipeable pages inside the Scaffold's padded area.
 * While a save is in progress, a thin progress bar is drawn over the same area.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.selbenor.android.data.PhotoEntity

@Composable
internal fun RecordPhotoViewerPadding(
    padding: PaddingValues,
    photos: List<PhotoEntity>,
    vm: RecordsViewModel,
    saving: MutableState<Boolean>,
    pager: PagerState
) {
    // The key lambda and the page lambda both index photos directly, so the pager's page count
    // must not exceed photos.size. Keying by photo id ties each page's state to its photo rather
    // than its position.
    HorizontalPager(
            state = pager,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            key = { photos[it].id }
        ) { currentPage ->
            RecordPhotoViewerPage(
                photo = photos[currentPage],
                modifier = Modifier,
                vm = vm
            )
        }
    // Uses the same padding as the pager, so the bar stays clear of the top and bottom bars.
    if (saving.value) {
        LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(padding)
            )
    }
}
