/*
 * Turns an index into a key by applying key to items[index]. An out-of-range index throws.
 */
package com.selbenor.android.ui

class CompleteRecordScreenItemKey(private val key: (Any) -> Any, private val items: List<Any>) :
	(Int) -> Any? {
	override fun invoke(index: Int): Any? = key(items[index])
}
