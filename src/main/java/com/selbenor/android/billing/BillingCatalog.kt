/*
 * Holds the billing switch, merchant id and Pro product list.
 */
package com.selbenor.android.billing

data class BillingCatalog(
    val enabled: Boolean,
    val merchantId: String,
    val products: List<ProProduct>,
)
