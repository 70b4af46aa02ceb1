/*
 * Renders comparison items into an H.264 MP4: each photo is centre-cropped onto a canvas of the
 * target's aspect, held for the pace's frames and cross-faded from the previous one, with the
 * title and the photo's date drawn at the bottom. Frames go to a MediaCodec encoder as YUV 4:2:0
 * and the encoded stream into a MediaMuxer. argbToYuv420 converts ARGB pixels into three planar
 * byte arrays, luma followed by two quarter-size chroma planes, using 2×2 subsampling and integer
 * BT.601 limited-range weights. Alpha is ignored.
 */
package com.selbenor.android.platform

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import com.selbenor.android.domain.ComparisonItem
import com.selbenor.android.domain.TimelapseOptions
import com.selbenor.android.domain.timelapseCanvas
import com.selbenor.android.ui.localizedDate
import java.io.File
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

object ComparisonExporter {
    private const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC

    /** A new file for an export in the cache's "exports" folder, named by the current time. */
    fun output(context: Context, extension: String): File {
        val folder = File(context.cacheDir, "exports").apply { mkdirs() }
        return File(folder, "YAJI-${System.currentTimeMillis()}.$extension")
    }

    /**
     * Encodes items in order into file, reporting progress from 0 to 1. A photo that cannot be
     * decoded, or a device without a suitable encoder, throws; the partial file is deleted then.
     */
    suspend fun video(
        file: File,
        items: List<ComparisonItem>,
        name: String,
        options: TimelapseOptions,
        aspect: Float,
        path: (String) -> String,
        progress: (Float) -> Unit,
    ) {
        require(items.isNotEmpty())
        val (width, height) = timelapseCanvas(aspect)
        val format = MediaFormat.createVideoFormat(MIME, width, height).apply {
            setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
            setInteger(MediaFormat.KEY_BIT_RATE, width * height * 8)
            setInteger(MediaFormat.KEY_FRAME_RATE, TimelapseOptions.FPS)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        }
        var codec: MediaCodec? = null
        var muxer: MediaMuxer? = null
        try {
            codec = MediaCodec.createEncoderByType(MIME)
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            muxer = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val encoder = Encoder(codec, muxer, width, height)
            val frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(frame)
            val pixels = IntArray(width * height)
            val total = items.size * options.framesPerPhoto
            var previous: Bitmap? = null
            var index = 0
            items.forEachIndexed { photoIndex, item ->
                val current = still(item, name, path, width, height)
                for (frameInPhoto in 0 until options.framesPerPhoto) {
                    coroutineContext.ensureActive()
                    val amount = options.blendAmount(photoIndex, frameInPhoto)
                    canvas.drawColor(Color.BLACK)
                    previous?.takeIf { amount < 1f }?.let { canvas.drawBitmap(it, 0f, 0f, null) }
                    canvas.drawBitmap(current, 0f, 0f, Paint().apply { alpha = (amount * 255).toInt() })
                    frame.getPixels(pixels, 0, width, 0, 0, width, height)
                    encoder.frame(argbToYuv420(pixels, width, height), index * 1_000_000L / TimelapseOptions.FPS)
                    index += 1
                    progress(index.toFloat() / total)
                }
                previous?.recycle()
                previous = current
            }
            previous?.recycle()
            frame.recycle()
            encoder.finish(index * 1_000_000L / TimelapseOptions.FPS)
            muxer.stop()
        } catch (error: Throwable) {
            file.delete()
            throw error
        } finally {
            runCatching { codec?.stop() }
            codec?.release()
            runCatching { muxer?.release() }
        }
    }

