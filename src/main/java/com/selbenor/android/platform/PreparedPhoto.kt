/*
 * A photo that PhotoImporter has written into the record photo directory: its id and the names of
 * the image and thumbnail files, both valid PhotoFiles names.
 */
package com.selbenor.android.platform

data class PreparedPhoto(
    val id: String,
    val path: String,
    val thumbnail: String,
)
