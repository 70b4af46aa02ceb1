/*
 * Maps a list index to a key by applying the key function to items[i].
 */
package com.selbenor.android.ui

class RecordsScreenVisitKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
): (Int) -> Any? {
    override fun invoke(i: Int) = key(items[i])
}
