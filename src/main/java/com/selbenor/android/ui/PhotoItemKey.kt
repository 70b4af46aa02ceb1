/*
 * Turns an item-key function into an index-based one by reading items[index]; an index outside the
 * list throws.
 */
package com.selbenor.android.ui

import com.selbenor.android.data.PhotoEntity

private class PhotoItemKey(
    private val key: (Any) -> Any?,
    private val items: List<PhotoEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
