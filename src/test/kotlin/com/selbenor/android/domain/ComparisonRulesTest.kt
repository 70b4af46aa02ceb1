package com.selbenor.android.domain

import com.selbenor.android.data.PhotoEntity
import com.selbenor.android.data.RecordEntity
import com.selbenor.android.data.RecordWithPhotos
import com.selbenor.android.ui.ComparisonSelection
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the compare tab and the timelapse builder pick their photos by. */
class ComparisonRulesTest {
    private fun record(id: String, day: Int, vararg targets: CaptureTarget, draft: Boolean = false): RecordWithPhotos {
        val at = LocalDate.of(2025, 3, day).atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        return RecordWithPhotos(
            RecordEntity(id, at, isDraft = draft),
            targets.map { PhotoEntity("$id-${it.stableId}", id, it.stableId, "$id.jpg", "$id-t.jpg", at) },
        )
    }

    @Test
    fun pairIsChosenPerViewAndDay() {
        val records = listOf(
            record("a", 1, CaptureTarget.FRONT_BITE, CaptureTarget.PROFILE_RIGHT),
            record("b", 1, CaptureTarget.FRONT_BITE),
            record("c", 8, CaptureTarget.FRONT_BITE),
            record("d", 20, CaptureTarget.FRONT_BITE, draft = true),
        )
        // Only FRONT_BITE has photos on two days; drafts are left out.
        assertEquals(listOf(CaptureTarget.FRONT_BITE), comparisonTargets(records))
        val items = comparisonItems(records, CaptureTarget.FRONT_BITE)
        assertEquals(listOf("a", "b", "c"), items.map { it.id })
        // No choice: earliest against the latest of another day.
        assertEquals("a" to "c", comparisonPair(items, null, null)?.let { it.first.id to it.second.id })
        // A later pick on the same day as the earlier one is refused for another day's photo.
        assertEquals("b" to "c", comparisonPair(items, "b", "a")?.let { it.first.id to it.second.id })
        // Picks given the wrong way round come back oldest first.
        assertEquals("a" to "c", comparisonPair(items, "c", "a")?.let { it.first.id to it.second.id })
        assertNull(comparisonPair(comparisonItems(records, CaptureTarget.PROFILE_RIGHT), null, null))
    }

    @Test
    fun reverseSwapsOnlyTheOrder() {
        val selection = ComparisonSelection().apply { earlierId = "a"; laterId = "c" }
        selection.reverse()
        assertTrue(selection.reversed)
        assertEquals("a" to "c", selection.earlierId to selection.laterId)
        selection.reverse()
        assertEquals(false, selection.reversed)
    }

    @Test
    fun timelapseNeedsMinimumDistinctDays() {
        val fourDays = (1..4).map { record("r$it", it, CaptureTarget.FRONT_BITE) } + record("x", 4, CaptureTarget.FRONT_BITE)
        assertTrue(timelapseTargets(fourDays).isEmpty())
        val fiveDays = fourDays + record("r5", 5, CaptureTarget.FRONT_BITE)
        assertEquals(listOf(CaptureTarget.FRONT_BITE), timelapseTargets(fiveDays))
        // One frame per day: the second photo of day 4 is not a candidate.
        assertEquals(TimelapseOptions.MINIMUM_DAYS, timelapseCandidates(fiveDays, CaptureTarget.FRONT_BITE).size)
    }
}
