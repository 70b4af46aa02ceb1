/*
 * Renders the add form: a text field bound to the shared name state, a divider, and an action that
 * is enabled only for a trimmed name of 1 to 80 characters. Triggering the action resolves the
 * name to an existing or new category, saves it, then selects it. A save failure sets the error
 * state instead.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbenor.android.data.ExpenseCatalog
import com.selbenor.android.data.ExpenseCategories
import com.selbenor.android.data.ExpenseCategory

internal class ExpenseCategoryPickerAddGroup(
    private val nameDelegate: MutableState<String>,
    private val categories: List<ExpenseCategory>,
    private val catalog: ExpenseCatalog,
    private val onSelect: (ExpenseCategory) -> Unit,
    private val errorDelegate: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        VisitInput(
            nameDelegate.value,
            { value: String ->
                nameDelegate.value = value
            },
            "\u4ed8\u8d39\u9879\u76ee\u540d\u79f0\uff0c\u4f8b\u5982\u6b63\u7578\u8721\u3001\u6d17\u7259",
            Modifier.padding(vertical = 4.dp)
        )
        HorizontalDivider(color = formDividerColor())
        // Trimming means "   " counts as 0 characters and keeps the action disabled, while "  Tea
        // " counts as 3. A name of 81 characters also disables it.
        val isEnabled = nameDelegate.value.trim().length in 1..80
        val onAction: () -> Unit = {
            addCategory(categories, catalog, onSelect, nameDelegate, errorDelegate)
        }
        VisitAddAction("\u6dfb\u52a0\u5e76\u4f7f\u7528", onAction, isEnabled)
    }

    // Reuses an existing category whose shown title or id matches the typed name, otherwise creates a custom one.
    private fun addCategory(
        list: List<ExpenseCategory>,
        catalog: ExpenseCatalog,
        select: (ExpenseCategory) -> Unit,
        nameState: MutableState<String>,
        errorState: MutableState<String?>
    ) {
        val typed = nameState.value.trim()
        // Presets are searched first, so when a preset and a listed category both match, the
        // preset wins.
        val category = (ExpenseCategories.presets + list)
            .firstOrNull { category: ExpenseCategory ->
                val title = if (category.id.startsWith("custom:")) {
                    category.title
                } else {
                    L(category.title)
                }
                title.equals(typed, ignoreCase = true) || category.id == ExpenseCategories.customID(
                    typed
                )
            } ?: ExpenseCategory(ExpenseCategories.customID(typed), typed)
        // catalog.add runs before the callback, so a category is selected only after it was added.
        // If add throws, the callback is skipped and only the error state is set.
        try {
            catalog.add(category)
            select(category)
        } catch (e: Exception) {
            errorState.value = "\u65e0\u6cd5\u4fdd\u5b58\u4ed8\u8d39\u9879\u76ee"
        }
    }
}
