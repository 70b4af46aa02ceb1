/*
 * Renders one OTP verification step for the operations "current", "new" and "delete" as a
 * full-screen box that stacks MorphOtpInput with cancel, finish, resend-error and progress
 * overlays. The caller owns every MutableState holder, and this composable only reads and writes
 * them. It never computes otpResult itself: it passes that value to the input as externalResult.
 * The controller is used only to clear its message. Once the input reports that its animation has
 * ended, animationFinished shows the finish button.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.selbenor.android.billing.BillingController
import com.selbenor.android.billing.BillingState
import com.selbenor.android.ui.morphotp.MorphOtpInput

@Composable
internal fun AccountVerificationScreenContent(
    operation: String,
    emailHint: String,
    state: BillingState,
    deleting: Boolean,
    controller: BillingController,
    initialResendSeconds: Int,
    onBack: () -> Unit,
    newEmail: MutableState<String>,
    otpResult: MutableState<Boolean?>,
    resendRequested: MutableState<Boolean>,
    digits: MutableState<String>,
    confirmed: MutableState<Boolean>,
    showCaptcha: MutableState<Boolean>,
    animationFinished: MutableState<Boolean>,
    challengeId: MutableState<String?>,
    currentId: MutableState<String?>,
) {
    // Leaves the verification flow, resetting the pending challenge unless an account deletion is running.
    fun cancel() {
        // While deleting, nothing is reset and only onBack runs, so digits, challengeId and
        // confirmed keep their values.
        if (!deleting) {
            controller.clearMessage()
            challengeId.value = null
            digits.value = ""
            otpResult.value = null
            animationFinished.value = false
            resendRequested.value = false
        }
        onBack()
    }

    // Continues to the next step after the current address was verified, otherwise closes the flow.
    fun finish() {
        if (operation == "current") {
            // The verified challenge id moves to currentId before challengeId is cleared, so the
            // next challenge starts from empty input while the earlier one is kept.
            currentId.value = challengeId.value
            challengeId.value = null
            digits.value = ""
            otpResult.value = null
            animationFinished.value = false
            resendRequested.value = false
        } else {
            // During a deletion, the message is cleared here because cancel skips clearing it in
            // that case.
            if (deleting) controller.clearMessage()
            onBack()
        }
    }

    // The controller can be null, which is why hide() is called through a safe call on submit.
    val keyboard = LocalSoftwareKeyboardController.current
    Box(modifier = Modifier.fillMaxSize()) {
        val target = if (operation == "new") newEmail.value.trim() else emailHint
        // Submitting resets otpResult to null so an earlier result is not shown against the new
        // digits. For a deletion it also sets confirmed to true.
        MorphOtpInput(
            emailHint = target,
            onSubmit = { otp ->
                keyboard?.hide()
                otpResult.value = null
                resendRequested.value = false
                digits.value = otp
                if (deleting) confirmed.value = true
            },
            externalResult = otpResult.value,
            onResend = {
                if (!state.busy) {
                    // Resend is ignored while busy. Otherwise it clears the old message and raises
                    // both resendRequested and showCaptcha.
                    controller.clearMessage()
                    resendRequested.value = true
                    showCaptcha.value = true
                }
            },
            externalError = state.message?.let { L(it) },
            onAnimatedContentFinished = { animationFinished.value = true },
            title = L(when { operation == "delete" -> "牙记账号已注销"; operation == "new" -> "绑定邮箱已更换"; else -> "邮箱验证成功" }),
            subtitle = L(when { operation == "delete" -> "本机正畸记录会保留"; operation == "new" -> "会员绑定保持原样"; else -> "验证新邮箱" }),
            initialResendSeconds = initialResendSeconds,
        )

        // Cancel is hidden once otpResult is true, so a verified step can only be left through
        // finish.
        if (otpResult.value != true) {
            TextButton(
                ::cancel,
                enabled = !state.busy,
                modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(8.dp),
            ) {
                Text(L("取消"))
            }
        }

        // The finish button appears only after the input has signalled that its animation ended.
        if (animationFinished.value) Button(
            onClick = ::finish,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF7CF2C5),
                contentColor = Color(0xFF0C0D10),
            ),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(horizontal = 28.dp, vertical = 40.dp)
                .fillMaxWidth(),
        ) {
            ButtonLabel(operation)
        }
        // This bottom message shows only after a resend request and only when not busy. The input
        // already receives the same message as externalError.
        if (resendRequested.value && !state.busy) state.message?.let {
            Text(
                L(it),
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(start = 24.dp, end = 24.dp, bottom = 52.dp),
                color = Color(0xFFFF9C9C),
            )
        }
        // While busy, a progress bar fills the bottom edge, and both cancel and resend are
        // disabled.
        if (state.busy) LinearProgressIndicator(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth())
    }
}
