/*
 * Shows the receipt for a campaign redemption, then either a refresh-failure message with a retry
 * button or a refreshed confirmation. The caller owns refreshFailed. The retry callback writes the
 * refresh result into it, so a successful retry moves this view back to the normal branch. The
 * billing busy flag disables the retry button and hides the confirmation until billing is idle.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbenor.android.billing.BillingController
import com.selbenor.android.billing.BillingState
import com.selbenor.android.billing.CampaignRedemption

// Content of the redemption result SettingsGroup on the campaign redeem page.
@Composable
private fun ColumnScope.RedemptionDetails(
    redemption: CampaignRedemption,
    billing: BillingController,
    refreshFailed: MutableState<Boolean>,
    billingState: State<BillingState>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        CampaignReceiptDetails(receipt = redemption.receipt)
        // The failure branch is checked before alreadyRedeemed, so a failed refresh always shows
        // the retry path.
        if (refreshFailed.value) {
            Text(L("暂时无法刷新权益，可重试刷新。"))
            val onRefresh = remember(billing, refreshFailed) {
                {
                    // A result of true clears the failure flag. A result of false keeps the retry
                    // message and button visible.
                    billing.refreshCampaignEntitlement { refreshed ->
                        refreshFailed.value = !refreshed
                    }
                }
            }
            TextButton(
                onClick = onRefresh,
                enabled = !billingState.value.busy,
            ) { RefreshEntitlementLabel() }
        } else if (redemption.alreadyRedeemed) {
            // A fresh redemption shows nothing beyond the receipt. An already-redeemed result
            // shows the confirmation only while billing is not busy.
            if (!billingState.value.busy) {
                Text(L("已刷新权益"))
            }
        }
    }
}
