/*
 * Adapts a per-order key function to the index-based key lambda that LazyColumn items expects.
 */
package com.selbenor.android.ui

import com.selbenor.android.billing.OrderHistoryItem

internal class OrderHistoryItemKeyMapper(
    private val key: (OrderHistoryItem) -> Any,
    private val items: List<OrderHistoryItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
