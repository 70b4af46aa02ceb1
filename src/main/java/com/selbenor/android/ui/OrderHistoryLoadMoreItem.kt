/*
 * Appends a lazy-list item with a load-more button and, while loading is true, a full-width
 * progress bar below it. The button runs a ReloadOrderHistoryAction built from the caller's state
 * holders, so any change to loading toggles both the button and the bar.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.selbenor.android.billing.BillingController
import com.selbenor.android.billing.OrderHistoryItem
import kotlinx.coroutines.CoroutineScope

internal fun LazyListScope.orderHistoryLoadMoreItem(
    billing: BillingController,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    nextCursor: MutableState<String>,
    error: MutableState<String>,
    orders: MutableState<List<OrderHistoryItem>>,
    loaded: MutableState<Boolean>,
) {
    item {
        // Only billing and scope are remember keys, so a new action is built only when one of them
        // changes. Passing other state holders keeps the earlier instance.
        val reload = remember(billing, scope) {
            ReloadOrderHistoryAction(billing, scope, loading, nextCursor, error, orders, loaded)
        }
        // The button is disabled while loading is true, so it cannot be tapped again while the
        // progress bar is showing.
        OutlinedButton(
            onClick = reload,
            enabled = !loading.value,
        ) {
            Text("加载更多")
        }
        // loading.value is read both here and in enabled, so this item recomposes whenever loading
        // changes.
        if (loading.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
}
