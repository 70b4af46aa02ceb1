/*
 * Adds one lazy-list item that shows ProValidityCard for the current billing state, read inside
 * the item so changes recompose it.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import com.selbenor.android.billing.BillingState

internal fun LazyListScope.proValidityItem(
    membership: State<BillingState>,
) {
    item {
        ProValidityCard(membership.value)
    }
}
