/*
 * The records jobs as a user runs them from MainActivity: a new record from an album photo (the
 * camera step shows its no-permission notice, and with the permission its no-camera notice),
 * browsing the records tab, a record's detail and edits (photos, time, stage, note, tags), the photo
 * viewer's zoom, save and share, and clearing all records from the settings. The new record's
 * dialog, sheet and menu also show the interface language chosen while the app runs.
 */
package com.selbenor.android.jobs

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selbenor.android.AppRun
import com.selbenor.android.MainActivity
import com.selbenor.android.data.AppSettings
import com.selbenor.android.data.Appointment
import com.selbenor.android.data.ReminderPreferences
import com.selbenor.android.platform.AppRoute
import com.selbenor.android.platform.LocalReminders
import com.selbenor.android.ui.RecordsViewModel
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "zh-rCN")
class RecordJobsTest {
    /**
     * createEmptyComposeRule launches no activity of its own; each test starts MainActivity
     * through run.start() or an ActivityScenario, and this rule then finds that activity's
     * composition.
     */
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val run = AppRun(rule)
    /**
     * A getter, so the folder is walked again on every read; subfolders are included and only
     * regular files are kept, so a missing folder also gives an empty list, which the delete and
     * clear tests compare against.
     */
    private val photos get() = File(run.app.filesDir, "record-photos").walk().filter { it.isFile }.toList()

    /** Taps the first enabled node that matches, once the app has made it so. */
    private fun tap(matcher: SemanticsMatcher) {
        // Adding isEnabled makes the wait skip a matching button the app still shows as disabled,
        // for example while it is saving.
        val enabled = matcher and isEnabled()
        // waitUntil throws once 10 000 ms pass with no match, which fails the test at the step
        // that never became tappable.
        rule.waitUntil(10_000) { rule.onAllNodes(enabled).fetchSemanticsNodes().isNotEmpty() }
        // When the same text shows twice, onFirst takes the first match in tree order. The OnClick
        // semantics action is sent instead of a touch, so the node's position on screen does not
        // matter.
        rule.onAllNodes(enabled).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        // Lets recomposition and the work the tap started settle before the next step reads the
        // screen.
        rule.waitForIdle()
    }

    private fun click(text: String) = tap(hasText(text))

    /** Answers the photo picker that the last tap started with a small JPEG written here. */
    private fun ActivityScenario<MainActivity>.pickAlbumPhoto() = onActivity { activity ->
        val picked = File(activity.cacheDir, "album-${System.nanoTime()}.jpg")
        // A 400×300 bitmap compressed to JPEG at quality 90 gives the app a real, decodable image.
        // The nanoTime suffix keeps several picks in one test on separate files.
        picked.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Robolectric only records the launch, so the test has to answer it. The "next" call takes
        // the request out of the queue, so a later pick answers the launch after it.
        val request = shadowOf(activity).nextStartedActivityForResult
        // The answer is RESULT_OK with the file's Uri as data, the shape a picker's result has.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
    }

    /** Scrolls whichever list holds a node that matches until it is shown, once the app has one. */
    private fun scrollTo(matcher: SemanticsMatcher) = rule.waitUntil(10_000) {
        // Each scrollable node is tried in turn. performScrollToNode throws when the target is not
        // in that list, runCatching turns the throw into false, and any() stops at the first list
        // that scrolls. waitUntil repeats the whole try until one succeeds or 10 s pass.
        val lists = rule.onAllNodes(hasScrollAction())
        (0 until lists.fetchSemanticsNodes().size).any { runCatching { lists[it].performScrollToNode(matcher) }.isSuccess }
    }

    /**
     * Scrolling first brings a row of a lazy list into the composition before tap waits for it.
     */
    private fun scrollClick(text: String) = scrollTo(hasText(text)).also { click(text) }

    private fun tapNew() {
        // Found by content description. The English run in
        // windowsOverANewRecordShowTheLanguageChosenWhileRunning uses the same call, so this works
        // in both languages.
        tap(hasContentDescription("New measurement"))
    }

