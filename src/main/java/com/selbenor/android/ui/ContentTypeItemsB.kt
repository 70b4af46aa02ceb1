/*
 * Looks up the item at an index and returns what contentTypeOf yields, possibly null.
 */
package com.selbenor.android.ui

private class ContentTypeItemsB(
    private val contentTypeOf: (Any) -> Any?,
    private val items: List<Any>,
) {
    operator fun invoke(index: Int): Any? = contentTypeOf(items[index])
}
