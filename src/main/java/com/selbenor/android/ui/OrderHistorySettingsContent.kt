/*
 * Builds the order history settings screen as one LazyColumn: header, summary, optional campaign
 * receipts, actions, an optional empty notice, the orders, an optional error row and an optional
 * load-more button. The membership state and the shared loading, cursor, error, orders and loaded
 * states are handed to the child rows. The actions and the load-more button write these same
 * states, and this list reads them to choose which rows appear.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selbenor.android.billing.BillingController
import com.selbenor.android.billing.BillingState
import com.selbenor.android.billing.OrderHistoryItem

import kotlinx.coroutines.CoroutineScope

internal class OrderHistorySettingsContent(
    private val membership: State<BillingState>,
    private val controller: BillingController,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val nextCursor: MutableState<String?>,
    private val error: MutableState<String?>,
    private val orders: MutableState<List<OrderHistoryItem>>,
    private val loaded: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        val modifier = Modifier
            .fillMaxSize()
            .padding(padding)
        val contentPadding = PaddingValues(16.dp)
        val verticalArrangement = Arrangement.spacedBy(12.dp)
        // The builder is remembered only by membership, controller and scope, while the mutable
        // states are read through .value inside it, so each run of the builder uses their current
        // values.
        val content = remember(membership, controller, scope) {
            { lazy: LazyListScope ->
                lazy.item {
                    OrderHistorySettingsHeader(membership)
                }
                lazy.item {
                    OrderHistorySettingsSummary(membership)
                }
                // The receipts row is added only when membership holds at least one campaign
                // receipt.
                if (membership.value.campaignReceipts.isNotEmpty()) {
                    lazy.item {
                        OrderHistorySettingsReceipts(membership)
                    }
                }
                lazy.item {
                    OrderHistorySettingsActions(controller, scope, loading, nextCursor, error, orders, loaded)
                }
                // Empty state: loading finished without orders and without an error.
                if (loaded.value &&
                    orders.value.isEmpty() &&
                    !loading.value &&
                    error.value == null
                ) {
                    lazy.item {
                        Text(L("No orders yet."))
                    }
                }
                // Orders are read once into a local, so the count, key mapper, content type mapper
                // and item content all index the same list.
                val orderHistoryItems = orders.value
                // Orders are keyed by orderId, so ids must be distinct within the list because
                // LazyColumn needs a unique key per item.
                val orderHistoryKey: (OrderHistoryItem) -> Any = { order -> order.orderId }
                val orderHistoryContentType = OrderHistoryDefaultContentType
                lazy.items(
                    count = orderHistoryItems.size,
                    key = OrderHistoryItemKeyMapper(orderHistoryKey, orderHistoryItems),
                    contentType = OrderHistoryItemContentTypeMapper(orderHistoryContentType, orderHistoryItems),
                    itemContent = OrderHistoryItemContent(orderHistoryItems),
                )
                // The error row follows any orders already shown instead of replacing them.
                error.value?.let { err ->
                    lazy.item {
                        // The item block's receiver is the LazyItemScope, which is passed on to
                        // the row's invoke.
                        OrderHistorySettingsMessageItem(err).invoke(this)
                    }
                }
                // A non-null nextCursor means another page can be requested, so the load-more
                // button appears, and a null cursor removes it.
                if (nextCursor.value != null) {
                    lazy.item {
                        OrderHistorySettingsReloadButtonItem(
                            scope,
                            controller,
                            loading,
                            nextCursor,
                            error,
                            orders,
                            loaded,
                        ).invoke(this)
                    }
                }
            }
        }

        // The modifier applies the outer padding given to invoke, contentPadding insets the items
        // inside the scrolling area, and rows are spaced 12 dp apart.
        LazyColumn(
            modifier = modifier,
            contentPadding = contentPadding,
            verticalArrangement = verticalArrangement,
            content = content,
        )
    }
}
