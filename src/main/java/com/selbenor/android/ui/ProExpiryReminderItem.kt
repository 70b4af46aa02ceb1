/*
 * Adds one lazy-list item with ProExpiryReminderSettings for the session account id taken from the
 * current billing state.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import com.selbenor.android.billing.BillingState

internal fun LazyListScope.proExpiryReminderItem(
    membership: State<BillingState>,
) {
    item {
        ProExpiryReminderSettings(accountId = membership.value.sessionAccountId)
    }
}
