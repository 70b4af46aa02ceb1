package com.selbenor.android.billing

import android.app.Application
import android.os.Looper
import com.selbenor.android.platform.AppRoute
import com.selbenor.android.stubs.BillingStandIn
import com.selbenor.android.ui.ProAccess
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The controller's jobs against the billing stand-in (stubs/BillingStandIn.kt) over HTTPS. Waits in
 * src/test/pending until BillingController is in the build (kotlin-excludes.txt), then moves to
 * src/test/kotlin.
 */
@RunWith(RobolectricTestRunner::class)
class BillingControllerTest {
    companion object {
        /**
         * One instance serves every test in the class, so pageSize set in
         * orderHistoryPagesWithTheCursor stays in effect for any test that runs after it.
         */
        private lateinit var standIn: BillingStandIn

        @BeforeClass @JvmStatic fun start() { standIn = BillingStandIn.start() }

        @AfterClass @JvmStatic fun stop() = standIn.stop()
    }

    /**
     * Each call builds a fresh controller on the same application. The sign-in test reads a second
     * controller to show that the session is not held only in the first one's memory.
     */
    private fun controller() = BillingController(RuntimeEnvironment.getApplication())

    /** Runs the main looper until no job is busy and the state meets the condition. */
    private fun BillingController.await(what: String, done: (BillingState) -> Boolean = { true }): BillingState {
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // Both conditions must hold. A state that still reports busy is skipped even if done
            // already passes, so an earlier job's result is not returned while the next job is
            // running.
            state.value.takeIf { !it.busy && done(it) }?.let { return it }
            // On timeout the message names the wait and the last state seen, for example "signed
            // in: " followed by the state.
            check(System.currentTimeMillis() < deadline) { "$what: ${state.value}" }
            Thread.sleep(10)
        }
    }

    private fun BillingController.sendCode(email: String): String {
        var sent = false
        // The callback only sets sent, so the await below returns once the controller is idle and
        // the send has reported back.
        sendProductionEmailCode(email, "captcha-passed") { sent = true }
        await("code sent") { sent }
        return standIn.mailbox.getValue(email)
    }

    /**
     * apply returns the same controller, so controller().signIn(...) can be chained into a
     * signed-in instance.
     */
    private fun BillingController.signIn(email: String) = apply {
        loginWithEmailCode(email, sendCode(email))
        await("signed in") { it.loginResult == true }
    }

    @Test
    fun emailCodeSignInStoresTheSessionUntilLogout() {
        val billing = controller()
        val code = billing.sendCode("ana@mail.example")
        // Picks a code that cannot match the real one: if the real code is 000000 it sends 111111,
        // otherwise 000000.
        billing.loginWithEmailCode("ana@mail.example", if (code == "000000") "111111" else "000000")
        val refused = billing.await("wrong code") { it.loginResult == false }
        assertEquals("验证码无效或已过期", refused.message)
        assertNull(refused.email)

        billing.loginWithEmailCode("ana@mail.example", code)
        val signedIn = billing.await("signed in") { it.loginResult == true }
        assertEquals("ana@mail.example", signedIn.email)
        assertNotNull(signedIn.accountId)
        assertEquals("ana@mail.example", controller().state.value.email)

        billing.logout()
        // Logout clears sessionAccountId as well as email, and the second controller below
        // confirms that the cleared state is seen there too.
        assertNull(billing.await("logged out") { it.email == null }.sessionAccountId)
        assertNull(controller().state.value.email)
    }

    @Test
    fun buyLeavesAnUnpaidOrderThatWeChatRefusesAndProStaysClosed() {
        val billing = controller().signIn("ben@mail.example")
        billing.refresh()
        val catalog = billing.await("catalog") { it.catalog != null }
        assertTrue(catalog.configured)
        assertEquals(listOf("MONTH", "YEAR", "LIFETIME"), catalog.catalog!!.products.map { it.kind })

        billing.buy(catalog.catalog!!.products.first())
        val bought = billing.await("bought") { it.message != null }
        assertEquals("当前为测试签名，请使用正式签名包验证支付", bought.message)
        // The order stays PENDING and only the message reports the refusal, so a failed payment
        // leaves an unpaid order behind.
        assertEquals(OrderStatus.PENDING, bought.order?.status)

        billing.refreshOrder()
        assertEquals(OrderStatus.PENDING, billing.await("order checked").order?.status)
        billing.buy(catalog.catalog!!.products.last())
        // A second buy is refused while the first order is still pending.
        assertEquals("有一笔待确认订单，请先查询或处理该订单。", billing.await("second order") { it.message != null }.message)
        assertFalse(billing.proEnabled)
        // Clears the route first, so the check below sees only what require() sets.
        AppRoute.pending.value = null
        assertFalse(ProAccess(billing.state.value.entitlement).require())
        assertEquals("pro", AppRoute.pending.value?.page)
    }

    @Test
    fun orderHistoryPagesWithTheCursor() {
        // With two items per page, three orders span exactly two pages.
        standIn.pageSize = 2
        val billing = controller().signIn("cai@mail.example")
        billing.refresh()
        val product = billing.await("catalog") { it.catalog != null }.catalog!!.products.first()
        // Rounds 0 and 1 cancel their order and round 2 leaves its order open, which gives one
        // PENDING and two CLOSED orders. The expected list puts the PENDING order, the last one
        // bought, first.
        repeat(3) { round ->
            billing.buy(product)
            billing.await("order") { it.order != null }
            if (round < 2) {
                billing.cancelOrder()
                billing.await("cancelled") { it.order == null }
            }
        }
        // orderHistory is suspending and called directly, so runBlocking stands in for the
        // looper-driven await.
        val first = runBlocking { billing.orderHistory(null) }
        assertEquals(2, first.items.size)
        val second = runBlocking { billing.orderHistory(first.nextCursor) }
        // The second page holds the third order, and a null cursor marks the end of the history.
        assertNull(second.nextCursor)
        assertEquals(listOf("PENDING", "CLOSED", "CLOSED"), (first.items + second.items).map { it.status })
        assertEquals(3, (first.items + second.items).map { it.orderId }.distinct().size)
    }

    @Test
    fun campaignCodeRedeemsOnce() {
        // The code is valid from a minute ago until one day ahead, so it is open at the time of
        // redemption.
        standIn.addCampaignCode("XMAS-ONCE", "MONTH", Instant.now().minusSeconds(60), Instant.now().plus(Duration.ofDays(1)))
        val billing = controller().signIn("dai@mail.example")
        var redemption: CampaignRedemption? = null
        // The code is redeemed in lower case while it was added in upper case, so the test expects
        // case-insensitive matching.
        billing.redeemCampaignCode("xmas-once", { redemption = it }, { error("refused: $it") }) { error("refresh failed") }
        val redeemed = billing.await("redeemed") { redemption != null }
        assertEquals("MONTH", redemption!!.receipt.reward)
        assertFalse(redemption!!.alreadyRedeemed)
        assertEquals(redemption!!.receipt, redeemed.campaignReceipts.first())
        assertTrue(billing.proEnabled)

        billing.logout()
        billing.await("logged out") { it.email == null }
        billing.signIn("eve@mail.example")
        var refusal: String? = null
        // A different account is refused as well, so the code is spent once across all accounts,
        // not once per account.
        billing.redeemCampaignCode("XMAS-ONCE", { error("redeemed twice") }, { refusal = it }) { }
        billing.await("refused") { refusal != null }
        assertEquals("活动码已被使用", refusal)
        assertFalse(billing.proEnabled)
    }
}
