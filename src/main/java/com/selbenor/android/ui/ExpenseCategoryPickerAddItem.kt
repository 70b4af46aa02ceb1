/*
 * Places the add-category form inside a VisitGroup container. It forwards the name, category list,
 * catalog, selection callback and error state unchanged to ExpenseCategoryPickerAddGroup, which
 * handles the input and the saving.
 */
package com.selbenor.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selbenor.android.data.ExpenseCatalog
import com.selbenor.android.data.ExpenseCategory

internal class ExpenseCategoryPickerAddItem(
    private val nameDelegate: MutableState<String>,
    private val categories: List<ExpenseCategory>,
    private val catalog: ExpenseCatalog,
    private val onSelect: (ExpenseCategory) -> Unit,
    private val errorDelegate: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        VisitGroup {
            ExpenseCategoryPickerAddGroup(
                nameDelegate,
                categories,
                catalog,
                onSelect,
                errorDelegate
            )()
        }
    }
}
