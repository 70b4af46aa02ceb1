/*
 * Click handler that passes the photo's targetId, not the photo entity itself, to removePhoto.
 */
package com.selbenor.android.ui

import com.selbenor.android.data.PhotoEntity

/** Deletes the photo of this slot. */
internal class CompleteRecordScreenRemovePhotoAction(
	private val vm: RecordsViewModel,
	private val photo: PhotoEntity,
) : Function0<Unit> {
	override fun invoke() {
		vm.removePhoto(photo.targetId)
	}
}
