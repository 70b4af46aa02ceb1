/*
 * Looks up the item at an index and returns the key keyOf derives.
 */
package com.selbenor.android.ui

private class KeyedItemsC(
    private val keyOf: (Any) -> Any,
    private val items: List<Any>,
) {
    operator fun invoke(index: Int): Any = keyOf(items[index])
}
