/*
 * Turns a picked or rendered photo into the files a record keeps: the source is copied to
 * <id>.source, cropped to the capture target's aspect ratio and scaled as ImageSizing plans, and
 * written as <id>.jpg (JPEG 95) beside a <id>-thumb.jpg thumbnail whose longest side fits 512 (JPEG
 * 85). The copy is deleted afterwards; files left by a failure carry valid names, so the
 * repository's cleanup removes them.
 */
package com.selbenor.android.platform

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import com.selbenor.android.data.PhotoFiles
import com.selbenor.android.domain.CaptureTarget
import com.selbenor.android.domain.ImageSizing
import java.io.FileOutputStream
import java.util.UUID

class PhotoImporter(private val resolver: ContentResolver, private val files: PhotoFiles) {
    /**
     * Throws InvalidPhoto for a source that cannot be read or decoded, and PhotoTooLarge for one of
     * more than 100 million pixels.
     */
    fun prepare(uri: Uri, target: CaptureTarget): PreparedPhoto {
        val id = UUID.randomUUID().toString()
        val source = files.file("$id.source")
        try {
            val input = resolver.openInputStream(uri) ?: throw InvalidPhoto()
            input.use { stream -> FileOutputStream(source).use { stream.copyTo(it) } }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(source.path, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw InvalidPhoto()
            if (bounds.outWidth.toLong() * bounds.outHeight > 100_000_000) throw PhotoTooLarge()
            val plan = ImageSizing.plan(bounds.outWidth, bounds.outHeight, target)
            // The sample size halves the decode while the crop stays at least as large as the output.
            val sample = BitmapFactory.Options().apply {
                inSampleSize = 1
                while (plan.width / (inSampleSize * 2) >= plan.outputWidth && plan.height / (inSampleSize * 2) >= plan.outputHeight) inSampleSize *= 2
            }
            val decoded = BitmapFactory.decodeFile(source.path, sample) ?: throw InvalidPhoto()
            val n = sample.inSampleSize
            val crop = Rect(plan.left / n, plan.top / n, (plan.left + plan.width) / n, (plan.top + plan.height) / n)
            val photo = draw(decoded, crop, plan.outputWidth, plan.outputHeight)
            decoded.recycle()
            val scale = minOf(1.0, 512.0 / maxOf(photo.width, photo.height))
            val thumbnail = draw(photo, Rect(0, 0, photo.width, photo.height), maxOf(1, (photo.width * scale).toInt()), maxOf(1, (photo.height * scale).toInt()))
            try {
                write(photo, 95, "$id.jpg")
                write(thumbnail, 85, "$id-thumb.jpg")
            } finally {
                photo.recycle()
                thumbnail.recycle()
            }
            return PreparedPhoto(id, "$id.jpg", "$id-thumb.jpg")
        } finally {
            source.delete()
        }
    }

    private fun draw(bitmap: Bitmap, crop: Rect, width: Int, height: Int): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
            Canvas(it).drawBitmap(bitmap, crop, Rect(0, 0, width, height), Paint(Paint.FILTER_BITMAP_FLAG))
        }

    // Written as <name>.part, synced, then renamed, so a finished name always holds a whole file.
    private fun write(bitmap: Bitmap, quality: Int, name: String) {
        val part = files.file("$name.part")
        FileOutputStream(part).use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it)); it.fd.sync() }
        check(part.renameTo(files.file(name)))
    }
}
