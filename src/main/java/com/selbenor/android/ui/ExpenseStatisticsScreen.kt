/*
 * Builds a full-screen expense statistics dialog that totals visit expenses by category for one
 * currency and one date range. Without Pro access it swaps the stored data for generated sample
 * entries and fixed sample colours; with access it reads past appointments from the reminder
 * store. Filter choices are kept with rememberSaveable, and effects reset the currency or category
 * when the current data no longer contains them. All derived lists are passed to
 * ExpenseStatisticsContent, and ProPurchaseScreen is layered on top while showPurchase is true.
 */
package com.selbenor.android.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selbenor.android.R
import com.selbenor.android.data.Appointment
import com.selbenor.android.data.ExpenseCatalog
import com.selbenor.android.data.ExpenseCategories
import com.selbenor.android.data.ExpenseRange
import com.selbenor.android.data.VisitExpense
import java.text.NumberFormat
import java.time.LocalDate

private val sampleWaxCategory = "custom:sample-wax"

private val sampleCleaningCategory = "custom:sample-cleaning"

/**
 * Keys match the category IDs used in expenseExamples, so demo slices get colours without asking
 * ExpenseCatalog.
 */
private val sampleColors = mapOf(
    "treatment" to "377E7C",
    sampleCleaningCategory to "60AF7B",
    sampleWaxCategory to "AC70EE",
)

@Composable
fun ExpenseStatisticsScreen(onClose: () -> Unit, onOpen: (String) -> Unit) {
    val access = rememberProAccess()
    val store = rememberReminders()
    val context = LocalContext.current
    val isDemo = !access.enabled
    val purchaseState = rememberSaveable { mutableStateOf(false) }
    var showPurchase by purchaseState
    val today = LocalDate.now()
    // Only appointments with status "past" are counted, newest date first, with id as a tie-break
    // so equal dates keep a stable order.
    val paid = store.appointments().filter { it.status == "past" }.sortedWith(
        compareByDescending<Appointment> { it.date }.thenBy { it.id },
    )
    // Real currencies come only from visits that have expenses, deduplicated and sorted, falling
    // back to CNY, so the list is never empty and first() cannot throw.
    val currencies = if (isDemo) {
        listOf("CNY")
    } else {
        paid.filter { it.expenses.isNotEmpty() }.map(Appointment::currency).distinct().sorted()
            .ifEmpty { listOf("CNY") }
    }
    // Only the initial value prefers CNY; later changes to currencies are handled by the effect
    // below.
    val currencyState = rememberSaveable { mutableStateOf(if (currencies.contains("CNY")) "CNY" else currencies.first()) }
    var currency by currencyState
    val rangeState = rememberSaveable { mutableStateOf(ExpenseRange.ALL) }
    var range by rangeState
    // Custom bounds are stored as ISO date strings so they can be saved, and are parsed again on
    // every recomposition in the row filter.
    val customFromState = rememberSaveable { mutableStateOf(LocalDate.now().minusMonths(6).toString()) }
    var customFrom by customFromState
    val customToState = rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    var customTo by customToState
    val selectedState = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedCategory by selectedState
    val colorsState = remember { mutableStateOf(ExpenseCategories.reserved) }
    var colors by colorsState
    // Keyed on the currency list: if the saved currency has disappeared, the first one is picked
    // and the category is cleared, because it belonged to the old currency's rows.
    LaunchedEffect(currencies) {
        if (currency !in currencies) {
            currency = currencies.first()
            selectedCategory = null
        }
    }
    val source = if (isDemo) expenseExamples(today) else paid.flatMap { visit -> visit.expenses.map { ExpenseEntry(visit, it) } }
    val rows = source.filter { it.visit.currency == currency && range.contains(LocalDate.parse(it.visit.date), today, LocalDate.parse(customFrom), LocalDate.parse(customTo)) }
    // Categories are ordered by total, largest first, with a null total treated as 0 and ties
    // sorted by key; for example, two categories both at 30000 appear in alphabetical order.
    val categories = rows.groupBy { it.item.categoryID }.entries.sortedWith(compareByDescending<Map.Entry<String, List<ExpenseEntry>>> { VisitExpense.total(it.value.map(ExpenseEntry::item)) ?: 0L }.thenBy { it.key })
    // Colours are resolved for categories across all past visits, not only the filtered rows, so
    // they stay the same when the currency or range changes.
    val observedCategories = paid.flatMap { it.expenses }.map { it.categoryID }.distinct()
    LaunchedEffect(observedCategories, isDemo) { colors = if (isDemo) sampleColors else ExpenseCatalog(context).colors(observedCategories) }
    // Drops the selection once its category no longer has rows under the current filters.
    LaunchedEffect(categories.map { it.key }) { if (categories.none { it.key == selectedCategory }) selectedCategory = null }
    val visible = rows.filter { selectedCategory == null || it.item.categoryID == selectedCategory }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The total and the count of entries without paidMinor are computed from all filtered
        // rows, while visible narrows only the listed entries to the selected category. The
        // filters and the purchase sheet are handed their state holders so the content can set them.
        ExpenseStatisticsContent(
            onClose, isDemo, purchaseState, currencyState, currencies, selectedState, rangeState, customFromState, customToState,
            VisitExpense.total(rows.map { it.item }), rows, categories, currency, rows.count { it.item.paidMinor == null }, visible, onOpen, colorsState,
        )
    }
    if (showPurchase) ProPurchaseScreen { showPurchase = false }
}

