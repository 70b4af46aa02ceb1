/*
 * True when no redeem is running or the active session has been replaced.
 */
package com.selbenor.android.billing

internal fun isRedeemIdle(state: BillingState, controller: BillingController, activeSession: BillingSession): Boolean {
    return !(state.busy) || controller.session !== activeSession
}