    /** ("+" tapped) front bite → album photo → use it → review: aligner, one observation, a note → save. */
    private fun ActivityScenario<MainActivity>.newRecord(note: String) {
        // No camera permission is granted at this point, so starting capture shows the permission
        // notice, and the album is the way on.
        click("开始拍摄 · 1")
        run.waitForText("需要相机权限才能拍摄记录照片。")
        click("相册")
        pickAlbumPhoto()
        click("使用照片")
        // Tapping the current treatment type opens its chooser (titled "Treatment type" in the
        // English run), where clear aligners is picked.
        click("固定矫治")
        click("隐形牙套")
        // One increment brings the aligner number to 1, which the first test reads back as
        // alignerNumber.
        tap(hasContentDescription("增加牙套序号"))
        run.waitForText("第 1 副")
        // The tag chosen in the category sheet is the observation that the tests later look for in
        // observationsJson.
        scrollClick("添加标签")
        click("牙齿疼痛")
        click("添加")
        scrollTo(hasText("添加备注"))
        // Matching on both the set-text action and the placeholder text picks the editable note
        // field rather than another node with the same words.
        rule.onNode(hasSetTextAction() and hasText("添加备注")).performTextInput(note)
        scrollClick("保存记录")
    }

    /**
     * runBlocking turns the suspend query into a plain call, so waitUntil conditions can poll the
     * stored records on each try.
     */
    private val records get() = runBlocking { run.app.repository.all() }

    /** Starts the app and saves one record with this note; the records tab is open afterwards. */
    private fun startWithRecord(note: String = "第一次佩戴"): ActivityScenario<MainActivity> =
        run.start().also { tapNew(); it.newRecord(note); run.waitForText("记录已保存") }

    @Test fun newRecordFromAlbumIsStoredAndListed() {
        run.start().use { scenario ->
            tapNew()
            // Before grantPro, tapping the upper arch only brings up the failure notice. After
            // grantPro the same tap adds it as a second view (capture count 2), and the next tap
            // takes it out again, so newRecord finds "· 1".
            click("上牙弓")
            run.waitForText("操作失败，请重试。")
            // Waits for the notice to go away, so the later text checks cannot pass on the stale
            // message.
            rule.waitUntil(10_000) { !run.shows("操作失败，请重试。") }
            run.grantPro()
            click("上牙弓")
            run.waitForText("开始拍摄 · 2")
            click("上牙弓")
            scenario.newRecord("第一次佩戴")
            run.waitForText("记录已保存")
            // single() also fails the test if the save stored anything other than exactly one
            // record.
            val saved = records.single()
            assertEquals("第一次佩戴", saved.record.note)
            assertEquals(1, saved.record.alignerNumber)
            assertTrue(saved.record.observationsJson.contains("牙齿疼痛"))
            // relativePath is resolved under filesDir/record-photos. A non-zero length shows that
            // the picked JPEG was copied there.
            assertTrue(File(run.app.filesDir, "record-photos/" + saved.photos.single().relativePath).length() > 0)
            // Waits for any node whose description contains 有记录, which the UI gives once it shows
            // the saved record.
            rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("有记录", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            // With the permission, CameraX starts and finds no camera here: the code's own notice shows.
            shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA)
            tapNew()
            click("开始拍摄 · 1")
            run.waitForText("相机无法启动，请重试或从相册选择。")
        }
    }

    @Test fun windowsOverANewRecordShowTheLanguageChosenWhileRunning() {
        val scenario = run.start()
        // The language is changed through AppSettings while the app runs, not through the UI, so
        // the checks below show that open windows follow the stored setting.
        AppSettings(run.app).setString("language", "en")
        tapNew()
        click("Start capture · 1")
        click("Album")
        scenario.pickAlbumPhoto()
        click("Use photo")
        click("Fixed braces")
        run.waitForText("Treatment type")
        // Checked while the treatment type dialog is open, so the dialog's own window has to be in
        // English too.
        assertEquals(emptySet<String>(), run.chineseShown())
        click("Clear aligners")
        scrollClick("Add tag")
        click("Sensations")
        run.waitForText("Category")
        assertEquals(emptySet<String>(), run.chineseShown())
        // Switched to Japanese while the category sheet is still open; the sheet's cancel and
        // category texts have to change without the sheet being reopened.
        AppSettings(run.app).setString("language", "ja")
        run.waitForText("キャンセル")
        run.waitForText("カテゴリ")
    }

