/*
 * Acts as a no-argument click handler for one photo of one record. Invoking it closes the angle
 * picker and builds a file Uri from the photo's resolved path. It then starts angle selection with
 * that Uri and the record's createdAt, alignerNumber and alignerDay.
 */
package com.selbenor.android.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.selbenor.android.data.PhotoEntity
import com.selbenor.android.data.RecordWithPhotos
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class AnglePickerSelect(
    private val angle: AngleViewModel,
    private val vm: RecordsViewModel,
    private val photo: PhotoEntity,
    private val record: RecordWithPhotos,
    private val scope: CoroutineScope,
    private val context: Context,
    private val crop: MutableState<AngleCrop?>,
    private val message: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        angle.picker = false
        val uri = Uri.fromFile(File(vm.photoPath(photo.relativePath)))
        selectAngle(angle, scope, context, crop, message, uri, record.record.createdAt, record.record.alignerNumber, record.record.alignerDay)
    }
}
