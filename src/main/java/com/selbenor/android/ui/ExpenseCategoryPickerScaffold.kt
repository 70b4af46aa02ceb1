/*
 * Lays out the picker as a Material Scaffold with a top bar and a content slot. The top bar
 * receives only the close callback. The content slot hands the Scaffold's inner padding to the
 * category list, together with the remaining arguments. Like the theme wrapper, it only forwards
 * the shared state holders and never reads or writes them itself.
 */
package com.selbenor.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selbenor.android.data.ExpenseCatalog
import com.selbenor.android.data.ExpenseCategory

internal class ExpenseCategoryPickerScaffold(
    private val onClose: () -> Unit,
    private val categories: List<ExpenseCategory>,
    private val onSelect: (ExpenseCategory) -> Unit,
    private val nameDelegate: MutableState<String>,
    private val catalog: ExpenseCatalog,
    private val colorsDelegate: MutableState<Map<String, String>>,
    private val deletionDelegate: MutableState<ExpenseCategory?>,
    private val errorDelegate: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        Scaffold(
            topBar = {
                ExpenseCategoryPickerTopBar(onClose)()
            },
            containerColor = MaterialTheme.colorScheme.background,
            content = { padding ->
                ExpenseCategoryPickerList(
                    categories,
                    onSelect,
                    nameDelegate,
                    catalog,
                    colorsDelegate,
                    deletionDelegate,
                    errorDelegate
                )(padding)
            }
        )
    }
}
