/*
 * Maps a list index to the content type of the photo stored there.
 */
package com.selbenor.android.ui

import com.selbenor.android.data.PhotoEntity

private class PhotoItemContentType(
    private val contentType: (PhotoEntity) -> Any?,
    private val items: List<PhotoEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
