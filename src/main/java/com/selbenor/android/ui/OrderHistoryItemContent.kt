/*
 * Draws the order at a given index as an OrderHistoryCard; the index must lie within items, or the
 * list lookup throws.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.selbenor.android.billing.OrderHistoryItem

internal class OrderHistoryItemContent(
    private val items: List<OrderHistoryItem>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val order = items[index]
        OrderHistoryCard(order)
    }
}
