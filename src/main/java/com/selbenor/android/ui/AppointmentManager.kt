/*
 * Shows a full-width dialog that lists stored visit and expense records newest first and lets the
 * user create, edit, delete and navigate from them. All reads and writes go through the store from
 * rememberReminders(). Every successful write or delete is followed by LocalReminders.reschedule,
 * so the reminders follow the stored data. Screen state lives in a few state holders: editing,
 * pendingDelete, formError, showStatistics and showNextVisitEditor. The editor and dialogs draw
 * themselves whenever their holder is non-null or true, and closing them just resets that holder.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FabPosition
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.selbenor.android.R
import com.selbenor.android.data.Appointment
import com.selbenor.android.data.BackupVocabulary
import com.selbenor.android.data.VisitExpense
import com.selbenor.android.platform.LocalReminders
import java.math.BigDecimal
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Currency
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Wraps the manager in ExpenseModuleTheme and passes every argument on unchanged.
 */
@Composable
fun AppointmentManager(
    onClose: () -> Unit,
    initialId: String? = null,
    onNavigate: ((Int) -> Unit)? = null,
    onNew: (() -> Unit)? = null
) {
    ExpenseModuleTheme {
        AppointmentManagerContent(onClose, initialId, onNavigate, onNew)
    }
}

@Composable
private fun AppointmentManagerContent(
    onClose: () -> Unit,
    initialId: String? = null,
    onNavigate: ((Int) -> Unit)? = null,
    onNew: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // The store's appointments() is read again on each recomposition and inside callbacks, so
    // lookups and the list always see the latest saved records.
    val preferences = rememberReminders()
    val model: RecordsViewModel = viewModel()
    var showStatistics by rememberSaveable { mutableStateOf(false) }
    // Holds the record open in the editor, and null means no editor. The Saver writes the record
    // as JSON text so it survives configuration changes. A null record is saved as text that the
    // isNotEmpty check restores back to null. On first composition it picks the stored record
    // whose id equals initialId. If initialId is null or nothing matches, firstOrNull yields null
    // and no editor opens.
    var editing by rememberSaveable(
    stateSaver = Saver<Appointment?, String>(
    save = { it?.json()?.toString().orEmpty() },
    restore = { text ->
    text.takeIf(String::isNotEmpty)?.let { Appointment.fromJson(JSONObject(it)) }
    }
    )
    ) { mutableStateOf(preferences.appointments().firstOrNull { it.id == initialId }) }
    // Uses plain remember, so an error message is not kept across configuration changes, unlike
    // the saveable flags.
    var formError by remember { mutableStateOf<String?>(null) }
    var showNextVisitEditor by rememberSaveable { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // With derivedStateOf, readers recompose only when the boolean flips, not on every scroll
    // offset change.
    val showScrollToTop by remember { derivedStateOf { listState.firstVisibleItemIndex > 0 } }
    // The record waiting for delete confirmation. It is set from a row's long press, from its
    // accessibility action, or from the editor.
    var pendingDelete by remember { mutableStateOf<Appointment?>(null) }

    // Opens the editor on a fresh record dated today
    fun create(expenseOnly: Boolean) {
        // Builds an unsaved record with a random UUID id, today's date as ISO text, status "past",
        // and createdAt equal to updatedAt. Only editing is set; nothing is stored until the
        // editor's onSave runs.
        val now = System.currentTimeMillis()
        editing = Appointment(
            UUID.randomUUID().toString(),
            LocalDate.now().toString(),
            true,
            createdAt = now,
            status = "past",
            updatedAt = now,
            contentLanguage = AppLanguage.code(),
            expenseOnly = expenseOnly
        )
    }

    // usePlatformDefaultWidth = false lets the dialog span the full screen width. Back or an
    // outside dismiss calls onClose.
    Dialog(
    onDismissRequest = onClose,
    properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
    // The scope belongs to the dialog content, so a scroll animation launched from the button is
    // cancelled if the dialog leaves composition.
    val scope = rememberCoroutineScope()
    Scaffold(
            floatingActionButtonPosition = FabPosition.Center,
    floatingActionButton = {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
    // Appears only after the first list item, the quick-action group, has scrolled out of view
    // (firstVisibleItemIndex > 0).
    if (showScrollToTop) {
    SmallFloatingActionButton(
            onClick = { scope.launch { listState.animateScrollToItem(0) } },
    containerColor = MaterialTheme.colorScheme.surface,
    contentColor = MaterialTheme.colorScheme.onSurface,
    shape = CircleShape
    ) { Icon(painterResource(R.drawable.ic_top_arrow), "翻到最上") }
    Spacer(Modifier.height(12.dp))
    }
    // Both extended buttons only open the editor through create. The expense button passes
    // expenseOnly = true and the visit button passes false.
    Card(shape = RoundedCornerShape(24.dp)) {
    Row(
    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
    verticalAlignment = Alignment.CenterVertically
    ) {
    ExtendedFloatingActionButton(
            text = { Text("复诊") },
    icon = { Icon(painterResource(R.drawable.ic_visit_case), null) },
    onClick = { create(false) },
    containerColor = MaterialTheme.colorScheme.primaryContainer,
    contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    shape = CircleShape
    )
    Spacer(Modifier.width(10.dp))
    ExtendedFloatingActionButton(
            text = { Text("支出") },
    icon = { Icon(painterResource(R.drawable.ic_payment), null) },
    onClick = { create(true) },
    containerColor = MaterialTheme.colorScheme.primaryContainer,
    contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    shape = CircleShape
    )
    }
    }
    }
    },
    bottomBar = {
    NavigationBar(containerColor = MaterialTheme.colorScheme.background) {
    // invoke() returns Unit, which is non-null, so onClose runs only when onNew is null.
    NavigationBarItem(
            selected = false,
    onClick = { onNew?.invoke() ?: onClose() },
    icon = { Icon(painterResource(R.drawable.ic_record), null) },
    label = { Text("病历") }
    )
    NavigationBarItem(
            selected = false,
    onClick = { showStatistics = true },
    icon = { Icon(painterResource(R.drawable.ic_statistics), null) },
    label = { Text("统计") }
    )
    // Hands index 2 to onNavigate, and falls back to onClose when no navigator is given.
    NavigationBarItem(
            selected = false,
    onClick = { onNavigate?.invoke(2) ?: onClose() },
    icon = { Icon(painterResource(R.drawable.ic_schedule), null) },
    label = { Text("日常") }
    )
    // Marks this screen as current. Tapping it does nothing.
    NavigationBarItem(
            selected = true,
    onClick = {},
    icon = { Icon(painterResource(R.drawable.ic_visit_case), null) },
    label = { Text("复诊") }
    )
    }
    }
    ) { padding ->
    LazyColumn(
    state = listState,
    modifier = Modifier.fillMaxSize().padding(padding),
    contentPadding = PaddingValues(12.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
    item {
    // Recomputed on every composition as the ISO text of today plus one day. It is used only in
    // the label.
    val tomorrow = LocalDate.now().plusDays(1).toString()
    VisitGroup {
    // The first action opens the next-visit editor. Each of the other three calls create(false),
    // which opens an unsaved visit record dated today.
    VisitAction("下次预约", R.drawable.ic_appointment) { showNextVisitEditor = true }
    VisitAction("作废 · ${LocalDate.now()}", R.drawable.ic_void) {
        create(false)
    }
    VisitAction("调休 · $tomorrow", R.drawable.ic_adjustment) {
        create(false)
    }
    VisitAction("手动录入", null) { create(false) }
    }
    }
    item {
    Text(L("复诊记录"), style = MaterialTheme.typography.titleSmall)
    }
    // Date strings are compared as text. In the ISO yyyy-MM-dd form that LocalDate.parse below
    // requires, text order matches calendar order, so the newest record comes first.
    val sorted = preferences.appointments().sortedByDescending(Appointment::date)
    if (sorted.isEmpty()) {
    item { Text("还没有复诊记录") }
    }
    // Keying rows by id keeps their state attached to the same record when the order changes.
    // LazyColumn rejects duplicate keys, so ids must be unique.
    items(sorted, key = { it.id }) { visit ->
    AppointmentHistoryRow(
        visit = visit,
        onClick = { editing = visit },
        onDelete = { pendingDelete = visit }
    )
    }
    }
    }
    }
    // The second callback closes the statistics screen and opens the editor for the chosen id. An
    // unknown id gives null, so nothing opens.
    if (showStatistics) ExpenseStatisticsScreen(
    { showStatistics = false },
    { id ->
    showStatistics = false
    editing = preferences.appointments().firstOrNull { it.id == id }
    }
    )
    if (showNextVisitEditor) {
    NextVisitEditor(onClose = { showNextVisitEditor = false })
    }
    // A delete callback is passed only when the record's id is already in the store. A record
    // fresh from create gets null, so its editor has no delete option.
    editing?.let { appointment ->
    // Stores the visit together with the next-visit date that the editor hands on with it.
    val onSaveNextVisit = { visit: Appointment, next: String? ->
    try {
    preferences.saveWithNextVisit(visit, next?.let(LocalDate::parse))
    LocalReminders.reschedule(context)
    editing = null
    } catch (e: Exception) {
    formError = e.message ?: "无法保存复诊记录"
    }
    }
    AppointmentEditor(
    visit = appointment,
    onClose = { editing = null },
    onDelete = appointment.takeIf { preferences.appointments().any { visit -> visit.id == it.id } }?.let {
    { pendingDelete = it }
    },
    onSave = { updated, next ->
    if (next.isNotEmpty()) onSaveNextVisit(updated, next) else try {
    // The steps run in order: store, reschedule, close the manager, then move the model to the
    // saved date. If any step throws, the message goes to formError and editing stays set, so the
    // editor stays open. Because storing runs first, a failure in a later step still leaves the
    // record saved.
    preferences.save(updated)
    LocalReminders.reschedule(context)
    onClose()
    model.beginAtDate(LocalDate.parse(updated.date))
    } catch (e: Exception) {
    formError = e.message ?: "无法保存复诊记录"
    }
    },
    onOpenRecord = { visitId ->
    onClose()
    model.open(visitId)
    },
    // Starts a photo record on the visit's date.
    onAddPhotos = { visit ->
    onClose()
    model.beginAtDate(LocalDate.parse(visit.date))
    },
    vm = model
    )
    }
    pendingDelete?.let { visit ->
    AlertDialog(
    onDismissRequest = { pendingDelete = null },
    confirmButton = {
    TextButton({
    // Deletes by id and closes the editor if it shows the same record. It then reschedules
    // reminders and clears pendingDelete last. If an earlier step throws, the confirmation dialog
    // remains. An exception without a message leaves formError null, so no error dialog appears.
    try {
    preferences.deleteAppointment(visit.id)
    if (editing?.id == visit.id) editing = null
    LocalReminders.reschedule(context)
    pendingDelete = null
    } catch (e: Exception) {
    formError = e.message
    }
    }) { Text("删除") }
    },
    dismissButton = { TextButton({ pendingDelete = null }) { Text("取消") } },
    title = { Text("删除复诊记录") },
    text = { Text("${visit.date} · ${visit.note}") }
    )
    }
    // Shown whenever formError holds text. Both confirming and dismissing clear it.
    formError?.let {
    AlertDialog(
    onDismissRequest = { formError = null },
    confirmButton = { TextButton({ formError = null }) { Text("确定") } },
    text = { Text(L(it)) }
    )
    }
}

/**
 * A full-width rounded surface that stacks its children in a Column with 16 dp horizontal padding.
 */
@Composable
fun VisitGroup(
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        Column(Modifier.padding(horizontal = 16.dp), content = content)
    }
}

