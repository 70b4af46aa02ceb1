/*
 * Suspends while the pager animates to the page after currentPage.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToNextPage(pager: PagerState) = pager.animateScrollToPage(pager.currentPage + 1)
