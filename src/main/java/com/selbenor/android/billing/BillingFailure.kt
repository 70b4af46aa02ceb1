/*
 * Exception whose message is the key shown to the user, with an optional HTTP status.
 */
package com.selbenor.android.billing

class BillingFailure(
    val messageKey: String,
    val httpStatus: Int? = null
) : Exception(messageKey)
