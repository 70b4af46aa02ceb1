/*
 * Shows a record's tagged observations and provides a bottom-sheet editor for adding or changing
 * one. ObservationContent draws a single RecordObservation as an icon row. ObservationEditor keeps
 * a draft copy of each field in saveable state, seeded from the observation it is given, and
 * builds a new RecordObservation only when Save is pressed. TagGroup wraps each form section in a
 * rounded card, and TagInput provides the borderless text fields used inside those cards. The
 * editor reports only through onSave, onDelete and onDismiss, so storing the result is left to the
 * caller.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.selbenor.android.R
import com.selbenor.android.domain.ObservationCategory
import com.selbenor.android.domain.RecordObservation
import com.selbenor.android.domain.TreatmentType
import com.selbenor.android.domain.validated
import com.selbenor.android.ui.theme.LocalYaJiDarkTheme

import java.util.UUID

/**
 * Draws one observation row with its category icon, text lines and an optional attention label;
 * the note appears only when showNote is true, so lists can stay compact.
 */
@Composable
fun ObservationContent(observation: RecordObservation, showNote: Boolean = false) {
    val category = ObservationCategory.fromId(observation.categoryId)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(category.icon()), stringResource(category.label()), tint = category.color())
        // weight(1f) gives the text column all the width left over, which pushes the attention
        // label to the trailing edge.
        Column(Modifier.weight(1f)) {
            Text(
                observation.title,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge,
            )
            // isNotBlank means a whitespace-only location adds no empty line to the row.
            if (observation.location.isNotBlank()) {
                Text(observation.location, color = formSecondaryColor())
            }
            if (showNote && observation.note.isNotBlank()) {
                Text(observation.note, color = formSecondaryColor())
            }
        }
        if (observation.requiresAttention) {
            Text(
                stringResource(R.string.tag_attention),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Card container for a form section; its colours are the same values the editor uses for
 * groupColor, so the buttons and the cards match in both themes.
 */
@Composable
private fun TagGroup(content: @Composable ColumnScope.() -> Unit) {
    val isDark = LocalYaJiDarkTheme.current
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = if (isDark) Color(0xFF242426) else Color.White,
    ) { Column(Modifier.padding(horizontal = 16.dp), content = content) }
}

/**
 * The hint is passed through L before it is shown as the placeholder. A single-line field can grow
 * to 3 lines and any other minLines allows 5, so minLines = 1 gives 1..3 lines and minLines = 3
 * gives 3..5.
 */
@Composable
internal fun TagInput(value: String, onValueChange: (String) -> Unit, hint: String, minLines: Int = 1) {
    val colors = TextFieldDefaults.colors(
        focusedContainerColor = Color.Transparent,
        unfocusedContainerColor = Color.Transparent,
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
        focusedPlaceholderColor = formSecondaryColor(),
        unfocusedPlaceholderColor = formSecondaryColor(),
    )
    // The container and indicator colours are transparent so the field shows the TagGroup card
    // behind it instead of its own background and underline.
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(L(hint)) },
        maxLines = if (minLines == 1) 3 else 5,
        minLines = minLines,
        colors = colors,
    )
}

