/*
 * Reads the item at each index, then always returns null as its content type.
 */
package com.selbenor.android.ui

class RecordsIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