/**
 * The screen's body: the demo notice with its purchase button, the currency and range filters (with
 * the custom bounds when chosen), the chart, the category groups and the entries of the selected
 * category. Tapping an entry hands its visit id to onOpen.
 */
@Composable
private fun ExpenseStatisticsContent(
    onClose: () -> Unit,
    isDemo: Boolean,
    showPurchase: MutableState<Boolean>,
    currency: MutableState<String>,
    currencies: List<String>,
    selectedCategory: MutableState<String?>,
    range: MutableState<ExpenseRange>,
    customFrom: MutableState<String>,
    customTo: MutableState<String>,
    total: Long?,
    rows: List<ExpenseEntry>,
    categories: List<Map.Entry<String, List<ExpenseEntry>>>,
    chartCurrency: String,
    unknown: Int,
    visible: List<ExpenseEntry>,
    onOpen: (String) -> Unit,
    colors: MutableState<Map<String, String>>,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(L("费用统计")) },
                navigationIcon = { IconButton(onClose) { Icon(painterResource(R.drawable.ic_close), L("关闭")) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (isDemo) item {
                VisitGroup {
                    Text(L("以下为示例数据，开通 Pro 后按你的记录统计。"), Modifier.padding(top = 16.dp), color = formSecondaryColor())
                    TextButton({ showPurchase.value = true }) { Text(L("了解 Pro")) }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    ExpenseFilterCard("币种", currency.value, currencies.map { it to it }, Modifier.weight(1f)) { currency.value = it }
                    ExpenseFilterCard("时间范围", range.value.name, ExpenseRange.entries.map { it.name to it.title }, Modifier.weight(1f)) {
                        range.value = ExpenseRange.valueOf(it)
                    }
                }
            }
            if (range.value == ExpenseRange.CUSTOM) item {
                VisitGroup {
                    VisitDateRow("开始日期", customFrom.value) { customFrom.value = it }
                    VisitDateRow("结束日期", customTo.value) { customTo.value = it }
                }
            }
            item { StatisticsGroupsItem(categories, chartCurrency, unknown, isDemo, total, currency, range, rows, selectedCategory, colors)(this) }
            if (categories.isNotEmpty()) item { ExpenseStatisticsGroupItem(categories, selectedCategory, colors, total, chartCurrency) }
            items(visible, key = { it.id }) { entry ->
                VisitGroup {
                    Row(
                        Modifier.fillMaxWidth().clickable { onOpen(entry.visit.id) }.padding(vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(expenseLabel(entry.item))
                            Text(entry.visit.date, color = formSecondaryColor(), style = MaterialTheme.typography.bodySmall)
                        }
                        Text(entry.item.paidMinor?.let { visitMoney(chartCurrency, VisitExpense.amountText(it)) } ?: L("尚未记录"))
                    }
                }
            }
        }
    }
}

@Composable
private fun ExpenseFilterOptionLabel(label: String) = Text(L(label))

@Composable
private fun ExpenseFilterCard(
    title: String,
    value: String,
    options: List<Pair<String, String>>,
    modifier: Modifier,
    onSelect: (String) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        Surface(onClick = { expanded = true }, modifier = Modifier.fillMaxSize(), shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surfaceContainer) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text(L(title), color = formSecondaryColor(), style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Shows the label of the matching option, or the raw value if no option key
                    // matches.
                    Text(L(options.firstOrNull { it.first == value }?.second ?: value), style = MaterialTheme.typography.titleMedium)
                    Text("⌃\n⌄", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        // Choosing an item closes the menu first and then reports the option's key, not its label.
        DropdownMenu(expanded, { expanded = false }) {
            options.forEach { (key, label) ->
                DropdownMenuItem(text = { ExpenseFilterOptionLabel(label) }, onClick = { expanded = false; onSelect(key) })
            }
        }
    }
}

// Sample entries shown when Pro access is not enabled.
private fun expenseExamples(today: LocalDate): List<ExpenseEntry> {
    val wax = 5_000L
    val demoItems = listOf(
        Triple(2L, sampleWaxCategory, wax),
        Triple(5L, sampleCleaningCategory, 25_000L),
        Triple(9L, sampleWaxCategory, wax),
        Triple(14L, "treatment", 95_000L),
        Triple(22L, sampleCleaningCategory, 15_000L),
        Triple(35L, "treatment", 125_000L),
    )
    // Each triple is days before today, category ID and amount; the entry with 2 becomes today
    // minus two days, so the samples always fall within recent ranges.
    return demoItems.map { (days, id, amount) ->
        val date = today.minusDays(days).toString()
        val label = when (id) { sampleWaxCategory -> "正畸蜡"; sampleCleaningCategory -> "洗牙"; else -> "" }
        // The same date string fills the appointment's first two arguments and the expense's first
        // argument.
        ExpenseEntry(Appointment(date, date, true), VisitExpense(date, id, label, amount))
    }
}

/**
 * Formats with exactly one decimal in the app locale; a total of zero or less yields 0.0 instead
 * of dividing, and 5000 of 40000 gives 0.125, shown as 12.5%.
 */
internal fun percent(value: Long, total: Long): String =
    NumberFormat.getPercentInstance(appLocale()).apply { minimumFractionDigits = 1; maximumFractionDigits = 1 }.format(if (total > 0) value.toDouble() / total else 0.0)
