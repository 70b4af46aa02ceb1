/*
 * Builds the Compose screens for editing a visit or an expense-only entry: a full-screen dialog
 * that edits the date, a single total or itemized expense drafts, the currency and a note, and
 * shows the photos recorded on that day. AppointmentEditor owns all editing state, keyed on the
 * visit id, and derives an updated Appointment from it on every recomposition. It hands that copy
 * to onSave only after the save checks pass. ExpenseCategoryPicker adds drafts through its onPick
 * callback, and ExpenseCatalog supplies category colors to both dialogs. VisitDayPhotos reads
 * RecordsViewModel state and filters it by the date currently being edited.
 */
package com.selbenor.android.ui

import android.app.DatePickerDialog
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selbenor.android.R
import com.selbenor.android.data.Appointment
import com.selbenor.android.data.ExpenseCatalog
import com.selbenor.android.data.ExpenseCategories
import com.selbenor.android.data.ExpenseCategory
import com.selbenor.android.data.ExpenseDraft
import com.selbenor.android.data.ExpenseEditing
import com.selbenor.android.data.RecordWithPhotos
import com.selbenor.android.data.VisitExpense
import com.selbenor.android.data.visitPhotoMatches
import com.selbenor.android.ui.theme.LocalYaJiDarkTheme
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

/**
 * Titles of categories whose id starts with "custom:" are shown exactly as stored; every other
 * title goes through L first.
 */
fun expenseLabel(item: VisitExpense): String {
    return if (item.categoryID.startsWith("custom:")) item.title else L(item.title)
}

/**
 * Prefixes "#" so a stored value such as "FF5722" becomes "#FF5722".
 * android.graphics.Color.parseColor throws IllegalArgumentException on text it cannot parse, so
 * callers pass only non-blank values.
 */
fun expenseColor(hex: String): Color =
    Color(android.graphics.Color.parseColor("#$hex"))

@Composable
fun ExpenseModuleTheme(content: @Composable () -> Unit) {
    // Starts from the surrounding scheme and, only when LocalYaJiDarkTheme is true, replaces the
    // background, surface and outline roles with fixed dark values; in light mode the scheme
    // passes through unchanged.
    val baseScheme = MaterialTheme.colorScheme
    val scheme = if (LocalYaJiDarkTheme.current) {
        baseScheme.copy(
            background = Color.Black,
            onBackground = Color.White,
            surface = Color(0xFF1C1C1E),
            onSurface = Color.White,
            surfaceVariant = Color(0xFF2C2C2E),
            onSurfaceVariant = Color(0xFF8E8E93),
            outlineVariant = Color(0xFF38383A),
            surfaceContainerHigh = Color(0xFF1C1C1E)
        )
    } else baseScheme
    MaterialTheme(colorScheme = scheme, content = content)
}

@Composable
internal fun VisitInput(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
    decimal: Boolean = false,
    multiline: Boolean = false,
    large: Boolean = false
) {
    // Borderless text field used by every form group. decimal switches the keyboard to a decimal
    // layout, multiline allows three to six lines instead of one, and large raises the font from
    // 17 to 20 sp. The hint doubles as the accessibility description.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp)
            .semantics { contentDescription = L(hint) },
        textStyle = LocalTextStyle.current.copy(
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = if (large) 20.sp else 17.sp
        ),
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        keyboardOptions = KeyboardOptions(keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Text),
        singleLine = !multiline,
        minLines = if (multiline) 3 else 1,
        maxLines = if (multiline) 6 else 1,
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // The hint is drawn under the field only while the value is empty, using the same
                // font size as the input so the text does not shift when typing starts.
                if (value.isEmpty()) {
                    Text(L(hint), color = formSecondaryColor().copy(alpha = 0.6f), fontSize = if (large) 20.sp else 17.sp)
                }
                inner()
            }
        }
    )
}