    @Test fun browseRecordsByDayTimelineAndFilter() {
        // A completed visit dated today is stored before launch, so the day list and the timeline
        // show it beside the record under the "date · 复诊" label.
        ReminderPreferences(run.app).save(Appointment(id = UUID.randomUUID().toString(), date = LocalDate.now().toString(), completed = true))
        startWithRecord().use {
            val visit = LocalDate.now().toString() + " · 复诊"
            for (text in listOf("第一次佩戴", visit)) scrollTo(hasText(text))
            scrollClick("时间轴")
            for (matcher in listOf(hasText("今天", substring = true), hasText(visit))) scrollTo(matcher)
            // The record has only a front bite photo, so filtering on the right side view leaves
            // the empty text.
            scrollTo(hasContentDescription("右侧面"))
            tap(hasContentDescription("右侧面"))
            scrollTo(hasText("暂无记录"))
            scrollTo(hasContentDescription("全部视图"))
            tap(hasContentDescription("全部视图"))
            // The thumbnail layout labels its groups with the ISO date, the same format
            // LocalDate.toString() gives.
            scrollClick("缩略图")
            scrollTo(hasText(LocalDate.now().toString()))
        }
    }

    @Test fun detailEditsPhotosInfoNoteAndTagsThenDeletesRecord() {
        startWithRecord().use { scenario ->
            scrollClick("第一次佩戴")
            // The path of the first front bite photo is kept, to prove later that retaking it
            // replaced the file.
            val old = records.single().photos.single().relativePath
            scrollClick("添加更多照片")
            // Adding the front smile view makes capture cover two views, the existing front bite
            // and the smile.
            click("正面微笑")
            click("开始拍摄 · 2")
            // Two album picks fill both views. After saving there are 2 photos and neither uses
            // the old path, so the front bite photo was replaced, not kept beside the new one.
            repeat(2) { click("相册"); scenario.pickAlbumPhoto(); click("使用照片") }
            click("保存")
            rule.waitUntil(10_000) { records.singleOrNull()?.photos?.size == 2 }
            assertTrue(records.single().photos.none { p -> p.relativePath == old } && !File(run.app.filesDir, "record-photos/$old").exists())
            scrollTo(hasContentDescription("正面微笑"))
            tap(hasContentDescription("正面微笑"))
            // The viewer opens on the smile photo, the second of the two, so its counter reads
            // 2/2.
            run.waitForText("2/2")
            // An unzoomed photo leaves a sideways swipe to the pager.
            rule.onNode(hasContentDescription("建议方向", substring = true)).performTouchInput { swipeRight() }
            run.waitForText("1/2")
            rule.onNode(hasContentDescription("建议方向", substring = true)).performTouchInput { swipeLeft() }
            run.waitForText("2/2")
            tap(hasContentDescription("删除照片"))
            click("删除")
            // Waits for both the stored photo count to drop to 1 and the smile thumbnail to leave
            // the screen.
            rule.waitUntil(10_000) { records.single().photos.size == 1 && rule.onAllNodes(hasContentDescription("正面微笑")).fetchSemanticsNodes().isEmpty() }
            scrollClick("时间")
            // The year text inside the time dialog opens the platform DatePickerDialog, which is
            // outside the Compose tree.
            tap(hasAnyAncestor(isDialog()) and hasText("年", substring = true))
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2024, 0, 2) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            rule.waitForIdle()
            // createdAt holds epoch millis. Only the local day in the system zone is compared, not
            // the exact instant.
            rule.waitUntil(10_000) { records.single().record.createdAt.let { t -> LocalDate.ofInstant(Instant.ofEpochMilli(t), ZoneId.systemDefault()) } == LocalDate.of(2024, 1, 2) }
            run.waitForText("2024年1月2日", substring = true)
            scrollClick("治疗阶段")
            // onNode needs exactly one editable node, so the stage dialog must have a single text
            // field.
            rule.onNode(hasSetTextAction()).performTextReplacement("精调阶段")
            click("保存")
            rule.waitUntil(10_000) { records.single().record.treatmentStage == "精调阶段" && run.shows("精调阶段") }
            scrollClick("第一次佩戴")
            // The note field is found by its current text, which is then replaced as a whole.
            rule.onNode(hasSetTextAction() and hasText("第一次佩戴")).performTextReplacement("换了新牙套")
            click("保存")
            rule.waitUntil(10_000) { records.single().record.note == "换了新牙套" }
            // Tapping the tag chip offers to delete it. The wait checks that the tag left the
            // stored observations.
            scrollClick("牙齿疼痛")
            click("删除")
            rule.waitUntil(10_000) { !records.single().record.observationsJson.contains("牙齿疼痛") }
            scrollClick("删除记录")
            click("永久删除")
            rule.waitUntil(10_000) { records.isEmpty() }
            // Deleting the record also has to leave no file at all under record-photos.
            assertEquals(emptyList<File>(), photos)
        }
    }

    @Test fun viewerSavesToAlbumAndShareSendsWatermarkedCopies() {
        startWithRecord().use {
            scrollClick("第一次佩戴")
            scrollTo(hasContentDescription("正面咬合"))
            tap(hasContentDescription("正面咬合"))
            // The record holds one photo, so the viewer counter reads 1/1.
            run.waitForText("1/1")
            // A pinch zooms the photo past the padding that frames it.
            val image = rule.onNode(hasContentDescription("建议方向", substring = true))
            // The width before the pinch is the baseline for the growth check.
            val width = image.fetchSemanticsNode().boundsInRoot.width
            // Two fingers start 20 px on either side of the centre and move to the left and right
            // edges. They spread apart, which zooms in.
            image.performTouchInput { pinch(center - Offset(20f, 0f), centerLeft, center + Offset(20f, 0f), centerRight) }
            rule.waitUntil(10_000) { image.fetchSemanticsNode().boundsInRoot.width > width }
            click("保存到相册")
            run.waitForText("已保存到相册")
            click("知道了")
            tap(hasContentDescription("关闭"))
            // Share is reached through the overflow menu after the viewer is closed.
            tap(hasContentDescription("更多操作"))
            click("分享记录")
            var chooser: Intent? = null
            // nextStartedActivity removes each intent it returns. The loop skips intents that are
            // not choosers and keeps a chooser already found, so a chooser drained on an earlier
            // try is not lost.
            rule.waitUntil(10_000) { chooser = shadowOf(run.app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER } ?: chooser; chooser != null }
            // The chooser wraps the real send intent in EXTRA_INTENT. The typed getParcelableExtra
            // overloads need API 33.
            val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
            val uri = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.single()
            // The photo goes out as a content Uri of this authority. Reading it through
            // contentResolver shows that the provider serves non-empty bytes.
            assertEquals("com.selbenor.android.share", uri.authority)
            assertTrue(run.app.contentResolver.openInputStream(uri)!!.use { it.readBytes().size } > 0)
        }
    }

    @Test fun clearAllRecordsFromSettings() {
        startWithRecord().use {
            // The recordEnabled flag puts a value in the reminders preferences, so the wipe has
            // something to clear there.
            run.app.getSharedPreferences("reminders", 0).edit().putBoolean("recordEnabled", true).commit()
            // A running removal timer has its reminders scheduled, as starting it does.
            AppSettings(run.app).preferences.edit().putString("type", "aligner").putLong("timerStart", System.currentTimeMillis()).commit()
            // Schedules alarms from the settings just written, so the shadow AlarmManager has
            // alarms for the wipe to cancel.
            LocalReminders.reschedule(run.app)
            val alarms = shadowOf(run.app.getSystemService(AlarmManager::class.java))
            // AppRoute gets the settings route directly, without tapping through the UI.
            AppRoute.accept(Intent().putExtra("route", "settings"))
            scrollClick("清除所有记录数据")
            // The records screen takes no command while it is still loading or saving: wait as a user would.
            lateinit var model: RecordsViewModel
            // ViewModelProvider on the activity returns the same RecordsViewModel instance the
            // screen uses, so its state is the state the clear button waits on.
            it.onActivity { activity -> model = ViewModelProvider(activity)[RecordsViewModel::class.java] }
            rule.waitUntil(10_000) { model.state.value.let { state -> !state.busy && !state.loading } }
            click("清除")
            // The wipe stops the removal timer, so none of its reminders stays scheduled.
            rule.waitUntil(10_000) {
                records.isEmpty() && run.app.getSharedPreferences("reminders", 0).all.isEmpty() &&
                    alarms.scheduledAlarms.none { alarm -> shadowOf(alarm.operation).requestCode in setOf(10, 11, 13, 20, 21) }
            }
            assertEquals(emptyList<File>(), photos)
        }
    }
}
