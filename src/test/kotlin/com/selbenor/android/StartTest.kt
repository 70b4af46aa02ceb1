/*
 * The start as a user meets it: MainActivity shows the privacy consent first; agreeing stores it and
 * shows the welcome of a first launch, declining closes the app, and a route extra opens its screen
 * once the main shell is up.
 */
package com.selbenor.android

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "zh-rCN")
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun launch(route: String? = null): ActivityScenario<MainActivity> =
        ActivityScenario.launch(
            Intent(context, MainActivity::class.java).apply { route?.let { putExtra("route", it) } },
        )

    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun acceptStoresConsentAndShowsWelcome() {
        launch().use {
            rule.onNodeWithText("隐私政策与个人信息保护").assertExists()
            rule.onNodeWithText("同意").performClick()
            assertTrue(context.getSharedPreferences("privacy-consent", Context.MODE_PRIVATE).getBoolean("accepted-v1", false))
            rule.onNodeWithText("开始使用").assertExists()
            rule.onNodeWithText("隐私政策与个人信息保护").assertDoesNotExist()
        }
    }

    @Test fun declineFinishes() {
        launch().use { scenario ->
            rule.onNodeWithText("不同意").performClick()
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
        assertTrue(!context.getSharedPreferences("privacy-consent", Context.MODE_PRIVATE).contains("accepted-v1"))
    }

    @Test fun settingsRouteOpensSettings() {
        launch(route = "settings").use {
            rule.onNodeWithText("同意").performClick()
            rule.onNodeWithText("开始使用").performClick()
            waitForText("完成")
            rule.onNodeWithText("搜索设置").assertExists()
        }
    }

    @Test fun tabsSwitchAndBackReturnsHome() {
        launch().use { scenario ->
            rule.onNodeWithText("同意").performClick()
            rule.onNodeWithText("开始使用").performClick()
            waitForText("记录")
            val tab = { name: String -> rule.onNode(hasText(name) and isSelectable()) }
            tab("首页").assertIsSelected()
            for (name in listOf("记录", "对比", "角度")) {
                tab(name).performClick()
                tab(name).assertIsSelected()
            }
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            tab("首页").assertIsSelected()
        }
    }
}