@Composable
private fun VisitToolbarButton(title: String, onClick: () -> Unit) {
    // Pill-shaped outlined button on the surface color, used for Save, Close and the pro toggle.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.padding(horizontal = 8.dp),
        shape = CircleShape,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
        border = BorderStroke(1.dp, formDividerColor()),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Text(L(title), fontSize = 17.sp)
    }
}

@Composable
internal fun VisitAddAction(title: String, onClick: () -> Unit, enabled: Boolean = true) {
    // Full-width add row at least 54 dp tall, with no content padding so the icon lines up with
    // the group's other rows.
    TextButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp),
        contentPadding = PaddingValues(0.dp)
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_add),
            contentDescription = null,
            modifier = Modifier.size(24.dp)
        )
        Spacer(Modifier.width(12.dp))
        // The weight pushes the title to fill the row after the fixed 24 dp icon and 12 dp gap.
        Text(L(title), fontSize = 17.sp, modifier = Modifier.weight(1f))
    }
}

@Composable
fun VisitDateRow(title: String, date: String, enableFuture: Boolean = false, onChange: (String) -> Unit) {
    val context = LocalContext.current
    // The click handler is remembered and rebuilt whenever date, context, onChange or enableFuture
    // changes, so the dialog always opens on the current value. LocalDate.parse expects ISO
    // yyyy-MM-dd text and throws otherwise.
    val pick = remember(date, context, onChange, enableFuture) {
        {
            val current = LocalDate.parse(date)
            // DatePickerDialog counts months from zero, so the callback adds one and the initial
            // month subtracts one. Picking month index 2, day 5 reports monthValue 3 and day 5 as
            // ISO text.
            DatePickerDialog(
                context,
                { _, year, month, day -> onChange(LocalDate.of(year, month + 1, day).toString()) },
                current.year,
                current.monthValue - 1,
                current.dayOfMonth
            ).apply {
                // Start of today in the device time zone, in epoch milliseconds.
                val today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                // With enableFuture the earliest selectable day is today; otherwise the latest
                // selectable moment is now, which disables every future day.
                if (enableFuture) datePicker.minDate = today
                else datePicker.maxDate = System.currentTimeMillis()
            }.show()
        }
    }
    TextButton(onClick = pick, modifier = Modifier.fillMaxWidth()) {
        Text(
            L(title),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 17.sp
        )
        // The chosen date is shown as raw ISO text in a rounded chip at the end of the row.
        Surface(
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surfaceVariant
        ) {
            Text(
                date,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                fontSize = 17.sp
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppointmentEditor(
    visit: Appointment,
    onClose: () -> Unit,
    onCancel: (() -> Unit)? = null,
    onAddPhotos: (Appointment) -> Unit,
    onOpenRecord: (String) -> Unit,
    vm: RecordsViewModel,
    onRemove: ((Int) -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    onSave: (Appointment, String) -> Unit
) {
    // Every rememberSaveable below is keyed on visit.id, so opening a different visit resets the
    // edit state while rotation or process recreation keeps it.
    val context = LocalContext.current
    val proAccess = rememberProAccess()
    val catalog = remember { ExpenseCatalog(context) }
    var date by rememberSaveable(visit.id) { mutableStateOf(visit.date) }
    var amount by rememberSaveable(visit.id) {
        // A missing expenseTotal starts the total field empty rather than at zero.
        mutableStateOf(visit.expenseTotal?.let { VisitExpense.amountText(it) }.orEmpty())
    }
    var currency by rememberSaveable(visit.id) { mutableStateOf(visit.currency) }
    var note by rememberSaveable(visit.id) { mutableStateOf(visit.note) }
    // Drafts are not directly saveable, so each one is stored as a JSON string holding the
    // original item's JSON, the amount text and the note. restore rebuilds ExpenseDraft objects
    // from the same three keys in the same order. The initial list has one draft per itemized
    // expense, so a visit without itemized expenses starts with no drafts.
    var drafts by rememberSaveable(visit.id, stateSaver = listSaver(
        save = {
            it.map { draft ->
                JSONObject()
                    .put("original", draft.original.json())
                    .put("amount", draft.amount)
                    .put("note", draft.note)
                    .toString()
            }
        },
        restore = {
            it.map { raw ->
                val value = JSONObject(raw)
                ExpenseDraft(
                    VisitExpense.fromJson(value.getJSONObject("original")),
                    value.getString("amount"),
                    value.getString("note")
                )
            }
        }
    )) { mutableStateOf(ExpenseEditing.itemized(visit.expenses).map { ExpenseDraft(it) }) }
    var showExpensePicker by rememberSaveable(visit.id) { mutableStateOf(false) }
    // Perfect mode is off by default and its expiry date defaults to thirty days from today.
    var expirePerfect by rememberSaveable(visit.id) { mutableStateOf(false) }
    var expireDate by rememberSaveable(visit.id) { mutableStateOf(LocalDate.now().plusDays(30).toString()) }
    // Message for the rejection dialog; null hides it. Unlike the editing state it uses plain
    // remember.
    var rejectedSave by remember { mutableStateOf<String?>(null) }
    // Without itemized drafts the single total is used; otherwise every draft must yield a valid item.
    val simpleExpense =
        if (drafts.isEmpty()) ExpenseEditing.basic(amount, visit.expenses)
        else drafts.mapNotNull(ExpenseDraft::item).takeIf { it.size == drafts.size }
    // The copy marks the visit completed with review status "past" and stamps updatedAt with the
    // current time. It is null whenever no valid expense list exists, which also blocks saving.
    val updated = simpleExpense?.let {
        visit.copy(
            date = date,
            completed = true,
            note = note,
            status = "past",
            currency = currency,
            updatedAt = System.currentTimeMillis()
        ).withExpenses(it)
    }
    // All four conditions must hold: validated() runs without throwing, an expense-only entry has
    // at least one item, the date is not after today, and with perfect mode on the expiry date is
    // not before today. For example, with two drafts where one amount cannot be read, mapNotNull
    // yields one item, 1 ≠ 2 gives null, and canSave is false.
    val canSave = updated?.runCatching { validated() }?.isSuccess == true &&
        (!visit.expenseOnly || simpleExpense.isNullOrEmpty().not()) &&
        LocalDate.parse(date) <= LocalDate.now() &&
        (!expirePerfect || !LocalDate.parse(expireDate).isBefore(LocalDate.now()))
    // Map from category id to hex color, seeded with the reserved categories so rows have colors
    // before the catalog lookup finishes.
    val categoryColors = remember { androidx.compose.runtime.mutableStateOf(com.selbenor.android.data.ExpenseCategories.reserved) }
    val expenseCategoryIds = drafts.map { it.original.categoryID }
    // Reloads colors only when the list of draft category ids changes, such as after a draft is
    // added, not on every keystroke.
    LaunchedEffect(expenseCategoryIds) { categoryColors.value = catalog.colors(expenseCategoryIds) }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        ExpenseModuleTheme {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Scaffold(
                topBar = {
                    TopAppBar(
                        title = { Text(L("编辑复诊"), fontSize = 21.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface) },
                        navigationIcon = {
                            Box(
                                modifier = Modifier
                                    .padding(start = 8.dp)
                                    .size(42.dp)
                                    .clip(CircleShape)
                                    .background(MaterialTheme.colorScheme.surfaceVariant)
                                    .clickable(onClick = onClose),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(painterResource(R.drawable.ic_close), L("关闭"), Modifier.size(25.dp), MaterialTheme.colorScheme.onSurface)
                            }
                        },
                        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
                        scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior(),
                        actions = {
                            VisitToolbarButton("保存", {
                                // Checks run in this order and the first failing one shows its
                                // message, so a future date is reported before an expired perfect
                                // date. The empty-items message applies only to expense-only
                                // entries with perfect mode off. When none matches but canSave is
                                // still false, the click does nothing.
                                if (LocalDate.parse(date) > LocalDate.now()) {
                                    rejectedSave = "复诊日期不能是未来"
                                } else if (expirePerfect && LocalDate.parse(expireDate) < LocalDate.now()) {
                                    rejectedSave = "完美期限不能早于今天"
                                } else if (visit.expenseOnly && !expirePerfect && simpleExpense.isNullOrEmpty()) {
                                    rejectedSave = "请添加费用项目"
                                } else if (canSave) onSave(updated ?: return@VisitToolbarButton, expireDate.takeIf { expirePerfect } ?: "")
                            })
                        }
                    )
                }
            ) { padding ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .verticalScroll(rememberScrollState())
                ) {
                    // Expense-only entries show the date row and total field only while perfect
                    // mode is off; turning it on hides both.
                    if (visit.expenseOnly) {
                        if (!expirePerfect) {
                            VisitDateRow("费用日期", date) { date = it }
                            VisitGroup {
                                VisitInput(
                                    amount,
                                    { amount = it.filter { ch -> ch.isDigit() || ch == '.' } },
                                    "总计",
                                    decimal = true
                                )
                            }
                        }
                        Box(Modifier.align(Alignment.CenterHorizontally).padding(vertical = 12.dp)) {
                            VisitToolbarButton(
                                if (proAccess.enabled) "完美" else "完美⭐",
                                {
                                    // require() gates the toggle behind pro access. Turning
                                    // perfect mode off also discards all drafts and the typed
                                    // total.
                                    if (proAccess.require()) {
                                        expirePerfect = !expirePerfect
                                        if (!expirePerfect) {
                                            drafts = emptyList()
                                            amount = ""
                                        }
                                    }
                                }
                            )
                        }
                    } else {
                        VisitDateRow("复诊日期", date) { date = it }
                    }
                    if (visit.expenseOnly) {
                        Text(
                            L("维护记录"),
                            modifier = Modifier.padding(start = 32.dp, bottom = 8.dp),
                            color = formSecondaryColor()
                        )
                    }
                    // Expense-only entries always use the itemized rows, and an ordinary visit
                    // switches to them once it has a draft. Otherwise the single total field is
                    // shown with an add action.
                    if (visit.expenseOnly || drafts.isNotEmpty()) {
                        drafts.forEachIndexed { index, draft ->
                            Surface(color = MaterialTheme.colorScheme.surface) {
                                Row(
                                    modifier = Modifier.padding(horizontal = 16.dp).heightIn(min = 48.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                                ) {
                                    // Falls back to a fixed teal when the category has no color or
                                    // only a blank one, so expenseColor never receives empty text.
                                    val expenseColor = categoryColors.value[draft.original.categoryID]?.takeIf { it.isNotBlank() }?.let(::expenseColor) ?: Color(0xFF009688)
                                    Surface(
                                        modifier = Modifier.size(28.dp),
                                        shape = CircleShape,
                                        color = expenseColor,
                                        content = {}
                                    )
                                    // Same labelling rule as expenseLabel: custom titles are shown
                                    // raw.
                                    Text(
                                        if (draft.original.categoryID.startsWith("custom:")) draft.original.title else L(draft.original.title),
                                        modifier = Modifier.width(72.dp),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        color = MaterialTheme.colorScheme.onSurface,
                                        fontSize = 17.sp
                                    )
                                    // Each edit copies the list and replaces only the draft at
                                    // this index; assigning the new list is what lets Compose see
                                    // the change.
                                    TextField(
                                        value = draft.note.orEmpty(),
                                        onValueChange = { value -> drafts = drafts.toMutableList().also { it[index] = it[index].copy(note = value) } },
                                        modifier = Modifier.weight(1f),
                                        placeholder = { Text(L("备注"), color = formSecondaryColor()) },
                                        singleLine = true,
                                        colors = TextFieldDefaults.colors(
                                            focusedContainerColor = Color.Transparent,
                                            unfocusedContainerColor = Color.Transparent,
                                            focusedIndicatorColor = Color.Transparent,
                                            unfocusedIndicatorColor = Color.Transparent
                                        )
                                    )
                                    Text("‧", color = formSecondaryColor())
                                    TextField(
                                        value = draft.amount,
                                        onValueChange = { value -> drafts = drafts.toMutableList().also { it[index] = it[index].copy(amount = value.filter { ch -> ch.isDigit() || ch == '.' }) } },
                                        modifier = Modifier.width(120.dp),
                                        placeholder = { Text(L("金额 N"), color = formSecondaryColor()) },
                                        singleLine = true,
                                        colors = TextFieldDefaults.colors(
                                            focusedContainerColor = Color.Transparent,
                                            unfocusedContainerColor = Color.Transparent,
                                            focusedIndicatorColor = Color.Transparent,
                                            unfocusedIndicatorColor = Color.Transparent
                                        )
                                    )
                                }
                            }
                        }
                        // The add action appears here only for expense-only entries; an ordinary
                        // visit that already has drafts offers no further add button.
                        if (visit.expenseOnly) {
                            VisitAddAction("添加费用项目", { showExpensePicker = true })
                        }
                    } else {
                        Text(
                            L("复诊费用"),
                            modifier = Modifier.padding(start = 32.dp, bottom = 8.dp),
                            color = formSecondaryColor()
                        )
                        VisitGroup {
                            // Shares the amount state with the expense-only total field and
                            // applies the same digit-and-dot filter.
                            VisitInput(amount, { amount = it.filter { ch -> ch.isDigit() || ch == '.' } }, "费用 N", decimal = true)
                            VisitAddAction("添加费用项目", { showExpensePicker = true })
                        }
                    }
                    // The currency menu is offered only when the visit's stored currency code is
                    // one of VisitCurrency.choices; otherwise the stored currency is kept without
                    // a selector.
                    if (VisitCurrency.choices.any { it.code == visit.currency }) {
                        VisitChoiceMenu("归档货币", currency, VisitCurrency.choices.map { it.code to L(it.nativeName) }) { currency = it }
                    }
                    // Uses the edited date, not visit.date, so changing the date immediately shows
                    // that day's photos. Adding photos passes the unedited visit.
                    VisitDayPhotos(date, vm, onOpenRecord) { onAddPhotos(visit) }
                    VisitGroup {
                        VisitInput(note, { note = it }, "备注", multiline = true)
                    }
                    // Each destructive action runs its callback and then closes the editor. None
                    // of them asks for confirmation.
                    onCancel?.let {
                        Spacer(Modifier.height(16.dp))
                        TextButton(
                            { it(); onClose() },
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                            colors = ButtonDefaults.textButtonColors(contentColor = Color.Red)
                        ) { Text(L("取消预约")) }
                    }
                    onRemove?.let {
                        TextButton(
                            { it(0); onClose() },
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                            colors = ButtonDefaults.textButtonColors(contentColor = Color.Red)
                        ) { Text(L("删除预约")) }
                    }
                    onDelete?.let {
                        TextButton(
                            { it(); onClose() },
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                            colors = ButtonDefaults.textButtonColors(contentColor = Color.Red)
                        ) { Text(L("删除记录")) }
                    }
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
        }
    }
    // The picker appears only while the flag is set and pro access is enabled. After a pick, the
    // new draft has amount 0 and empty amount text. It keeps the title only for custom categories
    // and leaves it empty for built-in ones.
    if (showExpensePicker && proAccess.enabled) ExpenseCategoryPicker(
        onDismiss = { showExpensePicker = false },
        onPick = {
            if (proAccess.require()) {
                drafts = drafts + ExpenseDraft(
                    VisitExpense(
                        categoryID = it.id,
                        customTitle = if (it.id.startsWith("custom:")) it.title else "",
                        amountMinor = 0L
                    ),
                    ""
                )
                // Clearing the total means a later return to the single-total path starts empty.
                // The picker stays open if require() refused the pick.
                amount = ""; showExpensePicker = false
            }
        }
    )
    // Shown after a rejected save until OK is tapped or the dialog is dismissed; both simply clear
    // the message.
    rejectedSave?.let { message ->
        AlertDialog(
            onDismissRequest = { rejectedSave = null },
            confirmButton = {
                TextButton(onClick = { rejectedSave = null }) { Text(L("OK")) }
            },
            text = { Text(L(message)) }
        )
    }
}

@Composable
fun VisitChoiceMenu(
    title: String,
    selected: String,
    options: List<Pair<String, String>>,
    onSelect: (String) -> Unit
) {
    // Menu open state is not saved, so the menu closes after a configuration change.
    var expanded by remember { mutableStateOf(false) }
    Box {
        TextButton(
            onClick = { expanded = true },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
        ) {
            Text(L(title), modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface)
            // Shows the label paired with the selected code; if the code is not among the options,
            // the raw code is shown instead.
            Text(L(options.firstOrNull { it.first == selected }?.second ?: selected))
        }
        // Choosing an item closes the menu before reporting the code, so onSelect sees the menu
        // already collapsed.
        DropdownMenu(expanded, { expanded = false }) {
            options.forEach { (code, label) ->
                DropdownMenuItem(
                    text = {
                        Text(
                            label,
                            modifier = Modifier.width(190.dp),
                            textAlign = TextAlign.Center
                        )
                    },
                    onClick = {
                        expanded = false
                        onSelect(code)
                    }
                )
            }
        }
    }
}

@Composable
private fun ExpenseCategoryPicker(onDismiss: () -> Unit, onPick: (ExpenseCategory) -> Unit) {
    val context = LocalContext.current
    val reminders = rememberReminders()
    val catalog = remember { ExpenseCatalog(context) }
    // The list is recomputed on every recomposition from the expenses of all reminder
    // appointments, so categories that are in use are passed to the catalog each time.
    val categories = catalog.available(reminders.appointments().flatMap { it.expenses })
    var name by rememberSaveable { mutableStateOf("") }
    // Name typed into the add form below the list.
    val newName = rememberSaveable { mutableStateOf("") }
    // Category waiting for delete confirmation; null hides the confirmation dialog.
    var deletion by remember { mutableStateOf<ExpenseCategory?>(null) }
    val saveErrorState = remember { mutableStateOf<String?>(null) }
    var saveError by saveErrorState
    var colors by remember { mutableStateOf(ExpenseCategories.reserved) }
    val categoryIds = categories.map { it.id }
    // Reloads colors when the set of category ids changes, for example after a custom category is
    // deleted.
    LaunchedEffect(categoryIds) { colors = catalog.colors(categories.map { it.id }) }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        ExpenseModuleTheme {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            L("费用项目"),
                            modifier = Modifier.weight(1f),
                            fontSize = 21.sp,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                        VisitToolbarButton("关闭", onDismiss)
                    }
                    VisitGroup {
                        VisitInput(name, { name = it }, "搜索")
                    }
                    VisitGroup {
                        // The search is trimmed and compared case-insensitively against the
                        // displayed label, so built-in categories are matched on their L text. A
                        // blank query shows every category.
                        categories.filter { category ->
                            val label = if (category.id.startsWith("custom:")) category.title else L(category.title)
                            name.isBlank() || label.contains(name.trim(), ignoreCase = true)
                        }.forEach { category ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp)
                                    .clickable { onPick(category) },
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                Surface(
                                    modifier = Modifier.size(28.dp),
                                    shape = CircleShape,
                                    color = colors[category.id]?.takeIf { it.isNotBlank() }?.let(::expenseColor) ?: Color(0xFF009688),
                                    content = {}
                                )
                                Text(
                                    if (category.id.startsWith("custom:")) category.title else L(category.title),
                                    modifier = Modifier.weight(1f),
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontSize = 17.sp
                                )
                                // Only custom categories can be deleted; built-in ones have no
                                // delete button.
                                if (category.id.startsWith("custom:")) {
                                    TextButton(onClick = { deletion = category }) { Text(L("删除")) }
                                }
                            }
                        }
                    }
                    // Adds the typed name as a category, or reuses the one it names, and picks it.
                    ExpenseCategoryPickerAddItem(newName, categories, catalog, onPick, saveErrorState)()
                }
            }
        }
    }
    // The confirmation text says deletion removes the category only from the selectable list,
    // leaving past names, amounts, notes and statistics untouched.
    deletion?.let { category ->
        AlertDialog(
            onDismissRequest = { deletion = null },
            confirmButton = {
                TextButton(onClick = {
                    try {
                        // On success the confirmation closes. If delete throws, the confirmation
                        // stays open and the error dialog is shown over it.
                        catalog.delete(category)
                        deletion = null
                    } catch (e: Exception) {
                        saveError = "无法保存付费项目"
                    }
                }) { Text(L("删除")) }
            },
            dismissButton = {
                TextButton(onClick = { deletion = null }) { Text(L("取消")) }
            },
            title = { Text(L("删除付费项目")) },
            text = {
                Text(
                    (if (category.id.startsWith("custom:")) category.title else L(category.title)) + "\n" +
                        L("仅从可选项目中移除，不影响历史名称、金额、备注和统计。")
                )
            }
        )
    }
    saveError?.let { message ->
        AlertDialog(
            onDismissRequest = { saveError = null },
            confirmButton = {
                TextButton(onClick = { saveError = null }) { Text(L("确定")) }
            },
            text = { Text(L(message)) }
        )
    }
}

