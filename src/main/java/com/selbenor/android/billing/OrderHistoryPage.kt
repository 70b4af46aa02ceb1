/*
 * Bundles one page of order history items with an optional cursor.
 */
package com.selbenor.android.billing

data class OrderHistoryPage(
    val items: List<OrderHistoryItem>,
    val nextCursor: String?,
)
