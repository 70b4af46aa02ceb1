/*
 * Decodes image files into bitmaps downsampled by a power of two toward 1600 px on the longer
 * side, and keeps them in a shared LRU cache capped at 12 MiB of bitmap allocation. Loads run on
 * the IO dispatcher under one mutex, so they run one at a time.
 */
package com.selbenor.android.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal object LocalImages {
    val mutex = Mutex()
    val cache = object : LruCache<String, Bitmap>(12 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount
    }

    suspend fun load(path: String): Bitmap? = withContext(Dispatchers.IO) {
        mutex.withLock {
            cache.get(path) ?: run {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(path, bounds)
                // Double the sample size until the longer side fits within 1600 px
                var sample = 1
                while (max(bounds.outWidth, bounds.outHeight) / sample > 1_600) sample *= 2
                val options = BitmapFactory.Options().apply { inSampleSize = sample }
                // A failed decode returns null and caches nothing, so a later call for the same
                // path tries again.
                BitmapFactory.decodeFile(path, options)?.also { cache.put(path, it) }
            }
        }
    }
}
