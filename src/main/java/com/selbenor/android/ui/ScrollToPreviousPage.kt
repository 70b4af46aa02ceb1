/*
 * Suspends while the pager animates to the page before currentPage.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPreviousPage(pager: PagerState) = pager.animateScrollToPage(pager.currentPage - 1)
