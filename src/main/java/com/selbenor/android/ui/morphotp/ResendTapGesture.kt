/*
 * Turns each tap on the resend target into one resend request, sent to the caller's callback or
 * else to the engine.
 */
package com.selbenor.android.ui.morphotp

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Handles taps on the resend target via [detectTapGestures]. Calls [onResend] when it
 * is given, otherwise [OtpEngine.resend].
 */
internal suspend fun PointerInputScope.awaitResendTap(
    onResend: (() -> Unit)?,
    engine: OtpEngine,
) = detectTapGestures {
    // When onResend is given, engine.resend is never called for that tap.
    if (onResend != null) onResend() else engine.resend()
}