/**
 * A null observation means add mode: the header, the Save label and the Delete button all switch
 * on that null check.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun ObservationEditor(
    type: TreatmentType,
    observation: RecordObservation?,
    onDismiss: () -> Unit,
    onSave: (RecordObservation) -> Unit,
    onDelete: () -> Unit,
) {
    // rememberSaveable keeps the drafts across configuration changes, but the seed is read only on
    // first composition, so a different observation passed in later does not reset the fields.
    val categoryIdState = rememberSaveable {
        mutableStateOf(observation?.categoryId ?: ObservationCategory.SENSATION.id)
    }
    val categoryId by categoryIdState
    val titleState = rememberSaveable { mutableStateOf(observation?.title.orEmpty()) }
    val title by titleState
    val locationState = rememberSaveable { mutableStateOf(observation?.location.orEmpty()) }
    val location by locationState
    val noteState = rememberSaveable { mutableStateOf(observation?.note.orEmpty()) }
    val note by noteState
    val attentionState = rememberSaveable {
        mutableStateOf(observation?.requiresAttention ?: false)
    }
    val requiresAttention by attentionState
    // Plain remember, so an open category menu closes again after the activity is recreated.
    val categoryMenuState = remember { mutableStateOf(false) }
    val selectedCategory = ObservationCategory.fromId(categoryId)
    // Adding selectedCategory and then calling distinct keeps the current category choosable even
    // when selectable(type) leaves it out. If it is already in the list, distinct drops the
    // duplicate; if it is not, it is appended at the end.
    val categories = (ObservationCategory.selectable(type) + selectedCategory).distinct()
    val isDark = LocalYaJiDarkTheme.current
    val sheetBackground = if (isDark) Color(0xFF18181A) else Color(0xFFF2F2F7)
    val groupColor = if (isDark) Color(0xFF242426) else Color.White
    val saveColor = if (isDark) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.primary
    // Skipping the partial state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = sheetBackground,
        contentColor = MaterialTheme.colorScheme.onSurface,
        dragHandle = null,
    ) { AppLanguageScope {
        // 0.94f of the height leaves a strip of the screen showing above the sheet, and imePadding
        // lifts the form above the soft keyboard.
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.94f).imePadding()) {
            Row(
                Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(
                    onClick = onDismiss,
                    colors = ButtonDefaults.textButtonColors(
                        containerColor = groupColor,
                        contentColor = MaterialTheme.colorScheme.onSurface,
                    ),
                ) { Text(stringResource(R.string.cancel)) }
                Text(
                    stringResource(if (observation == null) R.string.add_tag else R.string.edit_tag),
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Save stays disabled until the title has non-blank text. An existing id is reused
                // so the caller can replace the entry in place, while a new observation gets a
                // random UUID; validated() is applied to the built object before onSave receives
                // it.
                TextButton(
                    enabled = title.isNotBlank(),
                    onClick = {
                        onSave(
                            RecordObservation(
                                id = observation?.id ?: UUID.randomUUID().toString(),
                                categoryId = categoryId,
                                title = title,
                                location = location,
                                note = note,
                                requiresAttention = requiresAttention,
                            ).validated(),
                        )
                    },
                    colors = ButtonDefaults.textButtonColors(
                        containerColor = groupColor,
                        contentColor = saveColor,
                        disabledContainerColor = groupColor,
                        disabledContentColor = formSecondaryColor(),
                    ),
                ) { Text(L(if (observation == null) "添加" else "保存")) }
            }
            // weight(1f) lets only the form scroll while the header row with Cancel and Save stays
            // fixed.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(stringResource(R.string.tag_category), Modifier.padding(start = 16.dp, top = 12.dp), color = formSecondaryColor())
                TagGroup {
                    // The menu's open state and the category setter live in this editor, so a
                    // chosen category lands in categoryId and is saved with the other fields.
                    CategoryTags(selectedCategory, isDark, titleState, groupColor, categoryMenuState, saveColor, categories, categoryIdState)(this)
                }
                Text(stringResource(R.string.tag_contents), Modifier.padding(start = 16.dp, top = 14.dp), color = formSecondaryColor())
                TagGroup {
                    // Each setter writes back to the editor's saveable drafts, so typing here
                    // updates what Save will build.
                    with(TagFields(titleState, locationState, noteState, attentionState, isDark)) { Content() }
                }
                // Delete is offered only when editing an existing observation; it calls onDelete
                // without asking for confirmation here.
                if (observation != null) {
                    TextButton(onClick = onDelete) { Text(L("删除"), color = MaterialTheme.colorScheme.error) }
                }
                // Spacer adds room below the last item so it can scroll clear of the sheet's
                // bottom edge.
                Spacer(Modifier.height(24.dp))
            }
        }
    } }
}
