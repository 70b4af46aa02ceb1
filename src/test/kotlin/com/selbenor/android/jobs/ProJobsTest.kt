/*
 * The Pro, account, order and campaign jobs as a user runs them from MainActivity against the
 * billing stand-in: buying leaves an unpaid order that WeChat refuses under a test signature, the
 * paged order history, a campaign code redeemed once, and sign-in: an email code behind the
 * captcha, then a changed email and a deleted account; Google refused by the device's Credential
 * Manager stand-in, Apple through its page, and logout.
 */
package com.selbenor.android.jobs

import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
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
import com.selbenor.android.billing.BillingStore
import com.selbenor.android.billing.OrderStatus
import java.net.HttpURLConnection
import java.net.URL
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
import org.robolectric.util.ReflectionHelpers

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "zh-rCN")
class ProJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val run = AppRun(rule)

    private fun click(text: String) = rule.onAllNodesWithText(text).onFirst().apply { runCatching { performScrollTo() } }.performClick()

    private fun scrollTo(text: String) =
        rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text))

    /** Waits until no billing job runs, so the buttons that wait for one are enabled again. */
    private fun settle() = step { !run.app.billing.state.value.busy }

    /** Opens the Pro screen by its route once the catalog's prices show and billing is idle. */
    private fun openPro() {
        run.start(route = "pro")
        run.waitForText("¥68.00")
        settle()
    }

    private fun count(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    @Test fun proPurchaseLeavesAnUnpaidOrderThatWeChatRefuses() {
        run.signIn("buyer@mail.example")
        openPro()
        click("开通 Pro")
        rule.onNodeWithText("确认购买").assertExists()
        click("确认支付")
        run.waitForText("当前为测试签名，请使用正式签名包验证支付")
        assertEquals(OrderStatus.PENDING, run.app.billing.state.value.order?.status)
        rule.onNodeWithText("订单处理中").assertExists()
        assertFalse(run.app.billing.proEnabled)
    }

    // Tall enough for the Pro expiry switch and both cards of the first page.
    @Config(qualifiers = "zh-rCN-h960dp")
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
        step { count("订单号：") == 2 }
        scrollTo("加载更多")
        click("加载更多")
        step { count("订单号：") == 3 }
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

    /** Plays the captcha page: the WebView's poll gets a solved token back, as the page's script gives it. */
    private fun solveCaptcha() {
        rule.waitForIdle()
        rule.mainClock.advanceTimeBy(300)
        val poll = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
            .firstNotNullOf { root -> webViewIn(root) }.let { shadowOf(it).lastEvaluatedJavascriptCallback }
        rule.runOnUiThread { poll.onReceiveValue("\"captcha-solved\"") }
    }

    /** Steps frames and the main looper by hand until done. */
    private fun step(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "not done: ${run.app.billing.state.value}" }
            rule.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    private fun webViewIn(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webViewIn(group.getChildAt(it)) } }

    @Test fun emailCodeSignInThenChangeEmailAndDeleteAccount() {
        val billing = run.app.billing
        openPro()
        click("我已经购买过")
        click("登录")
        rule.onNode(hasSetTextAction()).performTextInput("me@mail.example")
        click("发送验证码")
        solveCaptcha()
        step { billing.state.value.message == "验证码已发送，请查收邮箱" }
        // The code entry animates without end: its frames are stepped by hand from here.
        rule.mainClock.autoAdvance = false
        step { run.shows("修改邮箱") }
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput(run.standIn.mailbox.remove("me@mail.example")!!)
        step { billing.state.value.email == "me@mail.example" && !run.shows("修改邮箱") }
        rule.mainClock.autoAdvance = true
        assertEquals("me@mail.example", BillingStore(run.app).session()?.email)
        // Changing the email checks the current address first, then the new one.
        click("我已经购买过")
        click("修改邮箱")
        for (address in listOf("me@mail.example", "new@mail.example")) {
            if (address != "me@mail.example") rule.onNode(hasSetTextAction()).performTextInput(address)
            settle()
            click("发送验证码")
            solveCaptcha()
            step { address in run.standIn.mailbox && run.shows("验证码") }
            rule.onNode(hasSetTextAction()).performTextInput(run.standIn.mailbox.remove(address)!!)
            step { run.shows("完成") }
            // Once the current address is verified, 继续 leads on to the new one as 完成 does.
            click(if (address == "me@mail.example") "继续" else "完成")
        }
        assertEquals("new@mail.example", billing.state.value.email)
        click("我已经购买过")
        click("注销账户")
        settle()
        click("发送验证码")
        solveCaptcha()
        step { "new@mail.example" in run.standIn.mailbox && run.shows("验证码") }
        rule.onNode(hasSetTextAction()).performTextInput(run.standIn.mailbox.getValue("new@mail.example"))
        click("验证")
        rule.onAllNodesWithText("注销账号").onLast().performClick()
        step { billing.state.value.email == null && run.shows("牙记账号已注销") }
        assertEquals(null, BillingStore(run.app).session())
    }

    @Test fun googleIsRefusedByTheDeviceAndAppleSignsInUntilLogout() {
        val billing = run.app.billing
        openPro()
        click("我已经购买过")
        click("使用 Google 登录")
        run.waitForText("暂时无法调起 Google 登录，请检查 Google Play 服务")
        // Apple's page opens in the browser; the test plays it, and the sign-in completes.
        click("使用 Apple 登录")
        step { shadowOf(run.app).peekNextStartedActivity() != null }
        val page = shadowOf(run.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(200, (URL(page.dataString).openConnection() as HttpURLConnection).responseCode)
        step { billing.state.value.loginMethod == "apple" }
        assertEquals("apple", BillingStore(run.app).loginMethod())
        // The account sheet stays open and now offers logout.
        step { run.shows("退出") }
        click("退出")
        step { run.shows("仅退出账号") }
        settle()
        click("仅退出账号")
        step { billing.state.value.email == null }
        assertEquals(null, BillingStore(run.app).session())
    }
}
