/*
 * Maps a list index to the key of that item.
 */
package com.selbenor.android.ui

private class ItemKeyOf(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
