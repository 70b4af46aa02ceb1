/*
 * Renders one selectable plan option as a GalaxyPlanCard whose click calls onSelect, holding a
 * radio indicator, a title and subtitle chosen from kind, and a price column on the right. The
 * kind string, the selected flag and whether originalPrice is null decide every part that varies.
 * The card keeps no state of its own, so the caller must flip selected after onSelect fires.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.selbenor.android.billing.BillingState
import com.selbenor.android.billing.ProProduct
import com.selbenor.android.ui.galaxy.GalaxyPlanCard
import java.math.BigDecimal
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Currency

/**
 * kind is matched against "MONTH", "YEAR" and "LIFETIME"; any other value gets the lifetime title
 * and subtitle, but not the lifetime star count or badge.
 */
@Composable
fun ProPlanCard(
    kind: String,
    selected: Boolean,
    price: String,
    originalPrice: String?,
    onSelect: () -> Unit,
) {
    val accent = MaterialTheme.colorScheme.primary
    GalaxyPlanCard(
        onClick = onSelect,
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) { this.selected = selected },
        selected = selected,
        starCount = if (kind == "LIFETIME") 4500f else 7000f,
        starAlpha = if (kind == "MONTH") .30f else 1f,
        surface = MaterialTheme.colorScheme.surface,
        outline = MaterialTheme.colorScheme.outlineVariant,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A null onClick leaves the radio display-only, so taps reach onSelect only through
            // the card and there is a single click target.
            RadioButton(selected, null)
            // weight(1f) gives this text column the leftover width, which keeps the price column
            // pinned to the end edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start) {
                Text(L(when (kind) { "MONTH" -> "月度会员"; "YEAR" -> "年度会员"; else -> "永久会员" }),
                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(L(if (kind == "LIFETIME") "一次购买，永久使用" else "固定时长，不自动续费"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
                // A non-null originalPrice marks a discounted offer, showing both this promo line
                // and the struck-through old price on the right.
                if (originalPrice != null) {
                    Text(L("安卓首发优惠至12月31日"), color = accent, style = MaterialTheme.typography.bodySmall)
                }
                // The recommendation badge appears only when kind is exactly "LIFETIME".
                if (kind == "LIFETIME") {
                    Surface(shape = RoundedCornerShape(10.dp), color = accent.copy(alpha = 0.13f)) {
                        Text(L("推荐"), Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                            color = accent, fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.End) {
                Text(price, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                if (originalPrice != null) {
                    Text(originalPrice, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textDecoration = TextDecoration.LineThrough,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * The three plan cards with their prices and the buy button of the Pro screen. A catalog product
 * of a kind sets that card's price; before the catalog loads the built-in prices show. The button
 * hands the catalog product of the selected kind to [onBuy], and stays off without one, while
 * busy, with an open order or once a lifetime entitlement is active.
 */
@Composable
internal fun PlanCards(
    state: BillingState,
    selectedCode: String,
    onSelect: (String) -> Unit,
    onBuy: (ProProduct) -> Unit,
    buyEnabled: Boolean,
) {
    // This is an empty list while the catalog is null, so every plan card then uses the
    // built-in amounts.
    val products = state.catalog?.products.orEmpty()
    // Campaign prices apply up to and including 2026-12-31, Shanghai time.
    val campaignOpen = LocalDate.now(ZoneId.of("Asia/Shanghai")) <= LocalDate.of(2026, 12, 31)
    // The currency is forced to CNY whatever the locale's default is.
    val money = NumberFormat.getCurrencyInstance(appLocale()).apply {
        currency = Currency.getInstance("CNY")
    }
    // Each triple is the plan kind, its campaign price in fen and its standard price in fen. A
    // catalog product of the same kind overrides both.
    listOf(
        Triple("YEAR", 7800, 9800),
        Triple("MONTH", 1800, 1800),
        Triple("LIFETIME", 19800, 25800)
    ).forEach { (kind, activeFen, standardFen) ->
        val product = products.firstOrNull { it.kind == kind }
        val amountFen = product?.amountFen ?: if (campaignOpen) activeFen else standardFen
        // The struck-through price appears only when the shown amount equals the campaign price
        // and the standard price is higher.
        val originalFen =
            if (campaignOpen && amountFen == activeFen && standardFen > amountFen) standardFen else null
        ProPlanCard(
            kind = kind,
            selected = selectedCode == kind,
            price = money.format(BigDecimal.valueOf(amountFen.toLong(), 2)),
            originalPrice = originalFen?.let { money.format(BigDecimal.valueOf(it.toLong(), 2)) },
            onSelect = { onSelect(kind) }
        )
    }
    val selectedProduct = products.firstOrNull { it.kind == selectedCode }
    val lifetimeOwned = state.entitlement?.takeIf { it.allows(Instant.now()) }?.lifetime == true
    Button(
        onClick = { selectedProduct?.let(onBuy) },
        modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
        enabled = buyEnabled && !state.busy && !lifetimeOwned && selectedProduct != null &&
            state.catalog?.enabled == true && state.order == null
    ) {
        Text(L(if (lifetimeOwned) "已永久 Pro" else if (state.order != null) "订单处理中" else "开通 Pro"))
    }
}
