/*
 * The settings jobs as a user goes through them from the main screen's gear: the search narrows
 * the list and rows change and keep their values (job 20); the backup page is behind Pro, and with
 * Pro a backup written through the document picker restores records, photos, visits and settings
 * after everything was cleared, while a broken file is refused with its message (job 21); the
 * update check reads the manifest that the stand-in serves, and "rate" opens feedback where this
 * build has no store (job 27).
 */
package com.selbenor.android.jobs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selbenor.android.AppRun
import com.selbenor.android.MainActivity
import com.selbenor.android.data.AppSettings
import com.selbenor.android.data.Appointment
import com.selbenor.android.data.PhotoEntity
import com.selbenor.android.data.RecordEntity
import com.selbenor.android.data.ReminderPreferences
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The 3000dp-tall screen gives long lists room, and click below does no scrolling before it taps.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "zh-rCN-w400dp-h3000dp")
class SettingsJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val run = AppRun(rule)

    /**
     * Text fields are left out because search puts the same text into the search field. After
     * search("更新"), for example, both the field and the button hold 更新, and onNode needs exactly
     * one match.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and !hasSetTextAction()).performClick()

    /** The gear is the main screen's top left button. */
    private fun openSettings() {
        // Only clickable nodes outside dialogs are candidates, so an open dialog's buttons cannot
        // be taken for the gear.
        val buttons = rule.onAllNodes(hasClickAction() and !hasAnyAncestor(isDialog()))
        val nodes = buttons.fetchSemanticsNodes()
        // The score sorts by top first, then left. A node at top 40, left 16 scores 400 016 and
        // beats one at top 40, left 300 (400 300); any node higher up wins while left stays under
        // 10 000.
        buttons[nodes.indices.minBy { nodes[it].boundsInRoot.run { top * 10_000 + left } }].performClick()
        run.waitForText("搜索设置")
    }

    /**
     * onNode needs exactly one editable node on screen, which here is the search field.
     */
    private fun search(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)

    /** Answers the document picker that the app started with [action] by choosing [file]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, action: String, file: File) {
        var started: Intent? = null
        rule.waitUntil(10_000) {
            // peek leaves the request in the queue. The app may launch the picker after the tap
            // returns, so this is polled.
            scenario.onActivity { started = shadowOf(it).peekNextStartedActivityForResult()?.intent }
            started != null
        }
        // Export must use CREATE_DOCUMENT and import OPEN_DOCUMENT.
        assertEquals(action, started!!.action)
        scenario.onActivity {
            // This time the request is taken out of the queue and answered with the file's Uri.
            shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    @Test fun searchFiltersTheList() {
        run.start().use {
            openSettings()
            // The search keeps the version row and the update check, and hides the language row.
            search("版本")
            run.waitForText("0.20.36 (86)")
            assertTrue(run.shows("检查更新"))
            assertTrue(!run.shows("界面语言"))
            search("没有这一项")
            run.waitForText("没有找到相关设置")
        }
    }

    @Test fun rowsChangeAndKeepTheirValues() {
        run.start().use {
            openSettings()
            click("固定牙套")
            click("隐形牙套")
            // Switching the type to clear aligners makes 修改计划 show; it is tapped after settings
            // are reopened.
            run.waitForText("修改计划")
            // 跟随系统 can show in more than one row, so the appearance row is chosen through its
            // sibling label.
            rule.onNode(hasText("跟随系统") and hasAnySibling(hasText("外观"))).performClick()
            click("暗色")
            rule.onNode(isToggleable() and hasAnySibling(hasText("保存后自动存入相册"))).performClick()
            // The values are read straight from storage before 完成 is tapped, so each row writes
            // its change at once.
            val settings = AppSettings(run.app)
            assertTrue(settings.aligner && settings.autoExport)
            assertEquals("dark", settings.appearance)
            click("完成")
            // Reopening settings checks that the rows show the stored values, not leftover screen
            // state.
            openSettings()
            rule.onNode(hasText("暗色") and hasAnySibling(hasText("外观"))).assertExists()
            rule.onNode(hasText("隐形牙套") and hasAnySibling(hasText("牙套类型"))).assertExists()
            click("修改计划")
            run.waitForText("正畸计划")
        }
    }

    @Test fun backupNeedsPro() {
        run.start().use {
            openSettings()
            search("备份")
            click("备份与恢复")
            click("导出本机备份")
            run.waitForText("Free 与 Pro")
        }
    }

    @Test fun backupRestoresWhatWasClearedAndRefusesABrokenFile() {
        val app = run.app
        // 64×48 PNG bytes are kept so the restored photo can be compared byte for byte.
        val photo = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val (recordId, photoId) = UUID.randomUUID().toString() to UUID.randomUUID().toString()
        // Written where the repository resolves photo names, matching the relativePath in the
        // PhotoEntity below.
        app.repository.files.file("$photoId.png").writeBytes(photo)
        runBlocking {
            app.database.records().insert(RecordEntity(id = recordId, createdAt = 1_700_000_000_000L, note = "第一次", isDraft = false))
            app.database.records().insertPhoto(PhotoEntity(photoId, recordId, "front", "$photoId.png", "$photoId-thumb.jpg", 1_700_000_000_000L, "CAMERA"))
        }
        val visit = Appointment(id = UUID.randomUUID().toString(), date = "2024-03-02", completed = true, note = "复诊", createdAt = 1L, updatedAt = 2L)
        ReminderPreferences(app).save(visit)
        // visitHour is set to 9 so that restoring the backup's settings can be checked afterwards.
        ReminderPreferences(app).preferences.edit().putInt("visitHour", 9).commit()
        val zip = File(app.cacheDir, "picked.zip")
        run.start().use { scenario ->
            run.grantPro()
            openSettings()
            search("备份")
            click("备份与恢复")
            click("导出本机备份")
            pick(scenario, Intent.ACTION_CREATE_DOCUMENT, zip)
            run.waitForText("备份已导出")
            click("好")
            assertTrue(ZipFile(zip).use { it.getEntry("manifest.json") != null })

            // Everything is cleared from the storage group, then the backup is imported.
            rule.onNode(hasContentDescription("返回")).performClick()
            click("清除所有记录数据")
            click("清除")
            val reminders = ReminderPreferences(app).preferences
            // Polls at most 500 times at 20 ms, about 10 s, and stops sleeping as soon as the wipe
            // has emptied the reminders preferences.
            repeat(500) { if (reminders.all.isNotEmpty()) { Thread.sleep(20); rule.waitForIdle() } }
            assertTrue(reminders.all.isEmpty() && runBlocking { app.repository.all() }.isEmpty())
            click("备份与恢复")
            click("从备份导入")
            pick(scenario, Intent.ACTION_OPEN_DOCUMENT, zip)
            run.waitForText("记录 1 · 照片 1 · 复诊与费用 1")
            // Turning this on also restores the backup's treatment and reminder settings, which
            // brings back visitHour 9.
            rule.onNode(isToggleable() and hasAnySibling(hasText("使用备份中的治疗和提醒设置"))).performClick()
            click("导入")
            run.waitForText("导入完成 · 记录 1 · 复诊与费用 1")
            click("好")
            val record = runBlocking { app.repository.all() }.single()
            assertEquals("第一次", record.record.note)
            assertArrayEquals(photo, app.repository.files.file(record.photos.single().relativePath).readBytes())
            // Equality with the saved Appointment means createdAt and updatedAt came back
            // unchanged.
            assertEquals(listOf(visit), ReminderPreferences(app).appointments())
            assertEquals(9, ReminderPreferences(app).preferences.getInt("visitHour", 0))

            // Keeps only the first half of the bytes (a 1000-byte zip becomes its first 500). The
            // zip's central directory sits at the end, so import has to fail its check.
            zip.writeBytes(zip.readBytes().copyOf(zip.length().toInt() / 2))
            click("从备份导入")
            pick(scenario, Intent.ACTION_OPEN_DOCUMENT, zip)
            run.waitForText("备份校验失败")
        }
    }

    /**
     * Builds the JSON manifest that run.standIn serves; only versionCode differs between calls.
     */
    private fun manifest(code: Int) = JSONObject().put("schemaVersion", 1).put("packageName", "com.selbenor.android")
        .put("versionCode", code).put("versionName", "0.21.0").put("minSdk", 26)
        .put("apkUrl", "https://apphost.example/downloads/yaji-0.21.0.apk").put("releaseNotes", "导入更快").toString()

    @Test fun updateCheckReadsTheManifestAndRatingFallsBackToFeedback() {
        run.start().use { scenario ->
            openSettings()
            search("更新")
            // Code 86 equals the code shown in the version row, so the check reports the app is
            // current.
            run.standIn.releaseManifest = manifest(86)
            click("检查更新")
            run.waitForText("当前已是最新版本")
            click("好")
            // dropLast(1) removes the closing brace, so the manifest no longer parses and the
            // error with manual download shows.
            run.standIn.releaseManifest = manifest(87).dropLast(1)
            click("检查更新")
            run.waitForText("暂时无法检查更新，请检查网络后重试。")
            assertTrue(run.shows("手动下载"))
            // Code 87 is above 86, so retrying reports the new version and its release notes.
            run.standIn.releaseManifest = manifest(87)
            click("重试")
            run.waitForText("发现新版本 0.21.0")
            assertTrue(run.shows("导入更快"))
            click("更新")
            scenario.onActivity {
                // 更新 starts an activity whose data is the manifest's apkUrl.
                assertEquals("https://apphost.example/downloads/yaji-0.21.0.apk", shadowOf(it).nextStartedActivity.dataString)
            }
            search("评分")
            click("评价牙记")
            run.waitForText("反馈内容")
        }
    }
}
