/*
 * Jobs 14 and 15 from the start: MainActivity opens the appointment manager by its route; an
 * expense and the next visit are stored and listed with the total, a bad amount is refused with its
 * message, a visit is edited with a custom expense item and deleted, and the statistics total by
 * category and range (demo data until Pro is granted).
 */
package com.selbenor.android.jobs

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selbenor.android.AppRun
import com.selbenor.android.MainActivity
import com.selbenor.android.data.Appointment
import com.selbenor.android.data.ExpenseCatalog
import com.selbenor.android.data.ReminderPreferences
import com.selbenor.android.data.VisitExpense
import com.selbenor.android.ui.visitMoney
import java.time.LocalDate
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "zh-rCN")
class VisitJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val run = AppRun(rule)
    private val store get() = ReminderPreferences(run.app)

    private fun click(text: String) = rule.onNodeWithText(text, useUnmergedTree = true).performClick()

    /** Leaves the record that saving started and opens the visit list, showing [total] yuan. */
    private fun ActivityScenario<MainActivity>.showVisits(total: String) {
        onActivity { it.onBackPressedDispatcher.onBackPressed() }
        run.waitForText("记录")
        click("记录")
        click("复诊")
        run.waitForText(visitMoney("CNY", total))
    }

    @Test fun visitsAndExpensesAreStoredAndListed() {
        val scenario = run.start(route = "appointments")
        run.waitForText("还没有复诊记录")
        click("支出")
        rule.onNodeWithContentDescription("总计").performTextInput("1.2.3")
        click("保存")
        rule.onNodeWithText("请添加费用项目").assertExists()
        click("OK")
        rule.onNodeWithContentDescription("总计").performTextClearance()
        rule.onNodeWithContentDescription("总计").performTextInput("12.5")
        click("保存")
        // Saving closes the manager and starts a photo record on the visit's date.
        run.waitForText("新建记录")
        assertEquals(1250L, store.appointments().single().expenseTotal)
        scenario.showVisits("12.5")
        click("下次预约")
        click("保存")
        rule.waitUntil { run.shows("下次预约", substring = false) && store.appointments().size == 2 }
        assertEquals("upcoming", store.appointments().single { !it.expenseOnly }.status)
    }

    @Config(qualifiers = "zh-rCN-h960dp")
    @Test fun visitIsEditedWithCustomItemAndDeleted() {
        store.save(Appointment(UUID.randomUUID().toString(), LocalDate.now().toString(), true, note = "拆托槽", createdAt = 1L))
        val scenario = run.start(route = "appointments")
        run.grantPro()
        run.waitForText("拆托槽")
        click("拆托槽")
        click("添加费用项目")
        // The picker's add form: its name field and its add-and-use action.
        rule.onNodeWithContentDescription("\u4ed8\u8d39\u9879\u76ee", substring = true).performTextInput("牙线")
        click("\u6dfb\u52a0\u5e76\u4f7f\u7528")
        rule.onNodeWithText("金额 N").performTextInput("8.5")
        click("保存")
        run.waitForText("新建记录")
        val item = store.appointments().single().expenses.single()
        assertEquals("custom:牙线" to 850L, item.categoryID to item.amountMinor)
        assertTrue(ExpenseCatalog(run.app).available(emptyList()).any { it.title == "牙线" })
        scenario.showVisits("8.5")
        click("牙线")
        click("删除记录")
        click("删除")
        run.waitForText("还没有复诊记录")
        assertTrue(store.appointments().isEmpty())
    }

    @Test fun statisticsTotalByCategoryAndRange() {
        val today = LocalDate.now()
        fun visit(date: LocalDate, vararg items: Pair<String, Long>) = store.save(
            Appointment(UUID.randomUUID().toString(), date.toString(), true, createdAt = 1L, status = "past")
                .withExpenses(items.map { VisitExpense(categoryID = it.first, amountMinor = it.second) }),
        )
        visit(today, "treatment" to 10_000L, "scan" to 2_000L)
        visit(today.minusDays(400), "treatment" to 5_000L)
        run.start(route = "appointments")
        run.waitForText("统计")
        click("统计")
        run.waitForText("分类统计示例")
        rule.onNodeWithText(visitMoney("CNY", "2700")).assertExists()
        run.grantPro()
        run.waitForText("累计实际支出")
        rule.onNodeWithText(visitMoney("CNY", "170")).assertExists()
        // The chart names each category with its total.
        rule.onNodeWithContentDescription(visitMoney("CNY", "150"), substring = true).assertExists()
        rule.onAllNodesWithText("全部时间")[0].performClick()
        click("本年")
        run.waitForText(visitMoney("CNY", "120"))
        rule.onNodeWithContentDescription(visitMoney("CNY", "100"), substring = true).assertExists()
    }
}
