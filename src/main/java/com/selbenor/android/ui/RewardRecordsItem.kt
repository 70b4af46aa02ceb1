/*
 * Adds one lazy-list item holding a settings group with the campaign reward records title, filled
 * by RewardRecordsGroupContent for the given membership state.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import com.selbenor.android.billing.BillingState

internal fun LazyListScope.rewardRecordsItem(
    membership: State<BillingState>,
) {
    item {
        SettingsGroup(title = "活动奖励记录") {
            RewardRecordsGroupContent(membership)
        }
    }
}
