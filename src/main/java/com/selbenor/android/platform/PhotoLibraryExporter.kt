/*
 * Saves record photos and finished videos into the device's shared album "YaJi". Photos are
 * written through BrandWatermark, so the album copy carries the mark and the record's date and
 * aligner line. From Android 10 the files go through MediaStore as pending entries that are
 * published once complete and removed on failure; before that they are written into the public
 * Pictures or Movies folder and handed to the media scanner.
 */
package com.selbenor.android.platform

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PhotoLibraryExporter {
    private const val ALBUM = "YaJi"

    /** Writes each photo with its watermark; the first failure stops the export and is thrown. */
    fun export(
        context: Context,
        photos: List<File>,
        capturedAt: Long?,
        alignerNumber: Int?,
        alignerDay: Int?,
    ) {
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        photos.forEachIndexed { index, photo ->
            save(context, Environment.DIRECTORY_PICTURES, "YAJI-$stamp-${index + 1}.jpg", "image/jpeg") {
                BrandWatermark.write(photo, it, capturedAt, alignerNumber, alignerDay)
            }
        }
    }

    fun exportVideo(context: Context, file: File) {
        save(context, Environment.DIRECTORY_MOVIES, file.name, "video/mp4") { output ->
            file.inputStream().use { it.copyTo(output) }
        }
    }

    private fun save(context: Context, folder: String, name: String, mime: String, write: (OutputStream) -> Unit) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            @Suppress("DEPRECATION")
            val directory = File(Environment.getExternalStoragePublicDirectory(folder), ALBUM).apply { mkdirs() }
            val target = File(directory, name)
            try {
                target.outputStream().use(write)
            } catch (error: Exception) {
                target.delete()
                throw error
            }
            MediaScannerConnection.scanFile(context, arrayOf(target.path), arrayOf(mime), null)
            return
        }
        val collection: Uri = if (mime.startsWith("video/")) {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "$folder/$ALBUM")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection, values) ?: throw IOException("Album unavailable")
        try {
            (resolver.openOutputStream(uri) ?: throw IOException("Album unavailable")).use(write)
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        } catch (error: Exception) {
            resolver.delete(uri, null, null)
            throw error
        }
    }
}
