/*
 * Jobs 11-13 from MainActivity: comparing two photos of one view (with the demo sample behind Pro),
 * the timelapse video (plans sheet without Pro, the encoder's own failure message under
 * Robolectric with Pro) and the angle measurement with its doctor's report. Records to compare are
 * saved through the application's own repository before the app starts.
 */
package com.selbenor.android.jobs

import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selbenor.android.AppRun
import com.selbenor.android.domain.AngleMath
import com.selbenor.android.domain.CaptureTarget
import com.selbenor.android.ui.AngleViewModel
import com.selbenor.android.ui.LF
import com.selbenor.android.ui.localizedDate
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A tall screen in the zh-CN locale keeps both comparison panels and the Chinese labels the test
 * looks for on screen.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "zh-rCN-h960dp")
class CompareJobsTest {
    /**
     * The empty rule launches no activity; AppRun wraps it and starts MainActivity itself when
     * start() is called.
     */
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val run = AppRun(rule)

    /** One saved front-bite record per given number of days ago. */
    private fun seed(vararg daysAgo: Long) = runBlocking {
        val repository = run.app.repository
        // One small 60×80 JPEG in the cache is reused as the imported front-bite photo for every
        // seeded record.
        val picked = File(run.app.cacheDir, "seed.jpg")
        ImageIO.write(BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "jpg", picked)
        // Each entry opens a draft on its own past date, imports the photo into it and saves it;
        // runBlocking makes all of this finish before the test starts the app.
        daysAgo.forEach { ago ->
            val draft = repository.startDraftOnDate(LocalDate.now().minusDays(ago))
            repository.importPhoto(draft.record.id, CaptureTarget.FRONT_BITE, Uri.fromFile(picked))
            repository.save(draft.record.id, "")
        }
    }

