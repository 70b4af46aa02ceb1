/*
 * Maps each capture target to an example-photo drawable and a guidance string resource, and shows
 * a large modal dialog for one target. Both mappings are `when` expressions with no else branch,
 * so a new target without a branch in each fails to compile. The dialog only frames the window and
 * surface and passes the target and close callback to its content composable.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selbenor.android.R
import com.selbenor.android.domain.CaptureTarget

/** Drawable showing an example photo for this capture target. */
fun CaptureTarget.reference(): Int = when (this) {
    CaptureTarget.FRONT_BITE -> R.drawable.ref_front
    CaptureTarget.FACE_RELAXED -> R.drawable.ref_relaxed
    CaptureTarget.FACE_SMILE -> R.drawable.ref_smile
    CaptureTarget.PROFILE_RIGHT -> R.drawable.ref_profile_right
    CaptureTarget.PROFILE_LEFT -> R.drawable.ref_profile_left
    CaptureTarget.ARCH_UPPER -> R.drawable.ref_upper
    CaptureTarget.ARCH_LOWER -> R.drawable.ref_lower
    CaptureTarget.BUCCAL_RIGHT -> R.drawable.ref_buccal_right
    CaptureTarget.BUCCAL_LEFT -> R.drawable.ref_buccal_left
}

/** String resource with the capture guidance for this target. */
fun CaptureTarget.instruction(): Int = when (this) {
    CaptureTarget.FRONT_BITE -> R.string.guide_front
    CaptureTarget.FACE_RELAXED -> R.string.guide_relaxed
    CaptureTarget.FACE_SMILE -> R.string.guide_smile
    CaptureTarget.PROFILE_RIGHT -> R.string.guide_profile_right
    CaptureTarget.PROFILE_LEFT -> R.string.guide_profile_left
    CaptureTarget.ARCH_UPPER -> R.string.guide_upper
    CaptureTarget.ARCH_LOWER -> R.string.guide_lower
    CaptureTarget.BUCCAL_RIGHT -> R.string.guide_buccal_right
    CaptureTarget.BUCCAL_LEFT -> R.string.guide_buccal_left
}

@Composable
internal fun CaptureReferenceDialog(target: CaptureTarget, close: () -> Unit) {
    // Turning off the platform default width lets the surface span the full window width, and
    // onDismissRequest sends back presses and outside taps to close.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) { AppLanguageScope {
        // Height is 94% of the available height, so an 800dp window gives a 752dp surface.
        Surface(modifier = Modifier.fillMaxWidth().fillMaxHeight(.94f), shape = RoundedCornerShape(28.dp), color = MaterialTheme.colorScheme.surface) {
            // The content receives the same close callback, so it can also dismiss the dialog.
            CaptureReferenceDialogContent(target, close)
        }
    } }
}
