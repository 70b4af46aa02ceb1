/*
 * Hands a finished video file to PhotoLibraryExporter so it is saved to the photo album.
 */
package com.selbenor.android.ui

import android.content.Context
import com.selbenor.android.platform.PhotoLibraryExporter
import java.io.File

internal suspend fun exportToAlbum(context: Context, file: File) {
    PhotoLibraryExporter.exportVideo(context, file)
}
