/*
 * Lays out the main body of the records screen: an optional progress banner, then one content pane
 * picked from the current state. Loading and load failure take precedence over everything. An open
 * draft record comes next, then any other open record. Only when nothing is open does the tab
 * index choose among the home, records, comparison and angle panes. The tab, guide and delete
 * flags are mutable holders owned by the caller, so the panes' callbacks change the caller's
 * state.
 */
package com.selbenor.android.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.selbenor.android.R

@Composable
internal fun YaJiRecordsAppContent(
  padding: PaddingValues,
  state: State<RecordsState>,
  model: RecordsViewModel,
  launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
  showRecordGuide: MutableState<Boolean>,
  tab: MutableIntState,
  homeListState: LazyListState,
  holder: SaveableStateHolder,
  selection: ComparisonSelection,
  comparisonListState: LazyListState,
  angle: AngleViewModel,
  confirmDelete: MutableState<Boolean>,
  capturePage: Boolean,
  recordsListState: LazyListState,
) {
  // The scaffold padding is applied and then consumed as insets, so children that handle insets do
  // not pad for the same space a second time.
  Column(modifier = Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding)) {
    // The busy banner is hidden on the capture page even while work is running.
    if (state.value.busy && !capturePage) {
      LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
      Text(
        stringResource(R.string.processing),
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        style = MaterialTheme.typography.labelMedium,
      )
    }
    // weight(1f) gives this box the height left below the banner, so the banner pushes the content
    // down instead of overlapping it.
    Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
      val maxWidth = Modifier.widthIn(max = 720.dp)
      // The first matching branch wins. For example, an active draft while tab is 2 shows
      // DraftScreen, not the comparison pane.
      when {
        state.value.loading -> CircularProgressIndicator(modifier = Modifier.padding(24.dp))
        state.value.loadFailed -> Column(modifier = Modifier.padding(24.dp)) {
          Text(stringResource(R.string.load_failed))
          Button(onClick = model::reload) { Text(stringResource(R.string.retry)) }
        }
        // `== true` is needed because the chain can be null. With no active record, this branch
        // falls through to the tab checks.
        state.value.active?.record?.isDraft == true -> DraftScreen(
          state = state.value,
          vm = model,
          pick = { target ->
            model.preparePicker(target)
            try {
              // preparePicker runs first, so whatever it sets in the model is in place before the
              // picker result comes back through the launcher.
              launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            } catch (exception: Exception) {
              // Any exception from launching the picker is reported to the model instead of
              // propagating out of the click handler.
              model.pickerFailed()
            }
          },
          modifier = maxWidth,
        )
        // These callbacks only raise flags; showing the dialog or guide depends on the caller
        // reading them.
        state.value.active != null -> RecordDetailScreen(state.value, model, Modifier.widthIn(max = 440.dp), { confirmDelete.value = true }, { showRecordGuide.value = true })
        tab.intValue == 0 -> HomeScreen(state.value, model, { tab.intValue = 1 }, maxWidth, homeListState)
        // Keyed by "records", so this tab's saveable state survives while other tabs are shown and
        // is restored on return.
        tab.intValue == 1 -> holder.SaveableStateProvider("records") {
          RecordsContent(model, recordsListState, tab, state)()
        }
        // Any tab value other than 0, 1 or 2, including negative values, falls to the angle
        // screen.
        tab.intValue == 2 -> ComparisonScreen(state.value, model, selection, comparisonListState, Modifier.widthIn(max = 440.dp))
        else -> AngleMeasureScreen(state.value, model, angle, Modifier.widthIn(max = 440.dp))
      }
    }
  }
}