@Composable
private fun VisitDayPhotos(
    date: String,
    vm: RecordsViewModel,
    onOpenRecord: (String) -> Unit,
    onAdd: () -> Unit
) {
    // Collecting the view model state makes the photo list update when saved records change.
    val recordsState by vm.state.collectAsState()
    // Keeps only records that visitPhotoMatches pairs with the given date and that have at least
    // one photo, so records without photos never add an empty row.
    val records = recordsState.saved.filter {
        visitPhotoMatches(it.record.createdAt, date) && it.photos.isNotEmpty()
    }
    // Holds the record and the chosen photo id as text while the viewer is open; null means no
    // preview.
    var preview by remember { mutableStateOf<Pair<RecordWithPhotos, String>?>(null) }
    Text(
        L("当天记录图片"),
        modifier = Modifier.padding(12.dp),
        color = formSecondaryColor()
    )
    VisitGroup {
        if (records.isEmpty()) {
            Text(
                L("当天暂无记录图片"),
                modifier = Modifier.padding(vertical = 16.dp),
                color = formSecondaryColor()
            )
        }
        // Each record gets its own horizontal strip of 88 dp thumbnails, keyed by photo id,
        // followed by a button that opens the record by id.
        records.forEach { record ->
            LazyRow(
                modifier = Modifier.padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                items(record.photos, key = { it.id }) { photo ->
                    Surface(
                        modifier = Modifier
                            .size(88.dp)
                            .clickable { preview = record to photo.id },
                        shape = RoundedCornerShape(10.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        content = {}
                    )
                }
            }
            TextButton(onClick = { onOpenRecord(record.record.id) }) { Text(L("查看记录")) }
        }
        HorizontalDivider(color = formDividerColor())
        VisitAddAction("添加当天图片记录", onAdd)
    }
    Text(
        L("按复诊日期关联已有牙齿记录，修改日期后会显示对应当天的图片。"),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        color = formSecondaryColor(),
        style = MaterialTheme.typography.bodySmall
    )
    // Closing the viewer clears preview, which removes it from composition.
    preview?.let { (record, photo) ->
        RecordPhotoViewer(record, photo, vm) { preview = null }
    }
}
