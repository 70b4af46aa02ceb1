/*
 * Renders a row with previous and next buttons around a "current / total" counter for a horizontal
 * photo pager. Button clicks launch animated page scrolls on the given scope. The counter and the
 * enabled states read pager.currentPage, so they update as the page changes.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.selbenor.android.data.PhotoEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 照片分页控制栏。
 *
 * 构造参数：
 * - `photos`：当前照片列表。
 * - `scope`：用于分页按钮的协程作用域。
 * - `pager`：HorizontalPager 的状态。
 *
 * 限制：
 * - 照片少于 2 张时不显示。
 * - 第一页无上一张，末页无下一张。
 */
internal class PhotoPagerControls(
    private val photos: List<PhotoEntity>,
    private val scope: CoroutineScope,
    private val pager: PagerState,
) {
    /** 渲染照片翻页控件。 */
    @Composable
    operator fun invoke() {
        // With zero or one photo nothing is drawn, since there is no other page to move to.
        if (photos.size > 1) {
            Row(
                Modifier.fillMaxWidth().padding(8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Disabled on page 0, so the target currentPage - 1 is never negative.
                TextButton(
                    onClick = { scope.launch { pager.animateScrollToPage(pager.currentPage - 1) } },
                    enabled = pager.currentPage > 0,
                ) { Text(L("‹ 上一张")) }
                // The counter is one-based: on page 0 of 3 photos it reads "1 / 3".
                Text(
                    text = "${pager.currentPage + 1} / ${photos.size}",
                    color = Color.White,
                )
                // Enabled only below lastIndex, so with 3 photos it turns off on page 2 and the
                // target never passes the last page.
                TextButton(
                    onClick = { scope.launch { pager.animateScrollToPage(pager.currentPage + 1) } },
                    enabled = pager.currentPage < photos.lastIndex,
                ) { Text(L("下一张 ›")) }
            }
        }
    }
}
