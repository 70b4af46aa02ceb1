/*
 * Packages completeOtp and its arguments (operation, both challenge ids, digits and the result,
 * animation and resend flags) into a reusable () -> Unit callback. It works the same way as the
 * close action beside it.
 */
package com.selbenor.android.ui

import androidx.compose.runtime.MutableState

import com.selbenor.android.billing.BillingController

/**
 * Stores holders, not values, so each call passes completeOtp the current holder objects,
 * including both challengeIdState and currentIdState.
 */
private class CompleteOtpAction(
    private val operation: String,
    private val onBack: () -> Unit,
    private val challengeIdState: MutableState<String>,
    private val currentIdState: MutableState<String>,
    private val deleting: Boolean,
    private val controller: BillingController,
    private val digitsState: MutableState<String>,
    private val otpResultState: MutableState<Boolean>,
    private val animationFinishedState: MutableState<Boolean>,
    private val resendRequestedState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Nothing is computed here. The result and every state change come from completeOtp, which is
     * called with the stored arguments by name.
     */
    override fun invoke() {
        completeOtp(
            operation = operation,
            onBack = onBack,
            challengeIdState = challengeIdState,
            currentIdState = currentIdState,
            deleting = deleting,
            controller = controller,
            digitsState = digitsState,
            otpResultState = otpResultState,
            animationFinishedState = animationFinishedState,
            resendRequestedState = resendRequestedState,
        )
    }
}
