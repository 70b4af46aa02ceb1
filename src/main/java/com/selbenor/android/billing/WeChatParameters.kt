/*
 * Carries the server-issued fields needed to start one WeChat payment.
 */
package com.selbenor.android.billing

data class WeChatParameters(
    val appId: String,
    val merchantId: String,
    val prepayId: String,
    val nonce: String,
    val timestamp: String,
    val signature: String,
)
