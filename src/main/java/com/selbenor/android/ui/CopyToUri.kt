/*
 * Streams a local file into a content URI and returns the byte count from copyTo; if the resolver
 * gives no output stream, requireNotNull throws.
 */
package com.selbenor.android.ui

import android.content.Context
import android.net.Uri
import java.io.File

internal suspend fun copyToUri(context: Context, target: Uri, source: File): Long =
    requireNotNull(context.contentResolver.openOutputStream(target)).use { output ->
        source.inputStream().use { input ->
            input.copyTo(output)
        }
    }
