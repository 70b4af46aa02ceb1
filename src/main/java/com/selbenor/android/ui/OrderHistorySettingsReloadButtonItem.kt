/*
 * Draws a "Load more..." row whose click calls orderHistorySettingsLoad with append = true. It
 * passes along the same loading, cursor, error, orders and loaded states that the settings list
 * reads. The button is disabled whenever loading is true.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.selbenor.android.billing.BillingController
import com.selbenor.android.billing.OrderHistoryItem

import kotlinx.coroutines.CoroutineScope

internal class OrderHistorySettingsReloadButtonItem(
    private val scope: CoroutineScope,
    private val controller: BillingController,
    private val loading: MutableState<Boolean>,
    private val nextCursor: MutableState<String?>,
    private val error: MutableState<String?>,
    private val orders: MutableState<List<OrderHistoryItem>>,
    private val loaded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope) {
        // The lambda is remembered only by coroutine scope and controller, and it captures this
        // instance, so a new item with new state holders but the same keys would keep the old
        // states; this.scope names the constructor field rather than the LazyItemScope parameter.
        val onClick = remember(this.scope, controller) {
            {
                orderHistorySettingsLoad(
                    scope = this.scope,
                    loading = loading,
                    nextCursor = nextCursor,
                    error = error,
                    controller = controller,
                    orders = orders,
                    loaded = loaded,
                    append = true,
                )
            }
        }

        OutlinedButton(onClick = onClick, enabled = !loading.value) {
            Text(L("Load more..."))
        }
    }
}
