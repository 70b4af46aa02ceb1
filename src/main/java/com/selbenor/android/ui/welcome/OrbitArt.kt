/*
 * Paints an orbit scene: a ring of icon tiles circling a larger brand tile, onto a plain Canvas.
 * The constructor builds every costly asset once: decoded glyph bitmaps, each glyph's ink
 * rectangle, the brand bitmap, and one blurred glow bitmap per rim colour. Each frame, draw takes
 * a Stage from stageAt(t) and paints a halo. It then places the ring tiles on a tilted,
 * perspective-projected circle and paints them back to front through icon and tile. The centre
 * tile goes on top. Every piece shares one Paint and one RectF, and each step calls solid before
 * setting a shader, because solid clears the shader.
 */
package com.selbenor.android.ui.welcome

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.selbenor.android.R
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Draws the orbit scene onto a native [Canvas].
 *
 * Holds the assets that are built once: the glyph bitmaps, the glyphs' ink bounds, the
 * brand bitmap and the per-rim rounded glows.
 */
internal class OrbitArt(private val context: Context) {

    // ── Pre-rendered assets, built once ────────────────────────────────────────────
    // Each glyph is decoded at a power-of-two sample size that keeps it at least 256px wide.
    private val glyphs: List<Bitmap> = makeIcons().map { it.glyph() }

    // Pixel bounds of each glyph's INK. Fitting these rather than the full image makes
    // shapes drawn at different sizes inside their images read alike.
    private val glyphInk: List<Rect> = glyphs.map { it.inkBounds() }

    // The image on the centre tile.
    private val brand = icon(R.drawable.brand_icon)

    /**
     * The code indexes icons, glyphs and glyphInk with the same position i.
     */
    private val icons = makeIcons()

    /**
     * The one Paint behind every draw call; solid resets it before each use.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    /**
     * Scratch rectangle that each drawing step overwrites, so frames allocate no RectF.
     */
    private val r = RectF()

    /**
     * Rim pair for the centre tile; centreRimA is added to the glow set so glowFor can find it.
     */
    private val centreRimA = color("#FF8A3D")
    private val centreRimB = color("#5B5CFF")

    // One glow per distinct rim colour, the centre tile's included.
    private val glows: Map<Int, Bitmap> = (icons.map { it.rimA } + centreRimA).distinct()
        .associateWith { rim -> makeGlow(rim) }

    // ── Drawable → small raster ────────────────────────────────────────────────────

    private fun Icon.glyph(): Bitmap = icon(resource)

    /**
     * Decodes in two passes: the first reads only the size, the second decodes with a sample size.
     * Example: 1000px wide gives 1000/256 = 3, highestOneBit(3) = 2, so the result is 500px wide.
     * A 200px image gives 0, coerced to 1, and keeps its full size.
     */
    private fun icon(@DrawableRes id: Int): Bitmap {
        val target = 256
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true; inScaled = false }
        BitmapFactory.decodeResource(context.resources, id, opts)
        // Drawables that do not decode as bitmaps are rasterized instead.
        if (opts.outWidth <= 0) return rasterize(id, 128)

