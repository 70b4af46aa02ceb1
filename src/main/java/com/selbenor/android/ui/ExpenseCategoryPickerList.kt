/*
 * Builds the scrollable picker body as one LazyColumn with five fixed items: a header, the
 * existing categories, a spacer, a header for adding, and the add form. The existing-category
 * block gets the selection callback plus the color and deletion state. The add form gets the name,
 * catalog, selection and error state. The two blocks therefore share only the category list and
 * onSelect.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbenor.android.data.ExpenseCatalog
import com.selbenor.android.data.ExpenseCategory

internal class ExpenseCategoryPickerList(
    private val categories: List<ExpenseCategory>,
    private val onSelect: (ExpenseCategory) -> Unit,
    private val nameDelegate: MutableState<String>,
    private val catalog: ExpenseCatalog,
    private val colorsDelegate: MutableState<Map<String, String>>,
    private val deletionDelegate: MutableState<ExpenseCategory?>,
    private val errorDelegate: MutableState<String?>
) {
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        val screenModifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .imePadding()
        val contentPadding = PaddingValues(16.dp)
        val verticalArrangement = Arrangement.spacedBy(12.dp)
        LazyColumn(
            modifier = screenModifier,
            contentPadding = contentPadding,
            verticalArrangement = verticalArrangement
        ) {
            item { ExpenseCategoryPickerListHeader() }
            // The whole category list is one lazy item, so all categories are composed together
            // rather than lazily row by row.
            item {
                ExpenseCategoryPickerCategoryList(
                    categories,
                    onSelect,
                    colorsDelegate,
                    deletionDelegate
                )()
            }
            item { ExpenseCategoryPickerAddSpacer() }
            item { ExpenseCategoryPickerAddHeader() }
            item {
                ExpenseCategoryPickerAddItem(nameDelegate, categories, catalog, onSelect, errorDelegate)()
            }
        }
    }
}
