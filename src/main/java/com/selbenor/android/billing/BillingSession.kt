/*
 * Signed-in account with its token, where expiresAt is in epoch seconds and is null by default.
 */
package com.selbenor.android.billing

data class BillingSession(
    val accountId: String,
    val email: String,
    val token: String,
    val expiresAt: Long? = null
)