    /** The photo centre-cropped to the canvas, with the title and the record's date below. */
    private fun still(item: ComparisonItem, name: String, path: (String) -> String, width: Int, height: Int): Bitmap {
        val source = path(item.photo.relativePath)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source, bounds)
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) sample *= 2
        val photo = BitmapFactory.decodeFile(source, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IOException("Photo missing")
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawColor(Color.BLACK)
        val scale = maxOf(width.toFloat() / photo.width, height.toFloat() / photo.height)
        val cropWidth = (width / scale).toInt().coerceAtMost(photo.width)
        val cropHeight = (height / scale).toInt().coerceAtMost(photo.height)
        val left = (photo.width - cropWidth) / 2
        val top = (photo.height - cropHeight) / 2
        canvas.drawBitmap(photo, Rect(left, top, left + cropWidth, top + cropHeight), Rect(0, 0, width, height),
            Paint(Paint.FILTER_BITMAP_FLAG))
        photo.recycle()
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = minOf(width, height) * 0.045f
            setShadowLayer(2f, 0f, 1f, Color.argb(200, 0, 0, 0))
        }
        val caption = listOf(name, localizedDate(item.day())).filter { it.isNotBlank() }.joinToString("  ·  ")
        canvas.drawText(caption, text.textSize, height - text.textSize, text)
        return result
    }

    /** Feeds YUV frames to the encoder and moves each encoded buffer into the muxer. */
    private class Encoder(val codec: MediaCodec, val muxer: MediaMuxer, val width: Int, val height: Int) {
        private val info = MediaCodec.BufferInfo()
        private var track = -1

        fun frame(planes: Array<ByteArray>, timeUs: Long) {
            val input = codec.dequeueInputBuffer(TIMEOUT)
            if (input < 0) throw IOException("Encoder stalled")
            val image = codec.getInputImage(input) ?: throw IOException("Encoder has no image input")
            image.planes.forEachIndexed { plane, target ->
                val planeWidth = if (plane == 0) width else width / 2
                val planeHeight = if (plane == 0) height else height / 2
                val buffer = target.buffer
                for (y in 0 until planeHeight) for (x in 0 until planeWidth) {
                    buffer.put(y * target.rowStride + x * target.pixelStride, planes[plane][y * planeWidth + x])
                }
            }
            codec.queueInputBuffer(input, 0, width * height * 3 / 2, timeUs, 0)
            drain(false)
        }

        fun finish(timeUs: Long) {
            val input = codec.dequeueInputBuffer(TIMEOUT)
            if (input < 0) throw IOException("Encoder stalled")
            codec.queueInputBuffer(input, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            drain(true)
        }

        private fun drain(end: Boolean) {
            var waits = 0
            while (true) {
                val output = codec.dequeueOutputBuffer(info, TIMEOUT)
                when {
                    // At the end the encoder gets about five seconds to flush its last frames.
                    output == MediaCodec.INFO_TRY_AGAIN_LATER ->
                        if (!end) return else if (++waits > 500) throw IOException("Encoder stalled")
                    output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        track = muxer.addTrack(codec.outputFormat)
                        muxer.start()
                    }
                    output >= 0 -> {
                        val buffer = codec.getOutputBuffer(output) ?: throw IOException("Encoder output missing")
                        // Codec config data already travels in the output format.
                        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
                        if (info.size > 0) {
                            check(track >= 0)
                            buffer.position(info.offset)
                            buffer.limit(info.offset + info.size)
                            muxer.writeSampleData(track, buffer, info)
                        }
                        codec.releaseOutputBuffer(output, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                    }
                }
            }
        }
    }

    private const val TIMEOUT = 10_000L
}

fun argbToYuv420(pixels: IntArray, width: Int, height: Int): Array<ByteArray> {
    // Odd dimensions are rejected because every 2×2 block must be complete.
    require(width % 2 == 0 && height % 2 == 0 && pixels.size == width * height)
    val luma = ByteArray(width * height)
    val chromaU = ByteArray((width / 2) * (height / 2))
    val chromaV = ByteArray((width / 2) * (height / 2))
    for (blockY in 0 until height step 2) {
        for (blockX in 0 until width step 2) {
            var redTotal = 0
            var greenTotal = 0
            var blueTotal = 0
            for (offsetY in 0 until 2) for (offsetX in 0 until 2) {
                val index = (blockY + offsetY) * width + blockX + offsetX
                val color = pixels[index]
                val red = color shr 16 and 0xFF
                val green = color shr 8 and 0xFF
                val blue = color and 0xFF
                // Example: white gives (220·255+128)>>8 = 219, plus 16 = 235, and black gives 16.
                luma[index] = (((red * 66 + green * 129 + blue * 25 + 128) shr 8) + 16).coerceIn(16, 235).toByte()
                redTotal += red; greenTotal += green; blueTotal += blue
            }
            // Chroma uses the block's average colour, so each U and V sample covers four pixels.
            val red = redTotal / 4; val green = greenTotal / 4; val blue = blueTotal / 4
            val chromaIndex = (blockY / 2) * (width / 2) + blockX / 2
            chromaU[chromaIndex] = (((red * -38 - green * 74 + blue * 112 + 128) shr 8) + 128).coerceIn(16, 240).toByte()
            chromaV[chromaIndex] = (((red * 112 - green * 94 - blue * 18 + 128) shr 8) + 128).coerceIn(16, 240).toByte()
        }
    }
    return arrayOf(luma, chromaU, chromaV)
}
