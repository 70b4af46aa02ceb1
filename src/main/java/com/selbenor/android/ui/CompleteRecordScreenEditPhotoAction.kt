/*
 * Click handler for one photo slot. It first sets showPhotos to false, then asks the view model to
 * edit the photo for the stored capture target.
 */
package com.selbenor.android.ui

import androidx.compose.runtime.MutableState
import com.selbenor.android.domain.CaptureTarget

/**
 * Closes the photo sheet and re-opens the slot for editing.
 */
internal class CompleteRecordScreenEditPhotoAction(
	private val vm: RecordsViewModel,
	private val target: CaptureTarget,
	private val showPhotos: MutableState<Boolean>,
) : Function0<Unit> {
	override fun invoke() {
		showPhotos.value = false
		vm.editPhoto(target)
	}
}
