/*
 * Order record that holds its price in fen and optional WeChat payment parameters.
 */
package com.selbenor.android.billing

data class BillingOrder(
    val id: String,
    val accountId: String,
    val productId: String,
    val amountFen: Int,
    val status: OrderStatus,
    val payment: WeChatParameters?
)
