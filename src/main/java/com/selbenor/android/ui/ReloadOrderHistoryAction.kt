/*
 * Wraps a call to reloadOrderHistory in a function object that holds the billing controller, the
 * coroutine scope and five mutable state holders, so one instance can be passed wherever an
 * onClick lambda is expected.
 */
package com.selbenor.android.ui

import androidx.compose.runtime.MutableState
import com.selbenor.android.billing.BillingController
import com.selbenor.android.billing.OrderHistoryItem
import kotlinx.coroutines.CoroutineScope

// Click handler that triggers an order history reload with the captured state.
internal class ReloadOrderHistoryAction(
    private val billing: BillingController,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val nextCursor: MutableState<String>,
    private val error: MutableState<String>,
    private val orders: MutableState<List<OrderHistoryItem>>,
    private val loaded: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Every call forwards the same holders, so whatever reloadOrderHistory writes to them reaches
     * the composables that read those states.
     */
    override fun invoke() {
        reloadOrderHistory(billing, scope, loading, nextCursor, error, orders, loaded)
    }
}