/**
 * A row with an icon shows the icon first and uses the primary color. A row without an icon uses
 * the onSurface color and ends with a forward arrow. Zero content padding lines the content up
 * with the group's own padding, and the 56 dp minimum height keeps rows tall enough to tap.
 */
@Composable
private fun VisitAction(
    text: String,
    icon: Int?,
    onClick: () -> Unit
) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        contentPadding = PaddingValues(0.dp)
    ) {
        icon?.let {
            Icon(painterResource(it), null, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(16.dp))
        }
        Text(
            L(text),
            modifier = Modifier.weight(1f),
            color = if (icon == null) {
                MaterialTheme.colorScheme.onSurface
            } else {
                MaterialTheme.colorScheme.primary
            }
        )
        if (icon == null) {
            Icon(
                painterResource(R.drawable.ic_forward),
                null,
                modifier = Modifier.size(18.dp),
                tint = formSecondaryColor()
            )
        }
    }
}

/**
 * Parses the amount as BigDecimal and formats it with the given currency code in the AppLanguage
 * locale. Decimals appear only for non-whole values. "12.50" strips to 12.5 with scale 1, so two
 * digits are shown. "100" strips to scale -2, so none are shown. Longer fractions are rounded to
 * two places. A bad number or an unknown currency code makes runCatching return the raw currency
 * and amount joined by a space.
 */
