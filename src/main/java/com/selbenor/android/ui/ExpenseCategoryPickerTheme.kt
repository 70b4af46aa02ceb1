/*
 * Wraps the category picker in a Material theme whose background and surface colors depend on the
 * app's dark-theme flag. It then renders the picker scaffold inside that theme and passes every
 * constructor argument through unchanged. The class keeps no state of its own. The MutableState
 * holders belong to the caller and are shared by reference with the scaffold and everything below
 * it.
 */
package com.selbenor.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.selbenor.android.data.ExpenseCatalog
import com.selbenor.android.data.ExpenseCategory
import com.selbenor.android.ui.theme.LocalYaJiDarkTheme

internal class ExpenseCategoryPickerTheme(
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
        // The dark flag is read from LocalYaJiDarkTheme, so the picker follows whatever value an
        // enclosing provider sets for it.
        val isDark = LocalYaJiDarkTheme.current
        val theme = MaterialTheme.colorScheme
        val modalBackground = if (isDark) {
            Color(
                red = 28,
                green = 28,
                blue = 30,
                alpha = 0xFF
            )
        } else {
            // In light mode the background comes from completionBackground(), so changing that
            // shared helper also changes this picker.
            completionBackground()
        }
        // Only background and surface are overridden for the picker.
        val updatedTheme = theme.copy(
            background = modalBackground,
            surface = if (isDark) Color(
                red = 44,
                green = 44,
                blue = 46,
                alpha = 0xFF
            ) else Color.White
        )
        MaterialTheme(
            colorScheme = updatedTheme,
            content = {
                ExpenseCategoryPickerScaffold(
                    onClose,
                    categories,
                    onSelect,
                    nameDelegate,
                    catalog,
                    colorsDelegate,
                    deletionDelegate,
                    errorDelegate
                )()
            }
        )
    }
}
