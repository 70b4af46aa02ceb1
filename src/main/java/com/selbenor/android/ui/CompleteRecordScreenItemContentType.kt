/*
 * Maps an index to a content type by calling contentType on items[p1].
 */
package com.selbenor.android.ui

class CompleteRecordScreenItemContentType(
	private val contentType: (Any) -> Any?,
	private val items: List<Any>,
) : (Int) -> Any? {
	override fun invoke(p1: Int): Any? = contentType(items[p1])
}
