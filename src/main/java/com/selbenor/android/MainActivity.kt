/*
 * Hosts the app's single Compose screen behind a privacy consent gate, whose answer is a boolean
 * in a private preference file. Until consent is stored, billing, backup recovery, reminder
 * rescheduling and session monitoring are all skipped. Both the launch intent and later intents
 * are handed to AppRoute.
 */
package com.selbenor.android

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.selbenor.android.platform.AppRoute
import com.selbenor.android.platform.LocalReminders
import com.selbenor.android.ui.AppLanguageScope
import com.selbenor.android.ui.PrivacyGate
import com.selbenor.android.ui.YaJiEntry
import com.selbenor.android.ui.theme.YaJiTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Set at the end of onCreate, so onResume only starts recovery once the screen has been built.
     */
    private var ready = false
    private val privacy by lazy {
        getSharedPreferences("privacy-consent", MODE_PRIVATE)
    }
    private val privacyAccepted: Boolean
        get() = privacy.getBoolean("accepted-v1", false)

    override fun onResume() {
        super.onResume()
        if (privacyAccepted) {
            (application as YaJiApplication).billing.resume()
            if (ready) {
                lifecycleScope.launch {
                    // Failures in recovery or rescheduling are swallowed, so a resume never
                    // crashes.
                    runCatching {
                        (application as YaJiApplication).backup.recover()
                        LocalReminders.reschedule(this@MainActivity)
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the newest one.
        setIntent(intent)
        AppRoute.accept(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //侦听计费状态中的安卓会话结束提示
        lifecycleScope.launch {
            // The block restarts on every resume and is cancelled on pause, so monitoring and
            // collection run only while visible.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Consent is re-read on each resume, so accepting takes effect on the next resume.
                if (!privacyAccepted) return@repeatOnLifecycle
                val billing = (application as YaJiApplication).billing
                launch { billing.monitorAndroidSession() }
                    billing.state.collect { status ->
                    if (status.message == "安卓会话已结束，请重新登录") {
                        Toast.makeText(this@MainActivity, status.message, Toast.LENGTH_LONG).show()
                        // Clearing the message keeps the toast from showing again when collection
                        // restarts.
                        billing.clearMessage()
                    }
                }
                }
        }

        enableEdgeToEdge()
        AppRoute.accept(intent)
        setContent {
            AppLanguageScope {
                YaJiTheme {
                    PrivacyGate(
                        initiallyAccepted = privacyAccepted,
                        saveConsent = { privacy.edit().putBoolean("accepted-v1", true).commit() },
                        onDecline = { finish() }
                    ) { YaJiEntry(false) }
                }
            }
        }
        ready = true
    }
}
