/*
 * Passes items[index] to contentType and returns the result; an index outside items throws.
 */
package com.selbenor.android.ui

/** Maps an item index to the content type of the item at that index. */
class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
