/*
 * The Pro, account, order and campaign jobs as a user runs them from MainActivity against the
 * billing stand-in: buying leaves an unpaid order that WeChat refuses under a test signature, the
 * paged order history and a campaign code redeemed once.
 */
package com.selbenor.android.jobs

import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selbenor.android.AppRun
import com.selbenor.android.billing.OrderStatus
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "zh-rCN")
class ProJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val run = AppRun(rule)

    private fun click(text: String) = rule.onAllNodesWithText(text).onFirst().apply { runCatching { performScrollTo() } }.performClick()

    private fun scrollTo(text: String) =
        rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text))

    private fun settle() = rule.waitUntil(15_000) { !run.app.billing.state.value.busy }

    private fun count(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    @Test fun proPurchaseLeavesAnUnpaidOrderThatWeChatRefuses() {
        run.signIn("buyer@mail.example")
        run.start(route = "pro")
        run.waitForText("¥68.00")
        settle()
        click("开通 Pro")
        rule.onNodeWithText("确认购买").assertExists()
        click("确认支付")
        run.waitForText("当前为测试签名，请使用正式签名包验证支付")
        assertEquals(OrderStatus.PENDING, run.app.billing.state.value.order?.status)
        rule.onNodeWithText("订单处理中").assertExists()
        assertFalse(run.app.billing.proEnabled)
    }

    @Test fun orderHistoryPagesFromSettings() {
        run.standIn.pageSize = 2
        val billing = run.signIn("orders@mail.example")
        with(run) {
            billing.refresh()
            billing.await { it.catalog != null }
            repeat(3) {
                billing.buy(billing.state.value.catalog!!.products.first())
                billing.await { it.order != null }
                billing.cancelOrder()
                billing.await { it.order == null }
            }
        }
        run.start(route = "settings")
        run.waitForText("完成")
        scrollTo("我的订单")
        click("我的订单")
        rule.waitUntil(15_000) { count("订单号：") == 2 }
        scrollTo("加载更多")
        click("加载更多")
        rule.waitUntil(15_000) { count("订单号：") == 3 }
        rule.onNodeWithText("加载更多").assertDoesNotExist()
    }

    @Test fun campaignCodeRedeemsOnceAndAUsedCodeIsRefused() {
        val now = Instant.now()
        for (code in listOf("XMAS-USED", "XMAS-FRESH")) run.standIn.addCampaignCode(code, "MONTH", now.minusSeconds(60), now.plus(Duration.ofDays(1)))
        with(run) {
            val other = signIn("other@mail.example")
            var done = false
            other.redeemCampaignCode("XMAS-USED", { done = true }, { error(it) }) { }
            other.await { done }
            other.logout()
            other.await { it.email == null }
        }
        val billing = run.signIn("gift@mail.example")
        run.start(route = "settings")
        run.waitForText("完成")
        scrollTo("十二月，用牙记留下每一点变化")
        click("十二月，用牙记留下每一点变化")
        click("打开官方小红书")
        assertEquals("https://social.example/official-profile", shadowOf(run.app).nextStartedActivity.dataString)
        click("发送反馈邮件")
        shadowOf(run.app).nextStartedActivity.let { assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("mailto:feedback@support.example", it.dataString) }
        click("兑换少侠会卡")
        run.waitForText("复制账号 ID")
        click("复制账号 ID")
        val clip = run.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals(billing.state.value.accountId, clip)
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("XMAS-USED")
        click("兑换")
        run.waitForText("活动码已被使用")
        assertFalse(billing.proEnabled)
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("XMAS-FRESH")
        click("兑换")
        run.waitForText("兑换成功")
        assertTrue(billing.proEnabled)
    }
}
