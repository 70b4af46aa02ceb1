/*
 * Runs an account verification flow as a chain of full-screen dialogs. A disclosure dialog
 * explains the check and, when needed, collects an email. A web captcha then yields a token, the
 * controller requests a one-time code, and a code dialog collects six digits that are checked
 * automatically, or after a confirmation dialog when deleting. All flow state lives in remembered
 * states inside AccountVerificationScreen, and which dialog shows is recomputed on every
 * recomposition from challengeId, askCaptcha, confirmed and state.email. Controller callbacks
 * write results back into those states, and AccountCaptcha polls its WebView for a token and
 * reports it once.
 */
package com.selbenor.android.ui

import android.os.SystemClock
import android.webkit.WebView
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selbenor.android.R
import com.selbenor.android.billing.BillingController
import com.selbenor.android.billing.BillingState
import kotlinx.coroutines.delay
import org.json.JSONTokener

/**
 * Used both to load the captcha page and to check that the WebView is still on it before any
 * script result is accepted.
 */
private const val accountCaptchaUrl = "https://auth.service.example/api/production/android/account/captcha"
/**
 * Navigation belongs to the caller through onBack; state is only read here, and every change goes
 * through controller calls whose callbacks update the local states.
 */
@Composable fun AccountVerificationScreen(deleting: Boolean, onBack: () -> Unit, onPrivacy: () -> Unit, controller: BillingController, state: BillingState, emailHint: String) {
    // While true the captcha dialog shows and the code dialog is hidden.
    val askCaptcha = remember { mutableStateOf(false) }
    // Set only by completeOtp after a current-email code is accepted; once non-null, operation
    // switches from "current" to "new".
    val currentId = remember { mutableStateOf<String?>(null) }
    // Non-null means a code has been requested, which hides the disclosure dialog and shows the
    // code dialog.
    val challengeId = remember { mutableStateOf<String?>(null) }
    val newEmail = remember { mutableStateOf("") }
    val digits = remember { mutableStateOf("") }
    val confirmed = remember { mutableStateOf(false) }
    // Null means untried since the last edit, false means the code was rejected and true means it
    // was accepted.
    val otpSuccess = remember { mutableStateOf<Boolean?>(null) }
    // Incrementing this rebuilds the keyed code dialog, so remembered values such as remaining are
    // computed again.
    val otpDialogId = remember { mutableIntStateOf(0) }
    // Deadline on the elapsedRealtime clock, in milliseconds.
    val otpExpiresAt = remember { mutableLongStateOf(0L) }
    val otpComplete = remember { mutableStateOf(false) }
    val otpVerifying = remember { mutableStateOf(false) }
    val otpVisible = challengeId.value != null
    val uriHandler = LocalUriHandler.current
    val context = LocalContext.current
    // For example, when not deleting and currentId is null the result is "current"; after
    // completeOtp stores the challenge it becomes "new".
    val operation = when {
        deleting -> "delete"
        currentId.value == null -> "current"
        else -> "new"
    }
    // Restarts on any change of the code, the challenge or busy, so six digits typed while busy
    // are sent once busy clears. Clearing digits before the call means the restart caused by that
    // change sees an empty code and does not send it twice. Deletion is skipped here because it
    // must pass the confirmation dialog.
    LaunchedEffect(digits.value, challengeId.value, state.busy) {
        val code = digits.value
        val challenge = challengeId.value
        if (!deleting && challenge != null && code.length == 6 && !state.busy) {
            digits.value = ""; otpComplete.value = false
            controller.verifyAccountCode(operation, challenge, code, currentId.value, newEmail.value, { otpSuccess.value = false }) { otpSuccess.value = true }
        }
    }
    // An email login needs no address until the new one is asked for; a Google login that is
    // deleting also skips the email field.
    val linked = state.loginMethod == "email" && operation != "new"; val canFallback = deleting && state.loginMethod == "google"
    // The disclosure dialog only appears before a challenge exists and while the account email is
    // known.
    if (!otpVisible && state.email != null) {
        val loginMethod = state.loginMethod; val platformAccount = state.platformAccount
        // Dismissing is ignored while a request is busy.
        Dialog(onDismissRequest = { if (!state.busy) onBack() }, properties = DialogProperties(usePlatformDefaultWidth = false)) { AppLanguageScope {
            Surface(Modifier.fillMaxSize().safeDrawingPadding()) { Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = Spacing.ScreenHorizontal, vertical = Spacing.Xxl), verticalArrangement = Arrangement.spacedBy(Spacing.Section)) {
                Column(Modifier.fillMaxWidth().border(1.dp, MaterialTheme.colorScheme.outline, MaterialTheme.shapes.extraLarge).padding(Spacing.Lg), verticalArrangement = Arrangement.spacedBy(Spacing.Lg)) {
                    Text(stringResource(R.string.account_verification), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text(stringResource(if (deleting) R.string.verify_for_account_delete else R.string.verify_for_account_save), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                    Column(Modifier.fillMaxWidth().border(1.dp, MaterialTheme.colorScheme.outline, MaterialTheme.shapes.large).padding(Spacing.Lg), verticalArrangement = Arrangement.spacedBy(Spacing.Lg)) {
                        Text(stringResource(R.string.account_verification_disclosure_title), style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                        // linked takes precedence over canFallback when choosing the explanation.
                        Text(stringResource(if (linked) R.string.account_verification_only_linked else if (canFallback) R.string.account_verification_delete_choice else R.string.account_verification_only_current), style = MaterialTheme.typography.bodyMedium)
                        Text(stringResource(if (linked) R.string.account_verification_code_sent else R.string.account_verification_enter_new_email), style = MaterialTheme.typography.bodyMedium)
                        loginMethod?.let { Text("Current login: $it", style = MaterialTheme.typography.bodySmall) }
                        platformAccount?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        Text(stringResource(R.string.verification_disclosure), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        UnColoredAnnotatedText(stringResource(R.string.privacy_policy), style = MaterialTheme.typography.labelMedium, modifier = Modifier.clickable { onPrivacy() })
                    }
                    // The same condition gates the Send button below, so the field appears exactly
                    // when a valid address is required.
                    if (!linked && !canFallback) Column(verticalArrangement = Arrangement.spacedBy(Spacing.Xs)) {
                        Text(stringResource(R.string.email), style = MaterialTheme.typography.labelLarge)
                        // Each keystroke is trimmed and lowercased, and an error is shown only
                        // once the field is non-empty.
                        OutlinedTextField(value = newEmail.value, onValueChange = { newEmail.value = it.trim().lowercase() }, isError = newEmail.value.length > 0 && !Validators.accountEmail.matches(newEmail.value), supportingText = { if (newEmail.value.length > 0 && !Validators.accountEmail.matches(newEmail.value)) Text(stringResource(R.string.invalid_email)) }, singleLine = true, modifier = Modifier.fillMaxWidth(), placeholder = { Text(emailHint) })
                    }
                    state.message?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold) }
                    // Send only opens the captcha; the code is requested after a token comes back.
                    Row(Modifier.fillMaxWidth(), Arrangement.End) { Button(onClick = { askCaptcha.value = true }, enabled = !state.busy && (linked || canFallback || Validators.accountEmail.matches(newEmail.value))) { Text(stringResource(if (linked) R.string.account_verification_send_code else R.string.send_verification)) } }
                }
            } }
        } }
    }
    // Without an account email the only path is an OK dialog that goes back.
    if (state.email == null && !otpVisible) AlertDialog(onDismissRequest = onBack, confirmButton = { AppLanguageScope { TextButton(onClick = onBack) { Text(stringResource(R.string.ok)) } } }, title = { AppLanguageScope { Text(stringResource(R.string.account_verification)) } }, text = { AppLanguageScope { Text(stringResource(R.string.account_email_missing)) } })
    // The key on otpDialogId discards remembered values whenever a new code arrives or a deletion
    // confirmation is cancelled.
    if (!otpVisible || askCaptcha.value) Unit else key(otpDialogId.intValue) {
        val duplicate = state.message == "code_pending"
        // Seconds left on the code, taken once per code request
        val remaining = remember { ((otpExpiresAt.longValue - SystemClock.elapsedRealtime() + 999) / 1000).toInt().coerceAtLeast(0) }
        // When deleting, leaving the code dialog leaves the whole screen; otherwise clearing
        // challengeId brings back the disclosure dialog with the message cleared.
        fun closeOtp() { if (deleting) { onBack(); return }; challengeId.value = null; digits.value = ""; otpSuccess.value = null; otpComplete.value = false; otpVerifying.value = false; controller.clearMessage() }
        // After the current email is verified, its challenge is kept as currentId so the next
        // round asks for the new email; any other operation finishes the screen.
        fun completeOtp() { if (operation == "current") { currentId.value = challengeId.value; closeOtp(); return }; onBack() }
        // Dismissal follows the same routing as the buttons and is blocked while busy.
        Dialog(onDismissRequest = { if (!state.busy) { if (otpSuccess.value == true) completeOtp() else closeOtp() } }, properties = DialogProperties(usePlatformDefaultWidth = false)) { AppLanguageScope {
            Surface(Modifier.fillMaxSize().safeDrawingPadding()) { Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = Spacing.ScreenHorizontal, vertical = Spacing.Xxl), verticalArrangement = Arrangement.spacedBy(Spacing.Section)) {
                Column(Modifier.fillMaxWidth().border(1.dp, MaterialTheme.colorScheme.outline, MaterialTheme.shapes.extraLarge).padding(Spacing.Lg), verticalArrangement = Arrangement.spacedBy(Spacing.Lg)) {
                    Text(stringResource(when (operation) { "delete" -> R.string.delete_account; "new" -> R.string.verify_new_email; else -> R.string.verify_current_email }), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text(stringResource(if (deleting) R.string.verify_for_account_delete else R.string.verify_for_account_save), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                    Text(stringResource(if (duplicate) R.string.account_verification_code_pending else R.string.account_verification_enter_code), style = MaterialTheme.typography.bodyMedium)
                    TextButton(onClick = { closeOtp() }) { Text(stringResource(R.string.account_verification), fontWeight = FontWeight.SemiBold) }
                    Text(stringResource(R.string.enter_verification_code), style = MaterialTheme.typography.bodyMedium)
                    // Keeps only digits, capped at six, so pasting "12-34 567" gives "123456"; any
                    // edit clears the previous result and can trigger the automatic check above.
                    OutlinedTextField(value = digits.value, onValueChange = { value -> digits.value = value.filter(Char::isDigit).take(6); otpComplete.value = digits.value.length == 6; otpSuccess.value = null }, enabled = !state.busy, singleLine = true, modifier = Modifier.align(Alignment.CenterHorizontally))
                    if (remaining > 0) Text(stringResource(R.string.verification_valid_for_seconds, remaining), style = MaterialTheme.typography.labelMedium)
                    // The "code_sent" message is shown in the primary colour and every other
                    // message as an error.
                    state.message?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = if (it == "code_sent") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold) }
                }
                // Outside deletion, checking happens automatically, so Verify without success
                // simply closes; when deleting it opens the confirmation dialog instead. The
                // button is enabled only with six digits or after success.
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) { TextButton(onClick = { if (otpSuccess.value == true && operation == "current") completeOtp() else closeOtp() }) { Text(stringResource(if (otpSuccess.value == true && operation == "current") R.string.continue_label else R.string.cancel)) }; Button(onClick = { if (otpSuccess.value == true) completeOtp() else if (deleting) { confirmed.value = true } else closeOtp() }, enabled = otpComplete.value || otpSuccess.value == true) { Text(stringResource(if (otpSuccess.value == true) R.string.done else R.string.verify)) } }
            } }
        } }
    }
    // The captcha is closed before the code is requested. On success the code state is reset and
    // the deadline is set, so 300 seconds gives now + 300 000 ms. The dialog id is then bumped so
    // the code dialog rebuilds with the new remaining time.
    if (askCaptcha.value) AccountCaptcha(onClose = { askCaptcha.value = false }) { token ->
        askCaptcha.value = false
        controller.requestAccountCode(operation, token, newEmail.value, currentId.value) { id, seconds ->
            challengeId.value = id; digits.value = ""; otpSuccess.value = null; otpComplete.value = false; otpVerifying.value = false; otpExpiresAt.longValue = SystemClock.elapsedRealtime() + seconds.toInt() * 1000L; otpDialogId.intValue++
        }
    }
    // Clears the typed code and rebuilds the code dialog so deletion needs the digits entered
    // again.
    fun cancelConfirmation() { confirmed.value = false; if (otpVisible) { digits.value = ""; otpComplete.value = false; otpDialogId.intValue++ } }
    // Confirming reads the challenge and digits at the moment of the click and closes this dialog
    // before any request.
    if (confirmed.value) AlertDialog(onDismissRequest = ::cancelConfirmation, confirmButton = { AppLanguageScope {
        TextButton(onClick = {
            val challenge = challengeId.value
            val code = digits.value
            confirmed.value = false
            if (challenge != null && code.length == 6 && !state.busy) {
                // Clearing the entry before verifying means a retry needs the digits typed again.
                digits.value = ""; otpComplete.value = false
                controller.verifyAccountCode(operation, challenge, code, currentId.value, newEmail.value, { otpSuccess.value = false }) { otpSuccess.value = true }
            }
        }) { Text(stringResource(R.string.delete_account)) }
    } }, dismissButton = { AppLanguageScope { TextButton(onClick = ::cancelConfirmation) { Text(stringResource(R.string.cancel)) } } }, title = { AppLanguageScope { Text(stringResource(R.string.delete_account)) } }, text = { AppLanguageScope { Text(stringResource(R.string.verify_for_account_delete)) } })
}
/**
 * Loads the captcha page in a WebView, polls it by script every 250 ms, and passes the first valid
 * token to onVerified.
 */
