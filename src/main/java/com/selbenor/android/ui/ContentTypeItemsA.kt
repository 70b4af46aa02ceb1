/*
 * Turns an index into the content type that contentTypeOf gives the item there.
 */
package com.selbenor.android.ui

private class ContentTypeItemsA(
    private val contentTypeOf: (Any) -> Any?,
    private val items: List<Any>,
) {
    operator fun invoke(index: Int): Any? = contentTypeOf(items[index])
}
