/*
 * The visits screens as the shell opens them: the appointment manager adds an expense through its
 * editor, refusing a bad amount with its message, and the statistics show the demo totals without Pro.
 */
package com.selbenor.android.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selbenor.android.data.ReminderPreferences
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class VisitScreensTest {
    @get:Rule val rule = createComposeRule()

    @Test fun managerStoresAnExpenseAndRefusesABadAmount() {
        var closed = false
        rule.setContent { AppointmentManager(onClose = { closed = true }) }
        rule.onNodeWithText("还没有复诊记录").assertExists()
        rule.onNodeWithText("支出", useUnmergedTree = true).performClick()
        rule.onNodeWithContentDescription("总计").performTextInput("1.2.3")
        rule.onNodeWithText("保存", useUnmergedTree = true).performClick()
        rule.onNodeWithText("请添加费用项目").assertExists()
        rule.onNodeWithText("OK", useUnmergedTree = true).performClick()
        rule.onNodeWithContentDescription("总计").performTextClearance()
        rule.onNodeWithContentDescription("总计").performTextInput("12.5")
        rule.onNodeWithText("保存", useUnmergedTree = true).performClick()
        rule.waitForIdle()
        val stored = ReminderPreferences(ApplicationProvider.getApplicationContext()).appointments().single()
        assertEquals(1250L, stored.expenseTotal)
        assertEquals(true, stored.expenseOnly && closed)
    }

    @Test fun statisticsShowDemoTotalsWithoutPro() {
        rule.setContent { ExpenseStatisticsScreen(onClose = {}, onOpen = {}) }
        rule.onNodeWithText("分类统计示例").assertExists()
        rule.onNodeWithText(visitMoney("CNY", "2700")).assertExists()
    }
}
