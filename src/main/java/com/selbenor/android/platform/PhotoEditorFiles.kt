/*
 * Scratch files of the photo editor: a picked or shot photo is staged here under a random name
 * while the user adjusts it, and the adjusted crop is rendered next to it before the repository
 * imports it. Camera shots wait in the external cache as camera-*.jpg until they are staged.
 */
package com.selbenor.android.platform

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.net.Uri
import com.selbenor.android.domain.CaptureTarget
import com.selbenor.android.domain.ImageSizing
import com.selbenor.android.domain.PhotoAdjustment
import com.selbenor.android.domain.photoPlacement
import java.io.File
import java.io.IOException
import java.util.UUID

class PhotoEditorFiles(context: Context) {
    private val app = context.applicationContext
    private val directory = File(app.filesDir, "photo-editor")

    fun file(name: String): File {
        // Only the names this class hands out are accepted, so a stored name cannot leave the folder.
        require(Regex("[0-9a-f-]{36}\\.jpg").matches(name)) { "Invalid editor file" }
        return File(directory, name)
    }

    /**
     * Copies the photo behind `uri` into a new staged file and returns its name. A side view shot
     * by the camera is flipped horizontally so it matches its guide.
     */
    fun stage(uri: Uri, standardizeSideView: Boolean = false): String {
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Cannot create editor folder")
        val name = "${UUID.randomUUID()}.jpg"
        val output = file(name)
        try {
            if (standardizeSideView) {
                val image = decode(uri)
                val flipped = Bitmap.createBitmap(image, 0, 0, image.width, image.height, Matrix().apply { preScale(-1f, 1f) }, true)
                output.outputStream().use { flipped.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            } else {
                val input = app.contentResolver.openInputStream(uri) ?: throw IOException("Cannot open photo")
                input.use { source -> output.outputStream().use { source.copyTo(it) } }
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(output.path, bounds)
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw InvalidPhoto()
            }
        } catch (error: Throwable) {
            output.delete()
            throw error
        }
        return name
    }

    /**
     * Draws the staged photo with the adjustment into a new JPEG of the target's shape. `camera`
     * places the crop on the capture guide instead of the whole image.
     */
    fun render(name: String, target: CaptureTarget, edit: PhotoAdjustment, camera: Boolean): File {
        val image = BitmapFactory.decodeFile(file(name).path) ?: throw InvalidPhoto()
        val plan = ImageSizing.plan(image.width, image.height, target)
        val result = Bitmap.createBitmap(plan.outputWidth, plan.outputHeight, Bitmap.Config.ARGB_8888)
        drawAdjustedPhoto(Canvas(result), image, photoPlacement(image.width, image.height, target, edit, camera), plan.outputWidth.toFloat())
        val output = File(directory, "${UUID.randomUUID()}.jpg")
        output.outputStream().use { if (!result.compress(Bitmap.CompressFormat.JPEG, 92, it)) throw IOException("Cannot write photo") }
        return output
    }

    /** Deletes every staged file except `keep`. */
    fun cleanExcept(keep: String?) {
        directory.listFiles()?.forEach { if (it.isFile && it.name != keep) it.delete() }
    }

    /** A new file for the camera to write into; discardCameraCaptures removes what is left. */
    fun newCameraFile(): File = File(app.externalCacheDir ?: app.cacheDir, "camera-${UUID.randomUUID()}.jpg")

    private fun decode(uri: Uri): Bitmap =
        app.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: throw InvalidPhoto()
}
