/*
 * Renders comparison items into an MP4 off the main thread and reports the outcome through shared
 * Compose states. The encoder's progress callback writes into progress, success stores the file
 * path, and any ordinary failure sets a user message; busy is cleared on every exit path.
 */
package com.selbenor.android.ui

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.selbenor.android.domain.CaptureTarget
import com.selbenor.android.domain.ComparisonItem
import com.selbenor.android.domain.TimelapseOptions
import com.selbenor.android.platform.ComparisonExporter
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun generateTimelapse(
    context: Context,
    snapshot: List<ComparisonItem>,
    name: String,
    renderOptions: TimelapseOptions,
    angle: CaptureTarget,
    vm: RecordsViewModel,
    progress: MutableFloatState,
    generatedPath: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    var output: File? = null
    try {
        withContext(Dispatchers.IO) {
            val file = ComparisonExporter.output(context, "mp4")
            // Stored before encoding starts so the cancellation branch can delete a partly written
            // file.
            output = file
            ComparisonExporter.video(
                file,
                snapshot,
                name,
                renderOptions,
                angle.aspectRatio,
                vm::photoPath,
            ) { p -> progress.floatValue = p }
        }
        // Runs only after the IO block returns normally, when output has been set.
        generatedPath.value = requireNotNull(output).path
    } catch (e: CancellationException) {
        // 取消时删除未完成的视频文件。
        output?.delete()
        // Caught ahead of Exception and rethrown, so cancellation never turns into the error
        // message and the caller's coroutine still sees it.
        throw e
    } catch (_: Exception) {
        error.value = "视频没有生成。请检查照片文件和存储空间；也可能是当前设备的视频编码器不支持。"
    } finally {
        busy.value = false
    }
}
