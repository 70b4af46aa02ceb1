package com.selbenor.android.billing

/**
 * Status of a Pro payment order.
 */
enum class OrderStatus { PENDING, PAID, CLOSED, REFUNDED }
