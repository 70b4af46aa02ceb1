/*
 * Shows the account ID area of the redeem page in one of three states: the ID with a copy button,
 * a loading message while billing is busy, or a failure message with a retry button. The caller
 * owns the copied flag. The copy action sets it from the clipboard outcome, and the flag decides
 * whether the confirmation text appears. Retry asks the billing controller to refresh the campaign
 * entitlement with an empty callback, so any ID that arrives later reaches this view only through
 * the accountId argument on recomposition.
 */
package com.selbenor.android.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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

// Content of the account ID SettingsGroup on the campaign redeem page.
@Composable
private fun ColumnScope.AccountIdSection(
    accountId: String?,
    context: Context,
    copied: MutableState<Boolean>,
    billing: BillingController,
    billingState: State<BillingState>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A null ID counts as still loading only while billing reports busy. Once billing is idle,
        // a null ID is shown as a failure with a retry.
        if (accountId != null) {
            SelectionContainer { AccountIdValue(accountId = accountId) }
            // The keys rebuild the lambda whenever the ID, context or state holder changes, so the
            // button never copies an earlier ID.
            val onCopy = remember(context, accountId, copied) {
                {
                    val clipboard = context.getSystemService(ClipboardManager::class.java)
                    clipboard?.setPrimaryClip(ClipData.newPlainText("牙记账号 ID", accountId))
                    // If the clipboard service is missing, this sets the flag to false and hides
                    // the confirmation. Nothing here clears it after a successful copy.
                    copied.value = clipboard != null
                }
            }
            OutlinedButton(onClick = onCopy) { CopyAccountIdLabel() }
            if (copied.value) {
                Text(
                    text = L("账号 ID 已复制"),
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            Text(
                text = L("领奖时请将账号 ID 私发给牙记官方，兑换码将绑定此账号。"),
                style = MaterialTheme.typography.bodySmall,
            )
        } else if (billingState.value.busy) {
            Text(L("正在获取账号 ID…"))
        } else {
            Text(L("暂时无法获取账号 ID"))
            // The empty completion lambda ignores the refresh result. Only busy and accountId
            // drive what this section shows next.
            val onRetry = remember(billing) {
                { billing.refreshCampaignEntitlement { } }
            }
            TextButton(onClick = onRetry) { RetryLabel() }
        }
    }
}
