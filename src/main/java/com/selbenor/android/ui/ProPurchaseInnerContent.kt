/*
 * Renders the body of the Pro purchase screen as one scrolling column: a header, cards for
 * validity and the campaign, the plan cards, the checkout button, entries for support and restore,
 * controls for a pending order, and footer actions. Every value comes from one billing-state
 * snapshot read during composition. User actions flip the caller-owned MutableState flags for the
 * account sheet, support, privacy, features, selected plan and checkout product, which the hosting
 * screen reacts to. Refreshing the catalog and order actions instead go through the
 * BillingController. When the catalog lacks a product, plan prices fall back to built-in fen
 * amounts, so the cards render before the catalog loads.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selbenor.android.R
import com.selbenor.android.billing.BillingController
import com.selbenor.android.billing.BillingState
import com.selbenor.android.billing.OrderStatus
import com.selbenor.android.billing.ProProduct
import java.math.BigDecimal
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Currency

/**
 * Holds no state of its own and every field is owned by the caller. Writing to the MutableState
 * fields is how this content asks for sheets, dialogs or a checkout.
 */
internal class ProPurchaseInnerContent(
    val onCampaign: (() -> Unit)?,
    val showFeatures: MutableState<Boolean>,
    val billingState: State<BillingState>,
    val emailForm: MutableState<Boolean>,
    val accountSheet: MutableState<Boolean>,
    val canSignIn: Boolean,
    val supportMessage: MutableState<String?>,
    val showSupport: MutableState<Boolean>,
    val selectedKind: MutableState<String>,
    val checkoutProduct: MutableState<ProProduct?>,
    val controller: BillingController,
    val privacy: MutableState<Boolean>
) {
    /**
     * The scaffold padding is applied before verticalScroll so the scrolled content stays inside
     * the bars. The inner 20.dp padding after it scrolls along with the content.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp, bottom = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Image(
                    painter = painterResource(R.drawable.brand_icon),
                    contentDescription = null,
                    modifier = Modifier
                        .size(92.dp)
                        .clip(RoundedCornerShape(23.dp))
                )
                Text(
                    L("完整记录每一个变化"),
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
            // Read once so the branches below all see the same snapshot. Reading value here also
            // recomposes this content when billing state changes. The click lambdas re-read
            // billingState.value at click time instead.
            val state = billingState.value
            // The validity card appears only after an email is bound.
            if (state.email != null) ProValidityCard(state)
            if (onCampaign != null) CampaignEntryCard(onCampaign)
            ProFeatureSummary { showFeatures.value = true }
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    L("选择 Pro 方案"),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    L("所有方案均解锁完整 Pro 功能"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // This is an empty list while the catalog is null, so every plan card then uses the
            // built-in amounts.
            val products = state.catalog?.products.orEmpty()
            // Campaign prices apply up to and including 2026-12-31, Shanghai time.
            val campaignOpen = LocalDate.now(ZoneId.of("Asia/Shanghai")) <= LocalDate.of(2026, 12, 31)
            // The currency is forced to CNY whatever the locale's default is. The locale only
            // affects the symbol, separators and placement.
            val money = NumberFormat.getCurrencyInstance(appLocale()).apply {
                currency = Currency.getInstance("CNY")
            }
            // Each triple is the plan kind, its campaign price in fen and its standard price in
            // fen. A catalog product of the same kind overrides both.
            listOf(
                Triple("YEAR", 7800, 9800),
                Triple("MONTH", 1800, 1800),
                Triple("LIFETIME", 19800, 25800)
            ).forEach { (kind, activeFen, standardFen) ->
                val product = products.firstOrNull { it.kind == kind }
                // For example, with no catalog YEAR product while the campaign is open, amountFen
                // is 7800. After the cutoff it is 9800. With a catalog amount of 8800, it is 8800
                // at any time.
                val amountFen = product?.amountFen ?: if (campaignOpen) activeFen else standardFen
                // The struck-through price appears only when the shown amount equals the campaign
                // price and the standard price is higher. YEAR at 7800 gets 9800 as the original
                // price. MONTH gets none because 1800 is not above 1800. A catalog amount of 8800
                // also gets none because it differs from 7800.
                val originalFen =
                    if (campaignOpen && amountFen == activeFen && standardFen > amountFen) {
                        standardFen
                    } else {
                        null
                    }
                ProPlanCard(
                    kind = kind,
                    selected = selectedKind.value == kind,
                    amount = money.format(BigDecimal.valueOf(amountFen.toLong(), 2)),
                    originalAmount = originalFen?.let {
                        // The scale of 2 turns fen into yuan, so 19800 becomes 198.00.
                        money.format(BigDecimal.valueOf(it.toLong(), 2))
                    },
                    onClick = { selectedKind.value = kind }
                )
            }
            // This is null when the catalog has no product of the selected kind, and that keeps
            // canCheckout false.
            val selectedProduct = products.firstOrNull { it.kind == selectedKind.value }
            // An entitlement counts only if it allows the current instant, so an expired one is
            // treated as absent.
            val activeEntitlement = state.entitlement?.takeIf { it.allows(Instant.now()) }
            val lifetimeOwned = activeEntitlement?.lifetime == true
            // Checkout needs a catalog product, an enabled catalog and no order at all in the
            // state, whatever that order's status.
            val canCheckout =
                selectedProduct != null &&
                    state.catalog?.enabled == true &&
                    state.order == null
            // The button is disabled while busy or when a lifetime plan is owned. Without an email
            // it depends on canSignIn and otherwise on canCheckout. Clicking without an email
            // opens the account sheet with emailForm false. Clicking with an email hands the
            // selected product to the host.
            Button(
                onClick = {
                    if (billingState.value.email == null) {
                        emailForm.value = false
                        accountSheet.value = true
                    } else {
                        checkoutProduct.value = selectedProduct
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 54.dp),
                enabled = !state.busy && !lifetimeOwned && if (state.email == null) canSignIn else canCheckout
            ) {
                // The first matching condition picks the label, so lifetime ownership outranks an
                // order in progress, and that outranks the missing-email prompt.
                Text(
                    if (lifetimeOwned) "已永久 Pro"
                    else if (billingState.value.order != null) "订单处理中"
                    else if (billingState.value.email == null) "输入邮箱开通 Pro"
                    else if (canCheckout) "开通 Pro"
                    else if (!canSignIn) "正在加载套餐…"
                    else "暂时还没有可购方案"
                )
            }
            // A billing message is shown only when the state carries one.
            state.message?.let {
                Text(
                    L(it),
                    color = MaterialTheme.colorScheme.primary
                )
            }
            // Any earlier support message is cleared before the support view opens, so it starts
            // empty.
            TextButton(
                onClick = {
                    supportMessage.value = null
                    showSupport.value = true
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("联系客服")
            }
            // The restore entry appears only when signing in is possible. Once bound, it shows the
            // email in place of the hint.
            if (canSignIn) {
                Card(
                    onClick = {
                        emailForm.value = false
                        accountSheet.value = true
                    }
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text("我已经购买过", fontWeight = FontWeight.Bold)
                        Text(
                            billingState.value.email
                                ?: "使用订单邮箱验证邮箱，再恢复牙记账号的有效方案。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
            // Only a PENDING order gets the refresh and cancel actions. Any other order still
            // blocks checkout through canCheckout.
            val pendingOrder = state.order?.takeIf { it.status == OrderStatus.PENDING }
            if (pendingOrder != null) {
                Text(L("有一笔待确认订单，请先查询或处理该订单。"))
                // Both order actions are disabled while busy, so a new request cannot start while
                // one is running.
                OutlinedButton(
                    onClick = controller::refreshOrder,
                    enabled = !state.busy
                ) {
                    Text("查询订单状态")
                }
                TextButton(
                    onClick = controller::cancelOrder,
                    enabled = !state.busy
                ) {
                    Text("取消该订单")
                }
            }
            // The progress bar tracks the same busy flag that disables the buttons.
            if (state.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            Row(
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
            ) {
                if (!state.configured) ""
                // Each button has weight 1f, so the two share the row width equally.
                TextButton(
                    onClick = controller::refreshCatalog,
                    enabled = !state.busy,
                    modifier = Modifier.weight(1f)
                ) {
                    Text("刷新套餐")
                }
                TextButton(
                    onClick = { privacy.value = true },
                    modifier = Modifier.weight(1f)
                ) {
                    Text("隐私与帮助")
                }
            }
            // The footer is always shown, whatever the billing state.
            Text(
                L("会员绑定牙记账号；照片和治疗记录继续保存在本机。"),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
