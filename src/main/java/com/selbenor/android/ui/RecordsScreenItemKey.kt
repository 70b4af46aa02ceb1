/*
 * Turns an item-based key function into an index lookup; indexes out of range throw.
 */
package com.selbenor.android.ui

class RecordsScreenItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(i: Int) = key(items[i]) }