    /**
     * The date is formatted the way the UI formats it, so labels such as "较早 <date>" match
     * exactly.
     */
    private fun day(ago: Long) = localizedDate(LocalDate.now().minusDays(ago))
    private fun tab(name: String) {
        // This waits up to 10 s for a selectable node, which is the tab, because the tab row may
        // not be composed yet when the app starts.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(name) and isSelectable()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText(name) and isSelectable()).performClick()
    }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * This only waits for a node with the description to exist, and it asserts nothing else.
     */
    private fun photo(description: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun job11ComparesTwoPhotosOfOneViewByChosenDatesAndModes() {
        // The records are three, two and zero days old.
        seed(3, 2, 0)
        run.start().use {
            tab("对比")
            // Earliest against latest of the view, until another earlier day is chosen.
            photo("较早 ${day(3)}")
            photo("较新 ${day(0)}")
            // The first "较早" node opens the chooser for the earlier photo.
            rule.onAllNodesWithText("较早")[0].performClick()
            run.waitForText("选择较早照片")
            // The condition is true only when two days ago falls in a later month than three days
            // ago, for example when three days ago is a month's last day; the calendar is then
            // moved one month on before its day is clicked.
            if (YearMonth.from(LocalDate.now().minusDays(2)) != YearMonth.from(LocalDate.now().minusDays(3))) {
                rule.onNodeWithContentDescription("下个月").performClick()
            }
            // The day is picked by its day-of-month number as shown in the calendar.
            click(LocalDate.now().minusDays(2).dayOfMonth.toString())
            click("使用这张照片")
            photo("较早 ${day(2)}")
            // Side by side puts both panels on one row.
            click("左右")
            // Equal top edges of the two panels show that they sit on one row.
            val top = { description: String -> rule.onNode(hasContentDescription(description)).fetchSemanticsNode().boundsInRoot.top }
            assertEquals(top("较早 ${day(2)}"), top("较新 ${day(0)}"))
            // Guides need Pro: choosing one opens the plans.
            click("辅助标记")
            click("十字辅助线")
            // The plans sheet is recognised by "YaJi Pro" appearing.
            run.waitForText("YaJi Pro")
        }
    }

    @Test fun job11WipeNeedsProAndShowsTheSampleUntilThen() {
        seed(3, 0)
        run.start().use {
            tab("对比")
            click("滑动")
            // Without Pro, wipe mode shows the official sample and not the user's photos.
            run.waitForText("官方示例", substring = true)
            click("开通 Pro")
            run.waitForText("YaJi Pro")
        }
    }

    @Test fun job11WipeAndGuidesWithPro() {
        seed(3, 0)
        // Pro is granted before start, so the first screen already has it.
        run.grantPro()
        run.start().use {
            tab("对比")
            click("滑动")
            // In wipe mode the labels carry " · " between the side and the date.
            run.waitForText("较早 · ${day(3)}")
            run.waitForText("较新 · ${day(0)}")
            photo("拖动对比分割线")
            click("辅助标记")
            click("十字辅助线")
            photo("拖动垂直辅助线")
            photo("拖动水平辅助线")
        }
    }

    @Test fun job12TimelapseFromHomeOpensPlansWithoutPro() {
        // Five distinct days meet TimelapseOptions.MINIMUM_DAYS, as ComparisonRulesTest shows, so
        // the video option is offered.
        seed(5, 4, 3, 2, 1)
        run.start().use {
            run.waitForText("延时视频")
            click("延时视频")
            click("生成视频")
            run.waitForText("YaJi Pro")
        }
    }

    @Test fun job12TimelapseWithProReachesTheEncoder() {
        seed(5, 4, 3, 2, 1)
        run.grantPro()
        run.start().use {
            tab("对比")
            // These two controls are found by their English text even though the locale is
            // Chinese.
            rule.onNodeWithContentDescription("Share comparison").performClick()
            click("Generate video")
            click("生成视频")
            // The wait is up to 30 s because the failure message appears only after the encoder
            // has run and failed.
            run.waitForText("视频没有生成。", substring = true, millis = 30_000)
        }
    }

    @Test fun job13AngleMovesAPointAndExportsTheReportWithPro() {
        run.grantPro()
        run.start().use { scenario ->
            tab("角度")
            lateinit var angle: AngleViewModel
            // The ViewModel is taken from the activity's own provider, so the test reads the same
            // points and image that the screen uses.
            scenario.onActivity { angle = ViewModelProvider(it)[AngleViewModel::class.java] }
            // Points are measured against the loaded image, so the test waits for it before
            // dragging.
            rule.waitUntil(10_000) { angle.image != null }
            val before = angle.points
            // The vertex sits at (0.70, 0.50); drag it left.
            rule.onNodeWithContentDescription("测量照片").performTouchInput {
                // A 300 ms drag moves the vertex from 70% to 45% of the width, at half the height.
                swipe(percentOffset(.70f, .50f), percentOffset(.45f, .50f), 300)
            }
            rule.waitForIdle()
            // Index 1 is the vertex that was dragged.
            assertNotEquals(before[1], angle.points[1])
            val image = angle.image!!
            // The expected label is computed with the same formatter from the current points and
            // image size, so it matches whatever angle the drag produced.
            run.waitForText(LF("角度 %.1f°", AngleMath.degrees(angle.points, image.width, image.height)!!))
            rule.onNodeWithContentDescription("导出医生报告").performClick()
            click("导出医生报告 / 不带病人信息")
            run.waitForText("报告已保存到相册 YaJi。")
            // Robolectric records content-resolver inserts; exactly one insert, the saved report,
            // is expected, and it goes into Pictures/YaJi.
            val insert = shadowOf(run.app.contentResolver).insertStatements.single()
            assertEquals("Pictures/YaJi", insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        }
    }

    @Test fun job13AngleShowsTheSampleAndExportNeedsPro() {
        run.start().use {
            tab("角度")
            photo("测量照片")
            // Even without Pro, the sample photo is measured and its angle is shown.
            run.waitForText("角度 ", substring = true)
            rule.onNodeWithContentDescription("导出医生报告").performClick()
            click("导出医生报告 / 不带病人信息")
            run.waitForText("YaJi Pro")
        }
    }
}