fun visitMoney(currency: String, amount: String) = runCatching {
    val value = BigDecimal(amount)
    val format = NumberFormat.getCurrencyInstance(
        Locale.forLanguageTag(AppLanguage.code())
    )
    format.currency = Currency.getInstance(currency)
    format.minimumFractionDigits =
        if (value.stripTrailingZeros().scale() > 0) 2 else 0
    format.maximumFractionDigits = 2
    format.format(value)
}.getOrElse {
    "$currency ${amount}"
}

/**
 * A tap opens the record. A long press, or the custom accessibility action, requests deletion.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun AppointmentHistoryRow(
    visit: Appointment,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onDelete)
            .semantics(mergeDescendants = false) {
                customActions = listOf(
                    CustomAccessibilityAction(L("删除")) {
                        onDelete()
                        // Returning true reports the accessibility action as handled.
                        true
                    }
                )
            }
            .padding(vertical = 18.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painterResource(
                        if (visit.expenseOnly) R.drawable.ic_payment
                        else R.drawable.ic_visit_case
                    ),
                    null,
                    modifier = Modifier.size(24.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Text(
                    L(if (visit.expenseOnly) "支出记录" else "复诊记录"),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // LocalDate.parse needs ISO text. The second withLocale replaces the first, so the
            // AppLanguage locale decides the long date format.
            Text(
                LocalDate.parse(visit.date)
                    .format(
                        DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)
                            .withLocale(appLocale())
                            .withLocale(Locale.forLanguageTag(AppLanguage.code()))
                    ),
                color = formSecondaryColor(),
                style = MaterialTheme.typography.bodySmall
            )
            // A status other than "past" gets a second line. "upcoming" gets the next-appointment
            // label, and every other value gets the cancelled label.
            if (visit.status != "past") {
                Text(
                    L(if (visit.status == "upcoming") "下次预约" else "已取消"),
                    color = formSecondaryColor(),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            if (visit.adjustments.isNotEmpty()) {
                // Only adjustment values found in BackupVocabulary.adjustments go through L. All
                // others are shown as stored.
                Text(
                    visit.adjustments.joinToString(" · ") { value ->
                        if (value in BackupVocabulary.adjustments.values) L(value) else value
                    }
                )
            }
            if (visit.expenses.isNotEmpty()) {
                Text(
                    visit.expenses
                        .filter {
                            it.categoryID !in
                                listOf("total", "legacy")
                        }
                        .joinToString(" · ") { expenseLabel(it) },
                    style = MaterialTheme.typography.bodySmall
                )
            }
            if (visit.note.isNotBlank()) Text(visit.note)
            // A null expenseTotal shows the not-recorded label. Otherwise the amount text is
            // formatted by visitMoney in the record's currency.
            Text(
                visit.expenseTotal?.let {
                    visitMoney(
                        visit.currency,
                        VisitExpense.amountText(it)
                    )
                } ?: L("金额未记录")
            )
        }
        Icon(
            painterResource(R.drawable.ic_forward),
            null,
            modifier = Modifier.size(18.dp),
            tint = formSecondaryColor()
        )
    }
}

/**
 * A card form of one record. Tapping anywhere calls onEdit. The delete button is shown only when
 * onDelete is given. For the status line, "upcoming" and "cleared" get their own labels and any
 * other value shows the completed label, unlike AppointmentHistoryRow, which treats non-"past"
 * values as cancelled.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppointmentCard(
    visit: Appointment,
    onEdit: () -> Unit,
    onDelete: (() -> Unit)? = null
) {
    Card(
        onClick = onEdit,
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Shows the stored date text as is, without parsing, next to the record-type label.
            Text(
                "${visit.date} · ${
                    L(if (visit.expenseOnly) "单独费用" else "复诊")
                }",
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                L(
                    when (visit.status) {
                        "upcoming" -> "下次预约"
                        "cleared" -> "已取消"
                        else -> "已完成"
                    }
                )
            )
            if (visit.adjustments.isNotEmpty()) {
                Text(
                    visit.adjustments.joinToString(" · ") { value ->
                        if (value in BackupVocabulary.adjustments.values) L(value) else value
                    }
                )
            }
            Text(
                visit.expenseTotal?.let {
                    visitMoney(
                        visit.currency,
                        VisitExpense.amountText(it)
                    )
                } ?: L("金额未记录")
            )
            if (visit.note.isNotBlank()) Text(visit.note)
            onDelete?.let {
                TextButton(it) { Text("删除") }
            }
        }
    }
}
