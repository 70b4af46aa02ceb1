/*
 * Jobs 1-4 and 19 from the start: privacy consent, the welcome of a first launch, the interface
 * language, the main shell's tabs with back, and the route extras that open their screens.
 */
package com.selbenor.android.jobs

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.selbenor.android.AppRun
import com.selbenor.android.MainActivity
import com.selbenor.android.data.WelcomePreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "zh-rCN")
class StartJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val run = AppRun(rule)

    /**
     * Starts MainActivity without run.start(), so the tests using it go through consent and
     * welcome themselves. The route extra is added only when one is given.
     */
    private fun launch(route: String? = null) = ActivityScenario.launch<MainActivity>(
        Intent(run.app, MainActivity::class.java).apply { route?.let { putExtra("route", it) } },
    )

    /**
     * Tab items are selectable, which tells a tab's label apart from the same text elsewhere on
     * screen.
     */
    private fun tab(name: String) = rule.onNode(hasText(name) and isSelectable())

    /** Hands the running activity a new intent with this route, as a notification or widget does. */
    private fun ActivityScenario<MainActivity>.route(route: String) = onActivity {
        // callActivityOnNewIntent delivers the intent to the running activity's onNewIntent, so
        // routing is tried without a relaunch.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent().putExtra("route", route))
    }

    @Test fun job1DeclineFinishesAcceptStoresConsent() {
        val consent = run.app.getSharedPreferences("privacy-consent", Context.MODE_PRIVATE)
        launch().use { scenario ->
            rule.onNodeWithText("隐私政策与个人信息保护").assertExists()
            rule.onNodeWithText("不同意").performClick()
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
        // Checked after the scenario closed: declining leaves no consent key stored.
        assertFalse(consent.contains("accepted-v1"))
        launch().use {
            rule.onNodeWithText("同意").performClick()
            assertTrue(consent.getBoolean("accepted-v1", false))
            rule.onNodeWithText("隐私政策与个人信息保护").assertDoesNotExist()
            rule.onNodeWithText("开始使用").assertExists()
        }
    }

    @Test fun job2WelcomeOnFirstLaunchOnly() {
        launch().use {
            rule.onNodeWithText("同意").performClick()
            rule.onNodeWithText("开始使用").performClick()
            assertTrue(WelcomePreferences(run.app).completed)
            run.waitForText("今日未记录")
        }
        // On a second launch consent and welcome are already stored, so the home screen comes up
        // directly.
        launch().use {
            run.waitForText("今日未记录")
            assertFalse(run.shows("开始使用"))
        }
    }

    @Config(qualifiers = "zh-rCN-w400dp-h3000dp")
    @Test fun job3LanguageFromWelcomeAndSettingsSystemFollowsDevice() {
        val scenario = launch()
        rule.onNodeWithText("同意").performClick()
        rule.onNodeWithContentDescription("语言").performClick()
        rule.onNodeWithText("English").performClick()
        rule.onNodeWithText("Get started").performClick()
        run.waitForText("Not recorded today")
        assertEquals(emptySet<String>(), run.chineseShown())
        tab("Records").performClick()
        run.waitForText("Timeline")
        assertEquals(emptySet<String>(), run.chineseShown())
        scenario.route("record")
        run.waitForText("Choose the views to capture")
        assertEquals(emptySet<String>(), run.chineseShown())
        // Back closes the capture screen before the next route is handed over.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        scenario.route("settings")
        run.waitForText("App language")
        assertEquals(emptySet<String>(), run.chineseShown())
        rule.onNodeWithText("English").performClick()
        // The menu's item; the appearance row also shows "Follow system".
        rule.onAllNodesWithText("Follow system").onLast().performClick()
        // Following the system again switches to the device's zh-rCN strings without a restart.
        run.waitForText("界面语言")
        tab("首页").assertExists()
    }

    @Test fun job4TabsShowTheirScreensAndBackCloses() {
        val scenario = run.start()
        run.waitForText("今日未记录")
        // Each tab is paired with a text that only its screen shows.
        for ((name, text) in listOf("记录" to "时间轴", "对比" to "至少需要两张同部位照片", "角度" to "拖动三个点，中间的点是角的顶点。")) {
            tab(name).performClick()
            tab(name).assertIsSelected()
            rule.onNodeWithText(text).assertExists()
        }
        // Back from a tab other than home returns to home instead of closing the app.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        tab("首页").assertIsSelected()
        rule.onNodeWithContentDescription("New measurement").performClick()
        run.waitForText("选择要拍摄的角度")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        run.waitForText("今日未记录")
        assertFalse(run.shows("选择要拍摄的角度"))
    }

    @Test fun job19RouteExtrasOpenTheirScreens() {
        val scenario = run.start()
        run.waitForText("今日未记录")
        // Starting on the records tab means the timer route has to switch back to home for its
        // match to appear.
        tab("记录").performClick()
        val opens = listOf(
            "timer" to (hasText("首页") and isSelected()),
            "pro" to hasText("恢复购买"),
            "settings" to hasText("搜索设置"),
            "appointments" to hasText("复诊记录"),
            "record" to hasText("选择要拍摄的角度"),
        )
        for ((route, screen: SemanticsMatcher) in opens) {
            scenario.route(route)
            // Routes are handed over one after another without going back, so each must open its
            // screen over whatever the previous one showed.
            rule.waitUntil(10_000) { rule.onAllNodes(screen).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
