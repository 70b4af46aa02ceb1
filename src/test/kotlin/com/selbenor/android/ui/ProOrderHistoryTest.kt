/*
 * The order list as OrderHistorySettings pages it against the billing stand-in: the first page,
 * then "加载更多" appends the next page with the cursor and the button goes once none is left.
 */
package com.selbenor.android.ui

import org.robolectric.annotation.ConscryptMode
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selbenor.android.billing.BillingController
import com.selbenor.android.billing.BillingState
import com.selbenor.android.stubs.BillingStandIn
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ProOrderHistoryTest {
    @get:Rule val rule = createComposeRule()
    private val standIn = BillingStandIn.start()

    @After fun stop() = standIn.stop()

    private fun BillingController.await(done: (BillingState) -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (state.value.busy || !done(state.value)) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < deadline) { state.value.toString() }
            Thread.sleep(10)
        }
    }

    @Test fun loadMoreAppendsTheNextPage() {
        standIn.pageSize = 2
        val billing = BillingController(RuntimeEnvironment.getApplication())
        var sent = false
        billing.sendProductionEmailCode("fay@mail.example", "captcha-passed") { sent = true }
        billing.await { sent }
        billing.loginWithEmailCode("fay@mail.example", standIn.mailbox.getValue("fay@mail.example"))
        billing.await { it.loginResult == true }
        billing.refresh()
        billing.await { it.catalog != null }
        repeat(3) {
            billing.buy(billing.state.value.catalog!!.products.first())
            billing.await { it.order != null }
            billing.cancelOrder()
            billing.await { it.order == null }
        }

        rule.setContent { OrderHistorySettings(billing, onClose = {}) }
        rule.waitUntil(15_000) { rule.onAllNodesWithText("订单号：", substring = true).fetchSemanticsNodes().size == 2 }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("加载更多"))
        rule.onNodeWithText("加载更多").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("订单号：", substring = true).fetchSemanticsNodes().size == 3 }
        rule.onNodeWithText("加载更多").assertDoesNotExist()
    }
}
