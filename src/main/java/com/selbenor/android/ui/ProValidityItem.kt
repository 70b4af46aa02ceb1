/*
 * Adds one lazy-list item that shows ProValidityCard for the current billing state, read inside
 * the item so changes recompose it.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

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

/**
 * The account's Pro validity: lifetime, the day it runs until, or none, from the verified
 * entitlement; an entitlement that no longer allows now counts as none.
 */
@Composable
internal fun ProValidityCard(state: BillingState) {
    val entitlement = state.entitlement?.takeIf { it.allows(Instant.now()) }
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp)) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(L("Pro 有效期"), fontWeight = FontWeight.Bold)
            Text(
                when {
                    entitlement == null -> L("未开通 Pro")
                    entitlement.lifetime -> L("永久 Pro")
                    else -> LF("有效期至 %s", DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault()).format(entitlement.expiresAt ?: Instant.now()))
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
