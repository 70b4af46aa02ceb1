/*
 * Lists every campaign receipt from the billing state in a padded, full-width column, with one
 * CampaignReceiptDetails per receipt and dividers only between neighbours.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbenor.android.billing.BillingState

@Composable
internal fun ColumnScope.RewardRecordsGroupContent(
    membership: State<BillingState>,
) {
    // spacedBy also applies to the dividers, so each divider has 12dp of space above and below it.
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // An empty receipt list leaves the column with no children.
        membership.value.campaignReceipts.forEachIndexed { index, receipt ->
            if (index > 0) {
                HorizontalDivider(color = settingsDividerColor())
            }
            CampaignReceiptDetails(receipt)
        }
    }
}
