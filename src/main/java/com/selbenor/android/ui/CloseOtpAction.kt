/*
 * Packages a fixed set of arguments for closeOtp into an object that is itself a no-argument
 * function, so it can be passed anywhere a () -> Unit callback is expected.
 */
package com.selbenor.android.ui

import androidx.compose.runtime.MutableState

import com.selbenor.android.billing.BillingController

/**
 * Stores the MutableState holders themselves rather than their values, so every call passes the
 * same live holders to closeOtp.
 */
private class CloseOtpAction(
    private val deleting: Boolean,
    private val onBack: () -> Unit,
    private val controller: BillingController,
    private val challengeIdState: MutableState<String>,
    private val digitsState: MutableState<String>,
    private val otpResultState: MutableState<Boolean>,
    private val animationFinishedState: MutableState<Boolean>,
    private val resendRequestedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        closeOtp(
            deleting = deleting,
            onBack = onBack,
            controller = controller,
            challengeIdState = challengeIdState,
            digitsState = digitsState,
            otpResultState = otpResultState,
            animationFinishedState = animationFinishedState,
            resendRequestedState = resendRequestedState,
        )
    }
}
