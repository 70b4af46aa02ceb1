/*
 * Keeps the choices for comparing two captures of one target as observable Compose state, and
 * turns them into a flat list and back so they survive saved-state restoration. The saver writes
 * seven values in a fixed order, and restore reads them back from the same positions.
 */
package com.selbenor.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import com.selbenor.android.domain.CaptureTarget
import com.selbenor.android.domain.ComparisonMode

/**
 * Holds the comparison selection state in Compose snapshot state so reads are observed.
 * [Saver] persists the stable ids, mode and slider positions; missing ids are stored as empty strings.
 */
class ComparisonSelection {
    var targetId by mutableStateOf(CaptureTarget.FRONT_BITE.stableId)
    /**
     * Both capture ids start unset, so a fresh selection has nothing to compare until they are
     * assigned.
     */
    var earlierId by mutableStateOf<String?>(null)
    var laterId by mutableStateOf<String?>(null)
    var mode by mutableStateOf(ComparisonMode.VERTICAL)
    var reversed by mutableStateOf(false)
    var reveal by mutableFloatStateOf(0.5f)
    var opacity by mutableFloatStateOf(0.5f)

    /** Swaps which photo is drawn first; the earlier and later ids stay as they are. */
    fun reverse() {
        reversed = !reversed
    }

    companion object {
        // Save and restore must agree on index order, so adding or reordering a field means
        // changing both lambdas together, or the casts will fail.
        val Saver: Saver<ComparisonSelection, Any> = listSaver(
            save = { listOf(
                it.targetId, it.earlierId ?: "", it.laterId ?: "",
                it.mode.name, it.reversed, it.reveal, it.opacity,
            ) },
            restore = {
                ComparisonSelection().apply {
                    targetId = it[0] as String
                    // An empty string becomes null again, so an id that really is empty comes back
                    // as null.
                    earlierId = (it[1] as String).ifEmpty { null }
                    laterId = (it[2] as String).ifEmpty { null }
                    // Restore throws if the saved name no longer matches a ComparisonMode
                    // constant.
                    mode = ComparisonMode.valueOf(it[3] as String)
                    reversed = it[4] as Boolean
                    reveal = it[5] as Float
                    opacity = it[6] as Float
                }
            },
        )
    }
}
