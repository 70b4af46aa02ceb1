/*
 * Resolves a list index to the key keyOf produces for that item.
 */
package com.selbenor.android.ui

private class KeyedItemsB(
    private val keyOf: (Any) -> Any,
    private val items: List<Any>,
) {
    operator fun invoke(index: Int): Any = keyOf(items[index])
}
