/*
 * Passes items[index] to key; an index outside items throws.
 */
package com.selbenor.android.ui

/** Maps an item index to the key of the item at that index. */
class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
