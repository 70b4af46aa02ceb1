/*
 * Shows order history in a full-screen dialog, fetched page by page from the billing controller,
 * with one card per order. The screen keeps the order list, the next-page cursor, and the loaded,
 * loading and error flags in remembered state holders. Only load writes to them, from a coroutine
 * in the composition's scope. reload calls billing.refresh and then fetches the first page, and it
 * runs once when the dialog opens. OrderHistoryCard formats one order's product, amount, status
 * and details, and can copy them all to the clipboard.
 */
package com.selbenor.android.ui

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selbenor.android.billing.BillingController
import com.selbenor.android.billing.BillingFailure
import com.selbenor.android.billing.OrderHistoryItem
import java.math.BigDecimal
import java.text.NumberFormat
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Currency
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderHistorySettings(billing: BillingController, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val membership = billing.state.collectAsState()
    val orders = remember { mutableStateOf(emptyList<OrderHistoryItem>()) }
    val nextCursor = remember { mutableStateOf<String?>(null) }
    val loaded = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // With append false, load fetches the first page with a null cursor and replaces the list.
    // With append true, it uses the stored cursor, and if there is none it returns without doing
    // anything. The loading flag makes a second call a no-op while a fetch is in flight.
    fun load(append: Boolean = false) {
        if (loading.value) return
        // Appending needs a cursor; the cursor is captured before launching
        val cursor = if (append) nextCursor.value ?: return else null
        loading.value = true
        error.value = null
        scope.launch {
            try {
                val page = billing.orderHistory(cursor)
                // distinctBy keeps the first copy of each orderId, so an order returned on two
                // pages is shown once. This matters because the list below uses orderId as its
                // item key.
                orders.value = if (append) (orders.value + page.items).distinctBy { it.orderId } else page.items
                nextCursor.value = page.nextCursor
                loaded.value = true
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // On any other failure the list and cursor stay as they were. The message comes
                // from BillingFailure.messageKey when present, otherwise from the fixed fallback
                // text.
                error.value = (exception as? BillingFailure)?.messageKey ?: "网络或服务异常，请稍后重试"
            } finally {
                // The flag is cleared on every outcome, so a failure never blocks later loads or
                // the retry button.
                loading.value = false
            }
        }
    }
    fun reload() {
        billing.refresh()
        load()
    }
    // The Unit key makes this run once when the dialog enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { SettingsSectionTitle(L("我的订单")) },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
                    navigationIcon = { Text("‹", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.padding(start = 12.dp).wrapContentWidth().clickable(onClick = onClose)) },
                    modifier = Modifier.padding(horizontal = 8.dp),
                )
            },
            containerColor = completionBackground(),
            content = { paddingValues ->
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(paddingValues).padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    proExpiryReminderItem(membership)
                    // The retry button calls reload, which refreshes billing and then replaces the
                    // list with the first page.
                    error.value?.let { message ->
                        item {
                            Text(L(message), color = MaterialTheme.colorScheme.error)
                            TextButton(onClick = { reload() }) { Text(L("重试")) }
                        }
                    }
                    // loaded is set only after a successful fetch, so the empty message does not
                    // appear before the first response or after a failed first load.
                    if (loaded.value && orders.value.isEmpty()) {
                        item { Text(L("暂无订单")) }
                    }
                    items(orders.value, key = { it.orderId }) { OrderHistoryCard(it) }
                    // The button shows while a cursor exists. It is disabled during a fetch, which
                    // repeats the guard inside load.
                    if (nextCursor.value != null) {
                        item {
                            TextButton(onClick = { load(append = true) }, enabled = !loading.value) {
                                Text(L("加载更多"))
                            }
                        }
                    }
                }
            },
        )
    }
}

@Composable
internal fun OrderHistoryCard(item: OrderHistoryItem) {
    val context = LocalContext.current
    val locale = appLocale()
    // The system zone lets the formatter render instant values as local date and time in the app
    // locale.
    val dateFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale).withZone(ZoneId.systemDefault())
    val amountFormatter = NumberFormat.getCurrencyInstance(locale).also { it.currency = Currency.getInstance(item.currency) }
    // amountFen is read as minor units with scale 2, so 1990 becomes 19.90. It is then formatted
    // with the order's own currency code.
    val amount = amountFormatter.format(BigDecimal.valueOf(item.amountFen.toLong(), 2))
    val product = when (item.productKind) {
        "MONTH" -> L("月度会员")
        "YEAR" -> L("年度会员")
        "LIFETIME" -> L("终身会员")
        else -> item.productId
    }
    // refundPending is checked first, so it overrides any status. Statuses not listed here are
    // shown as raw text.
    val status = when {
        item.refundPending -> L("退款处理中")
        item.status == "PENDING" -> L("待付款")
        item.status == "PAID" -> L("已付款")
        item.status == "CLOSED" -> L("已关闭")
        item.status == "REFUNDED" -> L("已退款")
        else -> item.status
    }
    val details = buildList {
        add(LF("订单号：%s", item.orderId))
        add(LF("下单时间：%s", dateFormatter.format(item.createdAt)))
        item.paidAt?.let { add(LF("付款时间：%s", dateFormatter.format(it))) }
        item.transactionId?.let { add(LF("微信支付单号：%s", it)) }
        // appVersion and the parenthesized buildNumber are joined with a space, so "1.2" and 45
        // give "1.2 (45)". If both are null, the blank result falls back to the not-recorded text.
        add(LF("下单版本：%s", listOfNotNull(item.appVersion, item.buildNumber?.let { "($it)" }).joinToString(" ").ifBlank { L("未记录") }))
        item.channel?.let { add(LF("渠道：%s", it)) }
    }
    Card(colors = CardDefaults.cardColors(containerColor = settingsCardColor())) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(product, style = MaterialTheme.typography.titleMedium)
            Text("$amount · $status")
            details.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
            // The lambda is remembered against the shown values, so the copied text matches the
            // card. The copied lines are the product, the amount and status line, and each detail
            // line, joined by newlines.
            val copy = remember(context, product, amount, status, details) {
                {
                    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(
                        ClipData.newPlainText(L("我的订单"), (listOf(product, "$amount · $status") + details).joinToString("\n")),
                    )
                    // The safe call yields Unit?, so an explicit Unit keeps the lambda's type as
                    // () -> Unit for onClick.
                    Unit
                }
            }
            TextButton(onClick = copy) { Text(L("复制")) }
        }
    }
}

/** The bold title of the order list's top bar. */
@Composable
private fun SettingsSectionTitle(title: String) {
    Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
}
