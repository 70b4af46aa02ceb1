/*
 * Holds one order's product, amount, status and timestamps, with nullable fields for payment,
 * transaction and build details that may be absent.
 */
package com.selbenor.android.billing

import java.time.Instant

data class OrderHistoryItem(
    val orderId: String,
    val productId: String,
    val productKind: String,
    val amountFen: Int,
    val currency: String,
    val status: String,
    val createdAt: Instant,
    val paidAt: Instant?,
    val transactionId: String?,
    val refundPending: Boolean,
    val appVersion: String?,
    val buildNumber: Int?,
    val channel: String?,
)
