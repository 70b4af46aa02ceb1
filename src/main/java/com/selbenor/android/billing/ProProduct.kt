/*
 * Describes a product by id, kind and amount.
 */
package com.selbenor.android.billing

data class ProProduct(val id: String, val kind: String, val amountFen: Int)
