/*
 * Stamps a watermark on photos: a translucent rounded panel with a logo badge and WORDMARK in the
 * bottom-right, plus an optional date and aligner line in the top-left. The badge bitmap is cached
 * state set once by initialize, and without it draw paints a placeholder. The File write wraps the
 * stream write, which decodes the photo, draws the mark and encodes a JPEG.
 */
package com.selbenor.android.platform

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import androidx.core.graphics.withClip
import androidx.core.graphics.withTranslation
import com.selbenor.android.R
import com.selbenor.android.ui.LF
import java.io.File
import java.io.OutputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.max
import kotlin.math.min

object BrandWatermark {
    const val WORDMARK = "YAJI Tool"

    private var badge: Bitmap? = null

    fun initialize(context: Context) {
        if (badge == null) badge = BitmapFactory.decodeResource(context.resources, R.drawable.watermark_logo)
    }

    /** 水印第二行:成圖拍攝日期與第幾副牙套 / 進行天數。無拍攝時間時回傳 null(不畫)。 */
    fun detail(capturedAt: Long?, alignerNumber: Int?, alignerDay: Int? = null): String? {
        capturedAt ?: return null
        val date = DateTimeFormatter.ofPattern("yyyy.MM.dd").format(Instant.ofEpochMilli(capturedAt).atZone(ZoneId.systemDefault()))
        val aligner = alignerNumber?.let { LF("第 %d 副", it) }
        val days = alignerDay?.let { LF("第 %d 天", it) }
        // Day text is only appended after an aligner number, so a day without an aligner yields
        // just the date. With both, the result is the date, "  ·  ", the aligner text, " · ", then
        // the day text.
        val suffix = aligner?.let { "  ·  $it" + (days?.let { d -> " · $d" } ?: "") } ?: ""
        return "$date$suffix"
    }

    /** 於右下角繪製 YAJI Tool 品牌/文字水印；有拍攝日期時於左上繪製第二行,皆自適應成圖尺寸。 */
    fun draw(canvas: Canvas, width: Int, height: Int, capturedAt: Long? = null, alignerNumber: Int? = null, alignerDay: Int? = null) {
        // Example: a 1000×800 image gives shortEdge 800, badge 72, margin 28 and text size about
        // 30. The 40 and 8 floors keep the mark legible on tiny images.
        val shortEdge = minOf(width, height).toFloat()
        val badgeSize = max(shortEdge * 0.09f, 40f)
        val margin = max(shortEdge * 0.035f, 8f)
        val pad = badgeSize * 0.25f
        val innerPad = badgeSize * 0.28f
        val vPad = badgeSize * 0.22f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = Color.WHITE
            textSize = badgeSize * 0.42f
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
        }
        val labelWidth = paint.measureText(WORDMARK)
        val panelWidth = innerPad * 2f + badgeSize + pad + labelWidth
        val panelHeight = vPad * 2f + badgeSize
        // Shrinks the panel to fit inside the margins but never enlarges it. For example, a 100 px
        // wide image leaves 84 px, so a wider panel is scaled by 84/panelWidth. The 0.01 floor
        // keeps the scale positive when the image is no wider than two margins.
        val panelScale = min(
            1f,
            min((width - margin * 2f) / panelWidth, (height - margin * 2f) / panelHeight),
        ).coerceAtLeast(0.01f)

        // Places the origin so the scaled panel's bottom-right corner sits one margin from the
        // image corner. Everything below is drawn in unscaled panel units.
        canvas.withTranslation(width - margin - panelWidth * panelScale, height - margin - panelHeight * panelScale) {
            scale(panelScale, panelScale)
            drawPanel(this, RectF(0f, 0f, panelWidth, panelHeight), pad)

            val badgeRect = RectF(innerPad, vPad, innerPad + badgeSize, vPad + badgeSize)
            withClip(Path().apply { addRoundRect(badgeRect, badgeSize * 0.2237f, badgeSize * 0.2237f, Path.Direction.CW) }) {
                badge?.let {
                    drawBitmap(it, null, badgeRect, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
                } ?: run {
                    drawColor(Color.rgb(15, 107, 102))
                    drawText("Y", innerPad + badgeSize * 0.3f, badgeRect.bottom - pad, paint)
                }
            }
            // Ascent is negative, so subtracting half of ascent plus descent centres the text
            // vertically in the panel.
            drawText(WORDMARK, badgeRect.right + pad, panelHeight / 2f - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f, paint)
        }

        // 左上第二行:日期 與 第幾副牙套/第幾天(原資料、自適應尺寸)
        detail(capturedAt, alignerNumber, alignerDay)?.let { line ->
            val detail = Paint(paint).apply { textSize = max(margin, 14f); typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL) }
            val detailPad = detail.textSize * 0.65f
            // Fits the line within the image width minus margins and within 40% of the image
            // height, never scaling up.
            val detailScale = min(
                1f,
                min((width - margin * 2f) / (detail.measureText(line) + detailPad * 2f), (height * 0.4f) / (detail.fontMetrics.descent - detail.fontMetrics.ascent + detailPad * 2f)),
            ).coerceAtLeast(0.01f)
            canvas.withTranslation(margin, margin) {
                scale(detailScale, detailScale)
                detail.setShadowLayer(1.5f, 0f, 1f, Color.argb(200, 0, 0, 0))
                drawText(line, detailPad, detailPad - detail.fontMetrics.ascent, detail)
            }
        }
    }

    private fun drawPanel(canvas: Canvas, rect: RectF, radius: Float) {
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(153, 0, 0, 0) }
        canvas.drawRoundRect(rect, radius, radius, bg)
        val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1f; color = Color.argb(64, 255, 255, 255) }
        canvas.drawRoundRect(rect, radius, radius, rim)
    }

    /** 解碼 [source] 照片、繪製水印後以 JPEG(品質 95)寫入 [output]。 */
    fun write(source: File, output: OutputStream, capturedAt: Long? = null, alignerNumber: Int? = null, alignerDay: Int? = null) {
        val decoded = BitmapFactory.decodeFile(source.path) ?: throw IllegalArgumentException("Photo missing")
        // Canvas needs a mutable bitmap, so the decoded image is copied to a mutable ARGB_8888
        // one. A file that cannot be decoded raises IllegalArgumentException.
        val result = decoded.copy(Bitmap.Config.ARGB_8888, true)
        try {
            val canvas = Canvas(result)
            draw(canvas, result.width, result.height, capturedAt, alignerNumber, alignerDay)
            if (!result.compress(Bitmap.CompressFormat.JPEG, 95, output)) error("Check failed.")
        } finally {
            // Both bitmaps are recycled even when drawing or compression throws.
            result.recycle()
            decoded.recycle()
        }
    }

    /**
     * 將 [source] 加上水印後寫入 [destination](兩者不可為同一檔案)。
     * 失敗時刪除目的檔案。
     */
    fun write(source: File, destination: File, capturedAt: Long?, alignerNumber: Int?, alignerDay: Int? = null) {
        // Opening the output stream truncates the destination, so writing onto the source would
        // wipe the photo before it is decoded.
        require(source.canonicalPath != destination.canonicalPath)
        try {
            destination.outputStream().use { write(source, it, capturedAt, alignerNumber, alignerDay) }
        } catch (error: Exception) {
            // use has already closed the stream here, so the partial file is removed before the
            // error is rethrown.
            destination.delete()
            throw error
        }
    }
}
