/*
 * Removes camera shots that were never staged: every camera-*.jpg in the external cache, and
 * `file` as well when one is given.
 */
package com.selbenor.android.ui

import android.content.Context
import java.io.File

internal fun discardCameraCaptures(context: Context, file: File? = null) {
    file?.delete()
    (context.externalCacheDir ?: context.cacheDir).listFiles()?.forEach {
        if (it.isFile && it.name.startsWith("camera-") && it.name.endsWith(".jpg")) it.delete()
    }
}