        // Power of two is what BitmapFactory samples on; rounding down keeps at least `target`.
        val sample = Integer.highestOneBit((opts.outWidth / target).coerceAtLeast(1))
        val real = BitmapFactory.Options().apply { inScaled = false; inSampleSize = sample }
        return requireNotNull(BitmapFactory.decodeResource(context.resources, id, real))
    }

    /** Draws a drawable that is not a plain bitmap into a square bitmap, inset on every side. */
    private fun rasterize(@DrawableRes id: Int, size: Int): Bitmap {
        val d = requireNotNull(ContextCompat.getDrawable(context, id)).mutate()
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // Tinted white, so [inkBounds] reads the whole shape as ink.
        d.setTint(Color.WHITE)
        // Insets 12/128 on each side, leaving the middle 104/128 of the square; at size 128 the
        // bounds are 12..116.
        d.setBounds(size * 12 / 128, size * 12 / 128, size * 116 / 128, size * 116 / 128)
        d.draw(Canvas(bmp))
        return bmp
    }

    /**
     * Where the ink actually sits in a glyph image, in pixels.
     *
     * "Ink" is OPAQUE NEAR-WHITE pixels, not all drawn ones. With no ink found, the whole
     * image is used.
     */
    private fun Bitmap.inkBounds(): Rect {
        val w = width
        val h = height
        // A pixel counts as ink only if alpha is above 170 and red, green and blue are all above
        // 210.
        val alphaFloor = 170   // a solid core and its anti-aliased edge, not faint pixels
        val whiteFloor = 210
        var minX = w
        var minY = h
        var maxX = 0
        var maxY = 0
        // Reads every pixel with getPixel, w × h calls per glyph; this runs only at construction.
        for (y in 0 until h) for (x in 0 until w) {
            val px = getPixel(x, y)
            if (Color.alpha(px) <= alphaFloor) continue
            if (Color.red(px) <= whiteFloor || Color.green(px) <= whiteFloor ||
                Color.blue(px) <= whiteFloor) continue
            if (x < minX) minX = x
            // maxX and maxY are exclusive, one past the last ink pixel, matching Rect's right and
            // bottom.
            if (x + 1 > maxX) maxX = x + 1
            if (y < minY) minY = y
            if (y + 1 > maxY) maxY = y + 1
        }
        // Still at its starting values, so no pixel qualified.
        if (minX >= maxX || minY >= maxY) return Rect(0, 0, w, h)
        // Raw bounds are measured to the PIXEL; the pad leaves a margin around the shape,
        // clamped to the image.
        val pad = (maxOf(maxX - minX, maxY - minY) * 0.08f).toInt()
        // Example: ink 100×80 gives pad = 8, so the rect grows 8px each way, but never past the
        // image edges.
        return Rect(
            (minX - pad).coerceAtLeast(0), (minY - pad).coerceAtLeast(0),
            (maxX + pad).coerceAtMost(w), (maxY + pad).coerceAtMost(h),
        )
    }

    // ── Per-rim blurred glow ───────────────────────────────────────────────────────
    // A blurred rounded square around a 68-unit tile, rendered once so the frame pays a
    // single bitmap blit.
    private fun makeGlow(rim: Int): Bitmap {
        // The 30-unit pad matches tile's grow of 30·s/68, so the bitmap's 128 units map exactly
        // onto the tile plus its glow margin.
        val pad = 30f
        // (68 + 60) × 3 = 384px square.
        val size = ((68f + pad * 2) * 3f).toInt()                 // rendered at 3x
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.scale(3f, 3f)
        val gp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
        gp.color = rim
        gp.maskFilter = BlurMaskFilter(13.267514f, BlurMaskFilter.Blur.NORMAL)
        // Corner radius 28 × 0.68 = 19.04, the same as tile's 0.28·s at s = 68.
        c.drawRoundRect(pad, pad, pad + 68f, pad + 68f, 28f * 0.68f, 28f * 0.68f, gp)
        return bmp
    }

    // ── Pieces ─────────────────────────────────────────────────────────────────────

    /** Flat ink at [alpha], reset to the current purpose. */
    private fun solid(color: Int, alpha: Float = 1f, stroke: Boolean = false, width: Float = 0f) {
        p.shader = null
        p.maskFilter = null
        p.color = color
        // Set after color, because assigning color also replaces the alpha. Example: alpha 0.35
        // gives 89.
        p.alpha = (alpha.coerceIn(0f, 1f) * 255).roundToInt()
        p.style = if (stroke) Paint.Style.STROKE else Paint.Style.FILL
        p.strokeWidth = width
        p.strokeCap = Paint.Cap.ROUND
        p.strokeJoin = Paint.Join.MITER
    }

    /**
     * One tile: the rim glow, the dark gradient face, a [rimB] underglow, and last the
     * gradient rim stroke.
     */
    private fun tile(canvas: Canvas, x: Float, y: Float, s: Float, rimA: Int, rimB: Int, alpha: Float) {
        // Only the Paint's alpha affects the glow blit; the glow's colour comes from the bitmap
        // itself.
        solid(Color.WHITE, alpha * 0.35f)   // the glow at 35%
        val grow = 30f * s / 68f            // glow extent scales with the tile
        r.set(x - grow, y - grow, x + s + grow, y + s + grow)
        // A null source draws the whole glow bitmap stretched into r.
        canvas.drawBitmap(glowFor(rimA), null, r, p)
        r.set(x, y, x + s, y + s)
        // The shader set next replaces the colour, but the Paint's alpha still applies.
        solid(Color.WHITE, alpha)
        // The same dark pair on every tile.
        p.shader = LinearGradient(x, y, x, y + s, intArrayOf(color("#1A1826"), color("#07070C")),
            null, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(r, s * 0.28f, s * 0.28f, p)
        solid(Color.WHITE, alpha * 0.5f)
        // Centred 1.1·s down, below the tile's bottom edge, with radius 0.7·s, so only the lower
        // part is tinted.
        p.shader = RadialGradient(x + 0.5f * s, y + s * 1.1f, s * 0.7f, intArrayOf(rimB, 0x00000000),
            null, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(r, s * 0.28f, s * 0.28f, p)
        // The stroke width stays 1.6 whatever the tile size.
        solid(Color.WHITE, alpha, stroke = true, width = 1.6f)
        p.shader = LinearGradient(x, y, x + s, y + s, intArrayOf(rimA, 0x26FFFFFF, rimB),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
        canvas.drawRoundRect(r, s * 0.28f, s * 0.28f, p)
    }

    /**
     * Throws for a rim colour that has no prebuilt glow.
     */
    private fun glowFor(rim: Int): Bitmap = requireNotNull(glows[rim])

    /** One glyph: rim + tile, then the glyph's ink fitted into ~72% of the tile. */
    private fun icon(canvas: Canvas, i: Int, x: Float, y: Float, s: Float, alpha: Float) {
        val ic = icons[i]
        tile(canvas, x, y, s, ic.rimA, ic.rimB, alpha)
        val ink = glyphInk[i]
        val fit = s * 0.72f
        // The smaller factor makes the ink fit the square while keeping its aspect. Example: s =
        // 68 gives fit 48.96; a 100×50 ink gives k = 0.4896, then 48.96×24.48, centred in the
        // tile.
        val k = minOf(fit / ink.width(), fit / ink.height())
        val w = ink.width() * k
        val h = ink.height() * k
        r.set(x + (s - w) / 2, y + (s - h) / 2, x + (s + w) / 2, y + (s + h) / 2)
        solid(Color.WHITE, alpha)
        // Uses the ink rect as the source, so the glyph's empty margins are cropped away.
        canvas.drawBitmap(glyphs[i], ink, r, p)
    }

    /** The brand tile at the centre, scaled by [size]; nothing at all when [size] is near zero. */
    private fun centre(canvas: Canvas, cx: Float, cy: Float, size: Float) {
        // Also skips building the Path and gradients.
        if (size <= 0.01f) return
        // 92 units at full scale, against 68 for the ring tiles.
        val s = 92f * size

        // Coloured bloom behind it.
        solid(Color.WHITE)
        val haloR = s * 1.6f
        p.shader = RadialGradient(cx, cy, haloR,
            intArrayOf(0xB30F6B66.toInt(), 0x000F6B66), null, Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, haloR, p)

        tile(canvas, cx - s / 2, cy - s / 2, s, centreRimA, centreRimB, 1f)

        // The brand IS the icon here: 76% of the tile, 24% corner.
        val brandS = s * 0.76f
        r.set(cx - brandS / 2, cy - brandS / 2, cx + brandS / 2, cy + brandS / 2)
        val path = Path().apply {
            addRoundRect(r, brandS * 0.24f, brandS * 0.24f, Path.Direction.CW)
        }
        // Restored in finally so the clip never reaches later drawing, even if the draw throws.
        val n = canvas.save()
        canvas.clipPath(path)         // round the brand image's corners
        try { solid(Color.WHITE); canvas.drawBitmap(brand, null, r, p) } finally {
            canvas.restoreToCount(n)
        }
    }

    /** One ring glyph's place, size and depth for a frame. */
    private data class PlacedIcon(
        val index: Int,
        val x: Float,
        val y: Float,
        /** Tile edge in pixels, after perspective. */
        val size: Float,
        /** Depth along the view axis, for the painter's order. */
        val z: Double,
    )

    /** Paint the whole scene for one frame. */
    fun draw(canvas: Canvas, t: Double, spin: Double, cx: Float, cy: Float) {
        val st = stageAt(t)
        solid(Color.WHITE)
        /**
         * The halo grows with the orbit radius.
         */
        val haloR = (150.0 + st.radius * 0.6).toFloat()
        p.shader = RadialGradient(cx, cy, haloR,
            intArrayOf(0x8C0F6B66.toInt(), 0x2E0F6B66, 0x00000000),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, haloR, p)

        /**
         * Nothing on the ring is computed when it is invisible.
         */
        if (st.ringAlpha > 0.01f) {
            // Tilt is given in degrees; cos and sin need radians.
            val tr = st.tilt * PI / 180
            val cosT = cos(tr)
            val sinT = sin(tr)
            val placed = icons.indices.map { i ->
                val a = spin + i * 2 * PI / icons.size
                val ax = st.radius * cos(a)
                val ay = st.radius * sin(a)
                // Tilt the orbit and project it with a 520 perspective distance.
                // z3 orders the tiles.
                val y3 = ay * cosT
                val z3 = ay * sinT
                // Example: z3 = 100 gives 520/420 ≈ 1.238, so the tile is 84.2; z3 = −100 gives ≈
                // 0.839, so the tile is 57.1. Higher z is nearer and larger.
                val ps = 520.0 / (520.0 - z3)
                PlacedIcon(
                    index = i,
                    x = cx + (ax * ps).toFloat(),
                    y = cy + (y3 * ps).toFloat(),
                    size = (68.0 * ps).toFloat(),
                    z = z3,
                )
            }

            // Back to front.
            for (pi in placed.sortedBy { it.z }) {
                // PlacedIcon stores the centre; this converts it to the top-left corner.
                icon(canvas, pi.index, pi.x - pi.size / 2, pi.y - pi.size / 2, pi.size, st.ringAlpha)
            }
        }

        /**
         * The centre scale is the larger of the stage value and a blend of seg terms over times
         * 1.1–1.8 and 8.5–9.0, each weighted 0.75.
         */
        val c = maxOf(st.centre, ((1 - seg(t, 1.1, 1.8)) * 0.75 + seg(t, 8.5, 9.0) * 0.75).toFloat())
        centre(canvas, cx, cy, c)
    }
}
