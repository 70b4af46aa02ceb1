/*
 * Converts ARGB pixels into three planar byte arrays, luma followed by two quarter-size chroma
 * planes, using 2×2 subsampling and integer BT.601 limited-range weights. Alpha is ignored.
 */
package com.selbenor.android.platform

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
