/*
 * Turns an item-based content-type function into an index lookup; indexes out of range throw.
 */
package com.selbenor.android.ui

class RecordsScreenItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(i: Int) = contentType(items[i]) }
