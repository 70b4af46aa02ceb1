/*
 * Renders the body of an account sheet as one scrolling column whose contents depend on whether
 * the billing state holds an email. With no email it shows the brand image, sign-in prompts and
 * three sign-in buttons that call into the BillingController, followed by any state message and
 * buttons to close or open privacy. With an email it shows a left-aligned account area with two
 * cards, the message and a privacy policy button. BillingState is only read here, while the
 * MutableState flags are only written, to open or close the sheets and forms they control.
 */
package com.selbenor.android.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selbenor.android.R
import com.selbenor.android.billing.BillingController
import com.selbenor.android.billing.BillingState

/**
 * Holds the controller, the Android context and the state holders, so that the composable body can
 * read billing state and set UI flags without taking parameters.
 */
private class ProPurchaseSheetContent(
    private val controller: BillingController,
    private val context: Context,
    private val emailForm: MutableState<Boolean>,
    private val accountSheet: MutableState<Boolean>,
    private val state: State<BillingState>,
    private val privacy: MutableState<Boolean>,
    private val changingEmail: MutableState<Boolean>,
    private val deletionEmailHint: MutableState<String>,
    private val deleting: MutableState<Boolean>,
    private val confirmLogout: MutableState<Boolean>,
    private val privacyPolicy: MutableState<Boolean>,
) {

    /**
     * Being a composable operator, an instance is called like a function from inside a ColumnScope
     * content lambda.
     */
    @Composable
    operator fun invoke(column: ColumnScope) {
        // The insets and verticalScroll come before the 24dp padding, so the viewport shrinks for
        // the navigation bar and keyboard, and the padding scrolls along with the content.
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Reading state.value during composition means the column recomposes and switches
            // layout whenever the email appears or is cleared.
            if (state.value.email == null) {
                Image(
                    painter = painterResource(R.drawable.brand_icon),
                    contentDescription = null,
                    modifier = Modifier.size(64.dp).clip(RoundedCornerShape(16.dp))
                )
                Text(
                    text = L("登录牙记"),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall
                )
                Text(text = L("登录牙记，购买后会员将绑定到你的账号。"), textAlign = TextAlign.Center)
                Text(
                    text = L("在这台安卓设备登录后，其他安卓设备将退出。"),
                    textAlign = TextAlign.Center
                )
                // The controller supplies a URL, which is opened with ACTION_VIEW; all three
                // sign-in buttons are disabled while state.busy is true, so a second sign-in
                // cannot start mid-flow.
                FilledTonalButton(
                    onClick = { controller.signInWithApple { url -> context.startActivity(Intent(Intent.ACTION_VIEW, url)) } },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                    enabled = !state.value.busy
                ) {
                    proPurchaseLabel12()
                }
                // runCatching swallows any exception thrown by startIntentSender, so a failed
                // launch leaves the sheet unchanged rather than crashing it.
                FilledTonalButton(
                    onClick = {
                        controller.signInWithGoogle { sender ->
                            runCatching { context.startIntentSender(sender, null, 0, 0, 0) }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                    enabled = !state.value.busy
                ) {
                    proPurchaseLabel13()
                }
                // The message is cleared before the email form opens, so that text left over from
                // an earlier attempt is not shown there.
                FilledTonalButton(
                    onClick = {
                        controller.clearMessage()
                        emailForm.value = true
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                    enabled = !state.value.busy
                ) {
                    proPurchaseLabel14()
                }
            }
            // email is read into a local val so the else branch can pass it on as non-null to both
            // cards.
            val email = state.value.email
            if (email == null) {
                val message = state.value.message
                if (message != null) {
                    Text(
                        text = L(message),
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                // Setting accountSheet to false closes the whole sheet rather than only this view.
                TextButton(onClick = { accountSheet.value = false }) {
                    proPurchaseLabel15()
                }
                TextButton(onClick = { privacy.value = true }) {
                    proPurchaseLabel16()
                }
            } else {
                // This inner column switches to Start alignment and overrides the outer centering,
                // which lets the close button use align(End).
                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    TextButton(
                        onClick = { accountSheet.value = false },
                        modifier = Modifier.align(Alignment.End)
                    ) {
                        proPurchaseLabel17()
                    }
                    Text(
                        text = L("牙记账号"),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineLarge
                    )
                    Text(
                        text = L("管理用于找回会员的账号"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Card(Modifier.fillMaxWidth()) {
                        // The card receives the State holder rather than a snapshot, so it reads
                        // the current billing state itself.
                        emailCardContent(email, state)
                    }
                    Card(Modifier.fillMaxWidth()) {
                        // The changingEmail, deletionEmailHint, deleting and confirmLogout holders
                        // are passed through, so that the account card can toggle its own dialogs.
                        accountCardContent(controller, email, state, changingEmail, deletionEmailHint, deleting, confirmLogout)
                    }
                    // In this branch the message sits below the cards, whereas in the signed-out
                    // branch it sits above the close button.
                    val message = state.value.message
                    if (message != null) {
                        Text(
                            text = L(message),
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                    // This sets privacyPolicy, which is a different flag from the privacy flag
                    // used by the signed-out branch.
                    TextButton(onClick = { privacyPolicy.value = true }) {
                        proPurchaseLabel18()
                    }
                }
            }
        }
    }
}
