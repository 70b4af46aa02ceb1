/*
 * Copies a timelapse video on the IO dispatcher, setting a saving flag for the copy's duration and
 * reporting success or failure through a message state.
 */
package com.selbenor.android.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveTimelapseFile(
    saving: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    file: File,
    saveMessage: MutableState<String?>,
) {
    saving.value = true
    try {
        withContext(Dispatchers.IO) { copyTimelapseVideo(context, uri, file) }
        saveMessage.value = "视频已保存。"
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        saveMessage.value = "文件保存失败，请重新选择位置。"
    } finally {
        saving.value = false
    }
}

/** Copies the video into the document the user picked; a missing stream counts as a failure. */
private fun copyTimelapseVideo(context: Context, uri: Uri, file: File) {
    (context.contentResolver.openOutputStream(uri) ?: throw IOException("No output for $uri")).use { output ->
        file.inputStream().use { it.copyTo(output) }
    }
}
