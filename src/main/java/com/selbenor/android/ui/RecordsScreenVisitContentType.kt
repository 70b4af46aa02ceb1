/*
 * Maps a list index to a content type through items[i]; indexes out of range throw.
 */
package com.selbenor.android.ui

class RecordsScreenVisitContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
): (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
