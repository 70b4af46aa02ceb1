/*
 * Starts the app as a user does, for the per-job tests: the billing stand-in runs for each test,
 * MainActivity is launched (with an optional route extra), privacy consent is accepted and the
 * first-launch welcome is passed with its start button. grantPro gives the account Pro the only way
 * test code may: a campaign code that the test adds to the stand-in, redeemed after an email-code
 * sign-in through the running application's BillingController. chineseShown lists the Chinese
 * texts that any window of the app shows.
 */
package com.selbenor.android

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selbenor.android.billing.BillingController
import com.selbenor.android.platform.AppRoute
import com.selbenor.android.stubs.BillingStandIn
import java.time.Duration
import java.time.Instant
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

class AppRun(private val rule: ComposeTestRule) : ExternalResource() {
    val app: YaJiApplication get() = ApplicationProvider.getApplicationContext()
    lateinit var standIn: BillingStandIn
        private set

    /** Other test runs on this machine may hold the stand-in's port for a while: wait for it. */
    override fun before() {
        // AppRoute is process-wide: a route that an earlier test left unhandled must not open here.
        AppRoute.pending.value = null
        val deadline = System.currentTimeMillis() + 180_000
        while (true) try {
            standIn = BillingStandIn.start()
            return
        } catch (busy: java.net.BindException) {
            if (System.currentTimeMillis() > deadline) throw busy
            Thread.sleep(500)
        }
    }

    override fun after() = standIn.stop()

    /** Launches MainActivity, agrees to the privacy policy and starts from the welcome screen. */
    fun start(route: String? = null, extras: Intent.() -> Unit = {}): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch<MainActivity>(
            Intent(app, MainActivity::class.java).apply { route?.let { putExtra("route", it) }; extras() },
        )
        rule.onNodeWithText("同意").performClick()
        if (shows("开始使用")) rule.onNodeWithText("开始使用").performClick()
        rule.waitForIdle()
        return scenario
    }

    fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun waitForText(text: String, substring: Boolean = false, millis: Long = 10_000) =
        rule.waitUntil(millis) { shows(text, substring) }

    /** Texts shown now, in every window, that are still Chinese. */
    fun chineseShown() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        .filter { text -> text.any { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN } }.toSet()

    /** Signs in by email code and redeems a one-year campaign code that this test adds. */
    fun grantPro(email: String = "pro@mail.example") {
        val billing = signIn(email)
        val code = "TEST-" + email.hashCode().toUInt()
        standIn.addCampaignCode(code, "YEAR", Instant.now().minusSeconds(60), Instant.now().plus(Duration.ofDays(1)))
        var done = false
        billing.redeemCampaignCode(code, { done = true }, { error("refused: $it") }) { }
        billing.await { done && billing.proEnabled }
    }

    /** Signs in by email code through the running application's BillingController. */
    fun signIn(email: String): BillingController {
        val billing = app.billing
        var sent = false
        billing.sendProductionEmailCode(email, "captcha-passed") { sent = true }
        billing.await { sent }
        billing.loginWithEmailCode(email, standIn.mailbox.getValue(email))
        billing.await { it.loginResult == true }
        return billing
    }

    fun BillingController.await(done: (com.selbenor.android.billing.BillingState) -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (state.value.busy || !done(state.value)) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < deadline) { "billing: ${state.value}" }
            Thread.sleep(10)
        }
    }
}
