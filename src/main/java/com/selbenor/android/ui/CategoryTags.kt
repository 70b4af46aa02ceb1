/*
 * Renders one section of an observation editor as a composable lambda object. The caller passes
 * every input as a constructor field and then invokes the object with a ColumnScope. A header row
 * pairs a label with a button that opens a dropdown of category choices. Whether that dropdown is
 * shown lives in the shared categoryMenu state: the button sets it and dismissing clears it. Below
 * a divider, a horizontally scrolling row of chips is built from a string array looked up for the
 * current category, and tapping a chip writes its text into title.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.selbenor.android.R
import com.selbenor.android.domain.ObservationCategory

// Tag group body: category picker row followed by the suggestion chips for the current category.
internal class CategoryTags(
    private val category: ObservationCategory,
    private val dark: Boolean,
    private val title: MutableState<String>,
    private val card: Color,
    private val categoryMenu: MutableState<Boolean>,
    private val action: Color,
    private val choices: List<ObservationCategory>,
    private val categoryId: MutableState<String>,
) {
    /**
     * Children are emitted straight into the receiving column in a fixed order: header row,
     * divider, then chip row.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The header row is at least 56.dp tall, whatever the size of the label and button.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weights of 1 and 2.5 split the row width, so the label gets 1/3.5, about 29 percent,
            // and the button box about 71 percent.
            Text(
                stringResource(R.string.tag_category),
                modifier = Modifier.weight(1f),
            )
            Box(
                modifier = Modifier.weight(2.5f),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // The button only sets the flag; the DropdownMenu below reads that same flag as
                // its expanded state.
                TextButton(onClick = { categoryMenu.value = true }, content = { textButtonContent(category, action) })

                DropdownMenu(
                    expanded = categoryMenu.value,
                    onDismissRequest = { categoryMenu.value = false },
                    shape = RoundedCornerShape(24.dp),
                    containerColor = card,
                ) { AppLanguageScope {
                    dropdownMenuContent(this, choices, categoryId, categoryMenu, category)
                } }
            }
        }
        HorizontalDivider(color = formDividerColor())

        // The array resource is chosen by category, so a change of category swaps the whole chip
        // list when the section recomposes.
        val suggestions = stringArrayResource(category.suggestions()).toList()
        LazyRow(
            contentPadding = PaddingValues(vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each chip fills with the category colour at alpha 0.24 in dark mode and 0.15
            // otherwise, and a tap replaces title with the chip text rather than appending to it.
            items(suggestions) { item ->
                Surface(
                    onClick = { title.value = item },
                    shape = CircleShape,
                    color = category.color().copy(alpha = if (dark) 0.24f else 0.15f),
                    content = { surfaceContent(item, category) },
                )
            }
        }
    }
}

/** The category button: the category's icon in its colour, then its name in the action colour. */
@Composable
private fun RowScope.textButtonContent(category: ObservationCategory, action: Color) {
    Icon(painterResource(category.icon()), null, Modifier.size(20.dp), tint = category.color())
    Text(stringResource(category.label()), Modifier.padding(start = 8.dp), color = action)
}

/** One menu row per category; picking one stores its id and closes the menu. */
@Composable
private fun dropdownMenuContent(scope: ColumnScope, choices: List<ObservationCategory>, categoryId: MutableState<String>, categoryMenu: MutableState<Boolean>, category: ObservationCategory) {
    choices.forEach { choice ->
        DropdownMenuItem(
            text = { Text(stringResource(choice.label()), fontWeight = if (choice == category) FontWeight.Bold else null) },
            onClick = { categoryId.value = choice.id; categoryMenu.value = false },
            leadingIcon = { Icon(painterResource(choice.icon()), null, tint = choice.color()) },
        )
    }
}

/** A suggestion chip's text in the category colour. */
@Composable
private fun surfaceContent(item: String, category: ObservationCategory) {
    Text(item, Modifier.padding(horizontal = 14.dp, vertical = 8.dp), color = category.color(), style = MaterialTheme.typography.labelLarge)
}
