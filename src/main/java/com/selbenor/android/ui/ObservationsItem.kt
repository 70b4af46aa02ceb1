/*
 * Lists the state's observations inside a form group, each as a full-width button, followed by a
 * button for adding a new one. No button edits anything itself. Each one only writes the shared
 * editId and showEditor states, with null standing for a new observation, and leaves it to the
 * caller to react. When the list is empty, a tag placeholder row and an indented divider stand in
 * for it.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.selbenor.android.R

@Composable
fun LazyItemScope.ObservationsItem(
    state: RecordsState,
    editId: MutableState<String?>,
    showEditor: MutableState<Boolean>
) {
    // While state.busy is true, every button here is disabled, so neither editId nor showEditor
    // can change.
    FormGroup(
        content = {
            if (state.observations.isEmpty()) {
                // This is shown only when there are no observations, so the forEach below draws
                // nothing and this row takes its place.
                Row(
                    modifier = Modifier.padding(vertical = 18.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon is decorative, so it has a null content description.
                    Icon(
                        painter = painterResource(R.drawable.ic_tag),
                        contentDescription = null,
                        tint = formSecondaryColor()
                    )
                    Text(
                        text = stringResource(R.string.tag_placeholder),
                        color = formSecondaryColor()
                    )
                }
            }
            state.observations.forEach { observation ->
                TextButton(
                    onClick = {
                        editId.value = observation.id
                        showEditor.value = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                    content = {
                        ObservationContent(observation)
                    }
                )
                // Every observation, the last one included, is followed by a divider with no
                // indent.
                HorizontalDivider(color = formDividerColor())
            }
            if (state.observations.isEmpty()) {
                // This divider closes the placeholder row and is inset 36 dp at the start, unlike
                // the dividers under observations.
                HorizontalDivider(
                    modifier = Modifier.padding(start = 36.dp),
                    color = formDividerColor()
                )
            }
            // Opens the editor for a new observation
            TextButton(
                onClick = {
                    editId.value = null
                    showEditor.value = true
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                enabled = !state.busy,
                content = {
                    Icon(painterResource(R.drawable.ic_add), null, tint = formSecondaryColor())
                    Text(stringResource(R.string.add_tag), Modifier.padding(start = 12.dp).weight(1f))
                }
            )
        }
    )
}
