/*
 * Runs a suspending action, turns any non-cancellation failure into a message resource on the
 * shared state, and always clears the busy flag.
 */
package com.selbenor.android.ui

import androidx.annotation.StringRes
import com.selbenor.android.R
import com.selbenor.android.platform.InvalidPhoto
import com.selbenor.android.platform.PhotoTooLarge
import java.util.concurrent.CancellationException

internal suspend fun work(model: RecordsViewModel, action: suspend () -> Unit, @StringRes error: Int) {
    try {
        action()
    } catch (exception: Exception) {
        // Cancellation propagates instead of being reported as an error.
        if (exception is CancellationException) throw exception
        // Access and photo failures get specific messages; any other exception falls back to the
        // caller's error resource.
        val resource = when {
            exception is SecurityException -> R.string.access_failed
            exception is PhotoTooLarge -> R.string.photo_too_large
            exception is InvalidPhoto -> R.string.invalid_photo
            else -> error
        }
        model.mutable.value = model.mutable.value.copy(message = resource)
    } finally {
        // This runs on success, failure and rethrown cancellation alike, so busy never stays
        // true.
        model.mutable.value = model.mutable.value.copy(busy = false)
    }
}
