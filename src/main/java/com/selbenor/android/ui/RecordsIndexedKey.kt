/*
 * Builds a lazy-list item key from an index and the item stored there.
 */
package com.selbenor.android.ui

class RecordsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
