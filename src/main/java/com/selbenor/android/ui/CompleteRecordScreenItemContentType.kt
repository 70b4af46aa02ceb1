/*
 * Maps an index to a content type by calling contentType on items[index].
 */
package com.selbenor.android.ui

class CompleteRecordScreenItemContentType(
	private val contentType: (Any) -> Any?,
	private val items: List<Any>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = contentType(items[index])
}
