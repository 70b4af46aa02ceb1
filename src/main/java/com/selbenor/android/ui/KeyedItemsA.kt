/*
 * Turns an index into the key that keyOf gives the item there.
 */
package com.selbenor.android.ui

private class KeyedItemsA(
    private val keyOf: (Any) -> Any,
    private val items: List<Any>,
) {
    operator fun invoke(index: Int): Any = keyOf(items[index])
}
