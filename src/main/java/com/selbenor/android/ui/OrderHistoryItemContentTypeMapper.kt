/*
 * Adapts a per-order content type function to the index-based lambda that LazyColumn items
 * expects.
 */
package com.selbenor.android.ui

import com.selbenor.android.billing.OrderHistoryItem

internal class OrderHistoryItemContentTypeMapper(
    private val contentType: (OrderHistoryItem) -> Any?,
    private val items: List<OrderHistoryItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
