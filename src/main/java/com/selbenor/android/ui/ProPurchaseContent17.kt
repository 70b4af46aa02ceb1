/*
 * Renders the one-time-code step of the Pro sign-in in a full-screen box, with MorphOtpInput at
 * the center and a back button, a continue button, a resend error and a progress bar layered over
 * it. All state lives in MutableState holders shared with the caller. Submitting a code clears
 * resendRequested, sets submitted and calls controller.login. Resending sets resendRequested and
 * hands the holders to sendEmailCode. Both buttons hide the code view and close the account sheet,
 * and the continue button shows only once MorphOtpInput's onClose has set animationFinished.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selbenor.android.billing.BillingController
import com.selbenor.android.billing.BillingState
import com.selbenor.android.ui.morphotp.MorphOtpInput

internal class ProPurchaseContent17(
    private val controller: BillingController,
    private val email: MutableState<String>,
    private val result: Boolean?,
    private val state: State<BillingState>,
    private val emailForm: MutableState<Boolean>,
    private val accountSheet: MutableState<Boolean>,
    private val resendRequested: MutableState<Boolean>,
    private val submitted: MutableState<Boolean>,
    private val emailCaptcha: MutableState<Boolean>,
    private val hostedEmail: MutableState<Boolean>,
    private val otpAttempt: MutableIntState,
    private val otpVisible: MutableState<Boolean>,
    private val animationFinished: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        BoxWithConstraints(Modifier.fillMaxSize()) {
                val currentEmail = email.value
                val error = state.value.message?.L()
                // Only an exact true counts as signed in, so both null (no outcome yet) and false
                // keep the back button on screen.
                val signedIn = result == true
                // The lambda reads email.value when called, not when remembered, so login uses the
                // address current at submission. Clearing resendRequested first hides any leftover
                // resend error once a login attempt starts.
                val submitOtp = remember(controller, email) {
                    { code: String ->
                        resendRequested.value = false
                        submitted.value = true
                        controller.loginWithEmailCode(email.value, code)
                    }
                }
                val sendCode = remember(state, controller, emailForm, email) {
                    {
                        // Ignoring taps while busy keeps a second code request from starting while
                        // one is still in flight. The resend error below is keyed off the flag set
                        // here.
                        if (!state.value.busy) {
                            resendRequested.value = true
                            sendEmailCode(controller, emailCaptcha, hostedEmail, resendRequested, otpAttempt, otpVisible, emailForm, email.value)
                        }
                    }
                }
                // Remembered without keys, so MorphOtpInput receives the same callback instance on
                // every recomposition.
                val finishAnimation = remember { { animationFinished.value = true } }
                MorphOtpInput(
                    email = currentEmail,
                    result = result,
                    error = error,
                    onSubmit = submitOtp,
                    onResend = sendCode,
                    onClose = finishAnimation,
                )
                if (!signedIn) {
                    val closeAccountSheet = remember(accountSheet) {
                        { otpVisible.value = false; accountSheet.value = false }
                    }
                    TextButton(
                        onClick = closeAccountSheet,
                        modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(8.dp),
                        colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFF7CF2C5)),
                    ) {
                        Text("返回", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // animationFinished is set only through finishAnimation, so this button appears
                // after MorphOtpInput invokes its onClose.
                if (animationFinished.value) {
                    val continueAfterSuccess = remember(accountSheet) {
                        { otpVisible.value = false; accountSheet.value = false }
                    }
                    Button(
                        onClick = continueAfterSuccess,
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .offset(y = maxHeight * 0.68f)
                            .fillMaxWidth()
                            .padding(horizontal = 28.dp)
                            .heightIn(min = 54.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF7CF2C5), contentColor = Color(0xFF0C0D10)),
                    ) {
                        Text("启动纸播游戏", fontSize = 28.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                // Show the failure of a resend, but not the "code sent" notice
                if (
                    resendRequested.value &&
                    !state.value.busy &&
                    result != true &&
                    state.value.message != "验证码已发送，请查收邮箱"
                ) {
                    // If the message is null, or L() yields null, nothing is drawn even when every
                    // condition above holds.
                    state.value.message?.L()?.let { message ->
                        Text(
                            message,
                            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(20.dp),
                            color = Color(0xFFFF9C9C),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                // Shares the bottom edge with the error text. The busy check above keeps the two
                // from showing at once.
                if (state.value.busy) {
                    LinearProgressIndicator(Modifier.align(Alignment.BottomCenter).fillMaxWidth())
                }
            }
    }
}
