/*
 * The records rules as the screens reach them through RecordsViewModel: a record saved from an
 * album photo is stored with its file, views beyond the first five need Pro, deleting a record
 * removes it and its files, and clearing all records wipes records, photos and reminders.
 */
package com.selbenor.android.ui

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.selbenor.android.R
import com.selbenor.android.YaJiApplication
import com.selbenor.android.data.CaptureStep
import com.selbenor.android.domain.CaptureTarget
import com.selbenor.android.domain.PhotoAdjustment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordsViewModelTest {
    private val app: YaJiApplication = ApplicationProvider.getApplicationContext()
    private val photos get() = File(app.filesDir, "record-photos").listFiles().orEmpty().filter { it.isFile }

    /** Runs the main looper until the view model has finished its current action. */
    private fun RecordsViewModel.settle(): RecordsState {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!state.value.busy && !state.value.loading) return state.value
            Thread.sleep(10)
        }
        error("view model still busy")
    }

    private fun RecordsViewModel.act(action: RecordsViewModel.() -> Unit): RecordsState { action(); return settle() }

    /** "+" → front bite from the album → use the photo → save, as DraftScreen and CaptureScreen call it. */
    private fun RecordsViewModel.saveAlbumRecord(): RecordsState {
        settle()
        act { begin() }
        act { startCapture() }
        val picked = File(app.cacheDir, "album.jpg")
        picked.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        preparePicker(CaptureTarget.FRONT_BITE)
        act { acceptPhoto(Uri.fromFile(picked)) }
        act { usePhoto(PhotoAdjustment()) }
        assertEquals(CaptureStep.REVIEW, state.value.session?.step)
        return act { save() }
    }

    @Test
    fun savesRecordWithAlbumPhoto() {
        val vm = RecordsViewModel(app, SavedStateHandle())
        val state = vm.saveAlbumRecord()
        assertEquals(R.string.record_saved, state.message)
        val record = state.saved.single()
        assertEquals(CaptureTarget.FRONT_BITE.stableId, record.photos.single().targetId)
        assertTrue(File(app.filesDir, "record-photos/" + record.photos.single().relativePath).length() > 0)
    }

    @Test
    fun viewsBeyondTheFirstFiveNeedPro() {
        val vm = RecordsViewModel(app, SavedStateHandle())
        vm.settle()
        vm.act { begin() }
        var state = vm.act { toggleTarget(CaptureTarget.ARCH_UPPER) }
        assertEquals(R.string.operation_failed, state.message)
        assertEquals(setOf(CaptureTarget.FRONT_BITE), state.session?.targets)
        state = vm.act { toggleTarget(CaptureTarget.PROFILE_LEFT) }
        assertEquals(setOf(CaptureTarget.FRONT_BITE, CaptureTarget.PROFILE_LEFT), state.session?.targets)
    }

    @Test
    fun deleteRemovesRecordAndFiles() {
        val vm = RecordsViewModel(app, SavedStateHandle())
        val id = vm.saveAlbumRecord().saved.single().record.id
        vm.act { open(id) }
        val state = vm.act { delete() }
        assertEquals(R.string.record_deleted, state.message)
        assertTrue(state.records.isEmpty())
        assertTrue(photos.isEmpty())
    }

    @Test
    fun clearAllRecordsWipesRecordsPhotosAndReminders() {
        val vm = RecordsViewModel(app, SavedStateHandle())
        vm.saveAlbumRecord()
        app.getSharedPreferences("reminders", 0).edit().putBoolean("recordEnabled", true).commit()
        val state = vm.act { clearAllRecords() }
        assertEquals(R.string.record_deleted, state.message)
        assertTrue(state.records.isEmpty())
        assertTrue(photos.isEmpty())
        assertTrue(app.getSharedPreferences("reminders", 0).all.isEmpty())
    }
}