@Composable fun AccountCaptcha(onClose: () -> Unit, onVerified: (String) -> Unit) {
    // rememberUpdatedState lets the running poll call the latest onVerified without restarting.
    val view = remember { mutableStateOf<WebView?>(null) }; val failed = remember { mutableStateOf(false) }; val verified = rememberUpdatedState(onVerified)
    // Starts once the WebView exists, and setting failed ends it through the effect keys. After 20
    // seconds with no page loaded, the load is treated as failed. The local complete flag stops
    // repeated hand-offs, because script results arrive asynchronously after later polls may
    // already be running.
    LaunchedEffect(view.value, failed.value) { val webView = view.value ?: return@LaunchedEffect; if (failed.value) return@LaunchedEffect; val start = SystemClock.elapsedRealtime(); var complete = false; while (!complete) { delay(250); val expired = SystemClock.elapsedRealtime() - start >= 20_000; if (expired && webView.url == null) { failed.value = true; return@LaunchedEffect }
        // The script yields a token string, true while the verify control is enabled, or null.
        // Results come back JSON-encoded, so only decoded Strings of 1 to 16384 characters are
        // accepted, and only while the page is still loaded; a true result is ignored. A null
        // result after 20 seconds marks failure.
        if (webView.url == accountCaptchaUrl) webView.evaluateJavascript("(typeof window.yajiAccountCaptcha === 'string' && window.yajiAccountCaptcha) || (document.querySelector('#verify:enabled') ? true : null)") { value -> if (!complete && expired && value == "null") failed.value = true; (runCatching { JSONTokener(value).nextValue() }.getOrNull() as? String)?.takeIf { !complete && webView.url == accountCaptchaUrl && it.length in 1..16384 }?.let { token -> complete = true; verified.value(token) } }
    } }
    // Dismissing from outside and the Cancel button both call onClose, which leaves the token
    // unsent.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) { AppLanguageScope {
        // On failure a message replaces the WebView. The update step reloads the captcha page
        // whenever the WebView has navigated elsewhere.
        Surface(Modifier.fillMaxWidth().fillMaxHeight(0.7f), shape = MaterialTheme.shapes.large) { Column { Row(Modifier.fillMaxWidth().padding(8.dp), Arrangement.SpaceBetween) { Text("Verification", style = MaterialTheme.typography.titleMedium); TextButton(onClick = onClose) { Text(stringResource(R.string.cancel)) } }; if (failed.value) Text(stringResource(R.string.verification_load_failed), Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) else AndroidView(factory = { context -> WebView(context).apply { settings.javaScriptEnabled = true; setBackgroundColor(android.graphics.Color.WHITE); loadUrl(accountCaptchaUrl); view.value = this } }, update = { webView -> if (webView.url != accountCaptchaUrl) webView.loadUrl(accountCaptchaUrl) }, onRelease = { webView -> webView.stopLoading(); webView.destroy() }, modifier = Modifier.fillMaxSize()) } }
    } }
}

/** The spacing steps of these dialogs. */
private object Spacing {
    val Xs = 4.dp
    val Lg = 16.dp
    val Section = 20.dp
    val Xxl = 32.dp
    val ScreenHorizontal = 24.dp
}

/** The address form accepted for a new account email (typed lowercase and trimmed). */
private object Validators {
    val accountEmail = Regex("[a-z0-9._%+-]{1,64}@[a-z0-9-]+(\\.[a-z0-9-]+)*\\.[a-z]{2,}")
}

/** A link-like text in the surrounding colour, underlined so it reads as tappable. */
@Composable
private fun UnColoredAnnotatedText(text: String, style: TextStyle, modifier: Modifier = Modifier) {
    Text(text, modifier, style = style.copy(textDecoration = TextDecoration.Underline))
}
