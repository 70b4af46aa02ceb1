package com.selbenor.android.ui.morphotp

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Handles taps on the OTP row via [detectTapGestures] and passes each one to
 * [OtpEngine.tapRow].
 */
internal suspend fun PointerInputScope.awaitTapRow(engine: OtpEngine) =
    detectTapGestures { engine.tapRow() }
