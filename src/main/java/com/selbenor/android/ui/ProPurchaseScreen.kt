/*
 * Shows a full-screen Pro purchase dialog and runs the account flows around it: sign-in, code
 * entry, logout, account deletion, email change and customer support. ProPurchaseContent keeps
 * every open/closed flag as local Compose state and reads the billing object's state flow, so each
 * billing update recomposes the screen and re-evaluates which overlays show. Sign-in goes from the
 * email screen to the captcha, then to billing's code request, then to a code-entry dialog keyed
 * by the resend count, and closes when billing reports a login result. Buying goes from the plan
 * cards to a confirmation dialog and then to billing.buy. Private helpers mask emails and draw the
 * account rows, the feature summary card and the full comparison table.
 */
package com.selbenor.android.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selbenor.android.R
import com.selbenor.android.YaJiApplication
import com.selbenor.android.billing.OrderStatus
import com.selbenor.android.billing.ProProduct
import com.selbenor.android.ui.morphotp.MorphOtpInput
import com.selbenor.android.ui.theme.LocalYaJiDarkTheme

/**
 * The same value is copied to the clipboard, opened by the fallback browser intent and shown as
 * selectable text, so all three support paths point to one address.
 */
private const val customerSupportUrl = "https://work.weixin.qq.com/ca/SUPPORT_CONTACT_ID"

/**
 * Only showAccountOnOpen, onCampaign and onClose reach the content; showAccountOnOpen matters only
 * on first composition, because it seeds a rememberSaveable flag.
 */
@Composable
fun ProPurchaseScreen(
    showAccountOnOpen: Boolean = false,
    onCampaign: (() -> Unit)? = null,
    onClose: () -> Unit,
) {
    val dark = LocalYaJiDarkTheme.current
    val basePalette = MaterialTheme.colorScheme
    // copy keeps every colour role of the current scheme and overrides only the listed ones, so
    // untouched roles such as the containers still come from the surrounding theme.
    val palette = if (dark) {
        basePalette.copy(
            primary = Color(0xFF6BC7BA), onPrimary = Color(0xFF082E29),
            background = Color.Black,
            surface = Color(0xFF1C1C1E), onSurface = Color(0xFFF2F2F7),
            onSurfaceVariant = Color(0xFFB5B5BB),
            outlineVariant = Color(0xFF38383A),
        )
    } else {
        basePalette
    }
    // Wrapping the content here makes every MaterialTheme.colorScheme read inside it, dialogs
    // included, resolve against the adjusted palette.
    MaterialTheme(colorScheme = palette) {
        ProPurchaseContent(showAccountOnOpen, onCampaign, onClose)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProPurchaseContent(
    showAccountOnOpen: Boolean,
    onCampaign: (() -> Unit)?,
    onClose: () -> Unit,
) {
        // Flags held with rememberSaveable survive configuration changes, while those held with
        // plain remember (checkout product, captcha, code entry, delete and change-email flows,
        // dialogs) reset to closed when the activity is recreated.
        val context = LocalContext.current
        var showSupport by rememberSaveable { mutableStateOf(false) }
        var supportMessage by rememberSaveable { mutableStateOf<String?>(null) }
        // Looked up once per composition lifetime from the application context; the cast throws if
        // the application object is not YaJiApplication.
        val billing = remember { (context.applicationContext as YaJiApplication).billing }
        // Every emission of billing.state recomposes this function, and the overlay conditions
        // below are re-evaluated against the new busy, email, message and loginResult values.
        val state by billing.state.collectAsState()
        var showFeatures by rememberSaveable { mutableStateOf(false) }
        var checkoutProduct by remember { mutableStateOf<ProProduct?>(null) }
        // Seeded from the caller's parameter only when no saved value exists, so later changes to
        // showAccountOnOpen do not reopen the sheet.
        var showAccountSheet by rememberSaveable { mutableStateOf(showAccountOnOpen) }
        var showEmailSignIn by rememberSaveable { mutableStateOf(false) }
        val buyEnabled = state.configured || true
        // Plan code that PlanCards highlights at first; selections are written back through
        // onSelect and survive recreation.
        var selectedCode by rememberSaveable { mutableStateOf("YEAR") }
        var emailAddress by rememberSaveable { mutableStateOf("") }
        var showHostedChallenge by remember { mutableStateOf(false) }
        var showCodeEntry by remember { mutableStateOf(false) }
        // Incremented each time a code is sent, and used as the composition key of the code-entry
        // block, so every send starts that block with fresh remembered state.
        var codeResendCount by remember { mutableIntStateOf(0) }
        var showCaptcha by remember { mutableStateOf(false) }
        var loginSubmitting by remember { mutableStateOf(false) }
        var deleteSubmitting by remember { mutableStateOf(false) }
        // Holds a masked copy of the address, taken when delete or change-email starts, so the
        // verification screen still has something to show after state.email becomes null.
        var frozenEmail by remember { mutableStateOf("") }
        var changingEmail by remember { mutableStateOf(false) }
        var confirmLogout by remember { mutableStateOf(false) }
        var showPrivacy by remember { mutableStateOf(false) }
        var showSettings by remember { mutableStateOf(false) }

        // Clears any hint left from an earlier attempt before opening, so the support dialog
        // always starts without a stale message.
        fun openSupport() {
            supportMessage = null
            showSupport = true
        }

        // Returns false both for a null intent (for example when the package lookup finds no
        // launcher activity) and when no activity can handle it; callers use the result to decide
        // between closing the dialog and showing a hint.
        fun launchSupport(intent: Intent?): Boolean {
            if (intent == null) return false
            return try {
                context.startActivity(intent)
                true
            } catch (e: ActivityNotFoundException) {
                false
            }
        }

        // The code itself is requested once the captcha has been solved.
        fun sendEmailCode(address: String) {
            // The billing message is cleared first, so the sign-in screen does not show an error
            // from an earlier attempt when it reappears after the captcha.
            billing.clearMessage()
            showCaptcha = true
        }

        // On verification, billing receives the address and challenge, and the flow then jumps
        // straight to code entry; bumping codeResendCount gives the code-entry block a new key, so
        // its submit state restarts.
        if (showHostedChallenge) {
            HostedEmailChallenge(
                email = emailAddress,
                onDismiss = { showHostedChallenge = false },
                onVerified = { address, challenge ->
                    emailAddress = address
                    billing.acceptHostedEmailChallenge(address, challenge)
                    loginSubmitting = false
                    codeResendCount += 1
                    showCodeEntry = true
                    showEmailSignIn = false
                    showHostedChallenge = false
                },
            )
        }

        // The captcha closes before the request is sent, and because showEmailSignIn is still true
        // the sign-in screen reappears while it runs; the move to code entry happens only when
        // billing invokes the callback.
        if (showCaptcha) {
            AccountCaptcha(
                onClose = { showCaptcha = false },
                onVerified = { captcha ->
                    showCaptcha = false
                    billing.sendProductionEmailCode(emailAddress, captcha) {
                        // Ordering matters little within one callback, but all four writes are
                        // needed: the resend count re-keys code entry, and clearing
                        // showEmailSignIn keeps the sign-in screen from coming back after code
                        // entry closes.
                        loginSubmitting = false
                        codeResendCount += 1
                        showCodeEntry = true
                        showEmailSignIn = false
                    }
                },
            )
        }

        // Keyed on Unit, so the refresh runs once when the content enters composition and not on
        // each recomposition.
        LaunchedEffect(Unit) { billing.refresh() }

        // usePlatformDefaultWidth = false lets the dialog fill the screen; overlays declared after
        // it open as their own windows above it.
        Dialog(
            onDismissRequest = onClose,
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Surface(Modifier.fillMaxSize(), color = Color.Transparent) {
                Column(
                    Modifier
                        .fillMaxSize()
                        .simpleVerticalScrollbar(
                            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.45f),
                            thickness = 4.dp,
                        )
                        .padding(horizontal = 16.dp, vertical = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("YaJi Pro", Modifier.weight(1f), style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.ExtraBold)
                        HeaderIconButton(
                            iconRes = R.drawable.ic_close,
                            contentDescription = L("关闭"),
                            onClick = onClose,
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(L("Free 与 Pro"), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                        // The campaign pill appears only when the caller passes a handler; the
                        // handler is used directly as the click action.
                        if (onCampaign != null) {
                            Surface(
                                onClick = onCampaign,
                                shape = RoundedCornerShape(999.dp),
                                color = MaterialTheme.colorScheme.primaryContainer,
                            ) {
                                Row(
                                    Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    Icon(
                                        painterResource(R.drawable.ic_share),
                                        contentDescription = null,
                                        modifier = Modifier.size(18.dp),
                                        tint = MaterialTheme.colorScheme.onPrimaryContainer,
                                    )
                                    Text(
                                        L("分享得免费额度"),
                                        style = MaterialTheme.typography.labelLarge,
                                        fontWeight = FontWeight.Bold,
                                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                                    )
                                }
                            }
                        }
                    }
                    // A null email is treated as signed out; the button closes the account sheet
                    // explicitly so both do not compete for the screen.
                    if (state.email == null) {
                        Surface(
                            shape = RoundedCornerShape(999.dp),
                            color = MaterialTheme.colorScheme.surfaceContainer,
                        ) {
                            Row(
                                Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Icon(
                                    painterResource(R.drawable.ic_warning),
                                    contentDescription = null,
                                    modifier = Modifier.size(17.dp),
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                Text(
                                    L("未登录 · 购买前需要登录"),
                                    style = MaterialTheme.typography.labelMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                TextButton(
                                    onClick = {
                                        supportMessage = null
                                        showAccountSheet = false
                                        showEmailSignIn = true
                                    },
                                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                                ) {
                                    Text(L("登录"), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
                                }
                            }
                        }
                    }
                    // configured decides between the plan list and the unavailable notice; a
                    // refresh that flips it recomposes straight into the other branch.
                    if (state.configured) {
                        // Choosing a plan to buy only stores the product; the purchase starts
                        // after the confirmation dialog below.
                        PlanCards(
                            state = state,
                            selectedCode = selectedCode,
                            onSelect = { selectedCode = it },
                            onBuy = { checkoutProduct = it },
                            buyEnabled = buyEnabled,
                        )
                        // Disabled while billing is busy, and the label switches to the progress
                        // text so repeated taps cannot start overlapping restores.
                        Button(
                            onClick = { billing.restore() },
                            enabled = !state.busy,
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(18.dp),
                        ) {
                            Text(
                                text = when {
                                    state.busy -> L("正在处理...")
                                    else -> L("恢复购买")
                                },
                            )
                        }
                        TextButton(onClick = { showPrivacy = true }, modifier = Modifier.fillMaxWidth()) {
                            Text(L("查看服务说明"))
                        }
                        // A billing message is shown only when the state carries one.
                        state.message?.let { Text(L(it), color = MaterialTheme.colorScheme.primary) }
                        // Only a PENDING order gets the refresh and cancel actions.
                        if (state.order?.status == OrderStatus.PENDING) {
                            OutlinedButton(onClick = billing::refreshOrder, enabled = !state.busy) { Text(L("查询订单状态")) }
                            TextButton(onClick = billing::cancelOrder, enabled = !state.busy) { Text(L("取消该订单")) }
                        }
                        // The account entry: it shows the bound email in place of the hint and
                        // opens the account sheet.
                        Card(onClick = { showAccountSheet = true }) {
                            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(L("我已经购买过"), fontWeight = FontWeight.Bold)
                                Text(state.email ?: L("使用订单邮箱验证邮箱，再恢复牙记账号的有效方案。"),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    } else {
                        Text(L("支付暂时不可用"), style = MaterialTheme.typography.bodyLarge)
                        Text(
                            L("支付服务连接失败时无法显示套餐。登录、支持和已有权益不受影响。"),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Retry calls the same refresh as the initial effect; support opens
                            // the contact dialog with its hint cleared.
                            Button(onClick = { billing.refresh() }) { Text(L("重试")) }
                            TextButton(onClick = ::openSupport) { Text(L("联系客服")) }
                        }
                    }
                    // Static information card; the language row shows a fixed label and icon and
                    // has no click action.
                    Surface(
                        shape = RoundedCornerShape(22.dp),
                        color = MaterialTheme.colorScheme.surfaceContainer,
                    ) {
                        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                            Text(L("当前 Free 额度不限"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Text("UI Language", fontWeight = FontWeight.Bold)
                            Text(L("Pro 会跟随 App 设置，与系统语言保持一致"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Surface(
                                shape = RoundedCornerShape(14.dp),
                                color = MaterialTheme.colorScheme.surfaceContainerHigh,
                            ) {
                                Row(
                                    Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    Icon(
                                        painterResource(R.drawable.ic_settings_language),
                                        contentDescription = null,
                                        tint = Color.Unspecified,
                                    )
                                    Text(L("简体中文"), style = MaterialTheme.typography.bodyMedium)
                                }
                            }
                        }
                    }
                    Text(L("方案对比"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    // The summary card only raises the flag; the full comparison table opens in
                    // its own full-screen dialog below.
                    ProFeatureSummary(onClick = { showFeatures = true })
                }
            }
        }
        // Shown as a separate full-screen window on top of the main dialog, and closable both by
        // back/outside dismissal and by its own button.
        if (showFeatures) {
            Dialog(
                onDismissRequest = { showFeatures = false },
                properties = DialogProperties(usePlatformDefaultWidth = false),
            ) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = completionBackground(),
                ) {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        TextButton(onClick = { showFeatures = false }) { Text(L("关闭")) }
                        ProFeatureTable()
                    }
                }
            }
        }

        // The non-null product doubles as the "dialog open" flag; confirming clears it before
        // calling buy, so the dialog closes at once and the same product cannot be confirmed
        // twice.
        checkoutProduct?.let { product ->
            AlertDialog(
                onDismissRequest = { checkoutProduct = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            checkoutProduct = null
                            billing.buy(product)
                        },
                        enabled = !state.busy,
                    ) { Text(L("确认支付")) }
                },
                dismissButton = {
                    TextButton(onClick = { checkoutProduct = null }) { Text(L("取消")) }
                },
                title = { Text(L("确认购买")) },
                text = {
                    val price = java.text.NumberFormat
                        .getCurrencyInstance(appLocale())
                        .apply { currency = java.util.Currency.getInstance("CNY") }
                        .format(java.math.BigDecimal.valueOf(product.amountFen.toLong(), 2))
                    Text(price)
                },
            )
        }

        // The sheet hides while any other account flow is active, without clearing
        // showAccountSheet, so it comes back once those flows end if the flag is still true.
        if (showAccountSheet && !showHostedChallenge && !showCodeEntry && !deleteSubmitting && !changingEmail && !showEmailSignIn) {
            ModalBottomSheet(
                onDismissRequest = { showAccountSheet = false },
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = 22.dp, vertical = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // One row serves both states: signed out it opens the email sign-in screen,
                    // signed in it asks for logout confirmation instead of logging out at once.
                    AccountActionRow(
                        label = if (state.email == null) "登录" else "退出",
                        icon = if (state.email == null) R.drawable.ic_add else R.drawable.ic_visit_case,
                        enabled = true,
                    ) {
                        if (state.email == null) {
                            showAccountSheet = false
                            showEmailSignIn = true
                        } else confirmLogout = true
                    }
                    // Apple opens the URL that the controller supplies; Google hands an
                    // IntentSender, and a failed launch leaves the sheet as it is.
                    if (state.email == null) {
                        AccountActionRow("使用 Apple 登录", R.drawable.ic_forward, !state.busy) {
                            billing.signInWithApple { url -> launchSupport(Intent(Intent.ACTION_VIEW, url)) }
                        }
                        AccountActionRow("使用 Google 登录", R.drawable.ic_forward, !state.busy) {
                            billing.signInWithGoogle { sender ->
                                runCatching { context.startIntentSender(sender, null, 0, 0, 0) }
                            }
                        }
                        state.message?.let { Text(L(it), color = MaterialTheme.colorScheme.primary) }
                    }
                    AccountActionRow("隐私说明", R.drawable.ic_privacy_tip, true) {
                        showAccountSheet = false
                        showPrivacy = true
                    }
                    // The masked address is captured before the sheet closes so the verification
                    // screen keeps a fallback label if the account email disappears mid-flow.
                    if (state.email != null) {
                        AccountActionRow("修改邮箱", R.drawable.ic_pencil, true) {
                            frozenEmail = maskAccountEmail(state.email ?: "")
                            changingEmail = true
                            showAccountSheet = false
                        }
                    }
                    if (state.email != null) {
                        // Deletion clears changingEmail, so the shared verification screen opens
                        // in deleting mode even if an email change had been started.
                        AccountActionRow("注销账户", R.drawable.ic_clear, true) {
                            frozenEmail = maskAccountEmail(state.email ?: "")
                            deleteSubmitting = true
                            showAccountSheet = false
                            changingEmail = false
                        }
                    }
                    AccountActionRow("隐私政策", R.drawable.ic_terms, true) {
                        showAccountSheet = false
                        showSettings = true
                    }
                    // A second logout entry that goes through the same confirmation dialog,
                    // disabled while billing is busy.
                    if (state.email != null) {
                        Button(
                            onClick = { confirmLogout = true },
                            enabled = !state.busy,
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(22.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.errorContainer,
                                contentColor = MaterialTheme.colorScheme.onErrorContainer,
                            ),
                        ) {
                            Text(L("退出账号并断开权益"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }

        // The screen hides while the captcha or hosted challenge is up, but showEmailSignIn stays
        // true, so it returns when they close; submitting and message come straight from billing
        // state.
        if (showEmailSignIn && !showCaptcha && !showHostedChallenge) {
            EmailSignInScreen(
                email = emailAddress,
                onEmailChange = { emailAddress = it },
                busy = state.busy,
                message = state.message,
                onBack = {
                    billing.clearMessage()
                    showEmailSignIn = false
                },
                onPrivacy = { showSettings = true },
                onSend = { sendEmailCode(emailAddress) },
            )
        }

        if (showCodeEntry && !showHostedChallenge && !showCaptcha) {
            // Changing codeResendCount discards the remembered submit flags and restarts the
            // effect below, so a new code starts a clean attempt.
            key(codeResendCount) {
                var submittingCode by remember { mutableStateOf(false) }
                var clearAccountAfterLogin by remember { mutableStateOf(false) }
                // loginResult is read only after a code was submitted in this keyed instance, so a
                // true result from an earlier login does not close the dialog the moment it opens.
                val loginSuccessSignal = if (submittingCode) state.loginResult else null
                Dialog(
                    onDismissRequest = { if (!state.busy) showCodeEntry = false },
                    properties = DialogProperties(usePlatformDefaultWidth = false),
                ) {
                    // Runs again whenever the signal changes; only true closes code entry and
                    // sign-in, while false or null leaves the dialog open for another try.
                    LaunchedEffect(loginSuccessSignal) {
                        if (loginSuccessSignal == true) {
                            submittingCode = false
                            showCodeEntry = false
                            showEmailSignIn = false
                        }
                    }
                    // onVerify marks the submission before calling billing, so the login result
                    // from this call is the one the effect above reacts to.
                    HostedLoginCodeEntry(
                        email = emailAddress,
                        submitting = state.busy,
                        resendCount = codeResendCount,
                        testEntryAvailable = false,
                        onVerify = { code ->
                            submittingCode = true
                            billing.loginWithEmailCode(emailAddress, code)
                        },
                        onResend = { sendEmailCode(emailAddress) },
                        onEditEmail = { clearAccountAfterLogin = false; showCodeEntry = false },
                        onClose = { clearAccountAfterLogin = false; showCodeEntry = false },
                    )
                }
            }
        }
        // The support button leaves the privacy dialog open; the support dialog is declared later,
        // so it opens above it.
        if (showPrivacy) {
            AlertDialog(
                onDismissRequest = { showPrivacy = false },
                confirmButton = { TextButton(onClick = { showPrivacy = false }) { Text(L("我知道了")) } },
                title = { Text(L("隐私说明")) },
                text = {
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        Text(
                            L("登录时会向牙记账号服务发送邮箱和验证码；购买时发送商品编号、账号凭证及订单信息，用于核验付款和管理会员。点击微信支付后将调用腾讯微信 OpenSDK，由微信处理付款；牙记不获取你的支付密码或银行卡号。照片和治疗记录不会随登录或购买上传。你可以退出账号或申请注销，依法需要保存的交易记录按适用要求处理。"),
                        )
                        TextButton(onClick = ::openSupport) {
                            Text(L("客服"))
                        }
                    }
                },
            )
        }
        // The dialog closes only when an app or browser actually launched; every failure keeps it
        // open with a hint in supportMessage.
        if (showSupport) {
            AlertDialog(
                onDismissRequest = { showSupport = false },
                confirmButton = {
                    TextButton(onClick = {
                        val clipboard = context.getSystemService(ClipboardManager::class.java)
                        if (clipboard == null) {
                            supportMessage = "请长按上方链接复制。"
                            return@TextButton
                        }
                        clipboard.setPrimaryClip(
                            ClipData.newPlainText(L("企业微信客服"), customerSupportUrl)
                        )
                        val wechat = context.packageManager.getLaunchIntentForPackage("com.tencent.mm")
                        if (!launchSupport(wechat)) {
                            supportMessage = "链接已复制，请打开微信后粘贴。"
                            return@TextButton
                        }
                        showSupport = false
                    }) { Text(L("复制并打开微信")) }
                },
                dismissButton = {
                    TextButton(onClick = {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(customerSupportUrl))
                        if (launchSupport(intent)) showSupport = false
                        else supportMessage = "请长按上方链接复制。"
                    }) { Text(L("备用方式")) }
                },
                title = { Text(L("联系客服")) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(L("若浏览器反复跳转，请复制链接到微信的文件传输助手，再从微信内打开。"))
                        SelectionContainer {
                            Text(
                                customerSupportUrl,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        // The hint appears only after a failed attempt, and is cleared again by
                        // openSupport.
                        supportMessage?.let {
                            Text(L(it), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                },
            )
        }

        // Also runs once on entry; clearing the flag on sign-out stops a pending logout
        // confirmation from reappearing after a later sign-in sets state.email again.
        LaunchedEffect(state.email) {
            if (state.email == null) {
                confirmLogout = false
            }
        }

        // The email check hides the dialog the moment the account is gone, even before the effect
        // above clears the flag.
        if (confirmLogout && state.email != null) {
            AlertDialog(
                onDismissRequest = { confirmLogout = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            confirmLogout = false
                            billing.logout()
                        },
                        enabled = !state.busy,
                    ) { Text(L("仅退出账号")) }
                },
                dismissButton = {
                    TextButton(onClick = { confirmLogout = false }) { Text(L("留在账号中")) }
                },
                title = { Text(L("退出账号？")) },
                text = {
                    Text(
                        L("账号权益和云端服务将停止连接，但本机已保存的照片、备份和 AES 授权不会删除。如需清除这些数据，请先导出备份后使用“清除数据”。"),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                },
            )
        }
        // A missing email ends both flows, except when deleting and billing reports the deletion
        // message: e.g. after a successful delete, email is null but the message matches, so the
        // screen stays to show the result.
        if (deleteSubmitting || changingEmail) {
            val currentEmail = state.email
            if (currentEmail == null && (!deleteSubmitting || state.message != "牙记账号已注销")) {
                // The reset runs in an effect, not directly in the composition body, so the flags
                // change after this composition instead of during it.
                LaunchedEffect(Unit) { deleteSubmitting = false; changingEmail = false }
            } else {
        AccountVerificationScreen(
            deleting = deleteSubmitting,
            onBack = {
                deleteSubmitting = false
                changingEmail = false
            },
            onPrivacy = { showSettings = true },
            controller = billing,
            state = state,
            emailHint = if (changingEmail && state.loginMethod == "email" && currentEmail != null) currentEmail
                else currentEmail?.let { maskAccountEmail(it) } ?: frozenEmail,
        )
            }
        }
        // Opened from sign-in, code-verification and account-sheet links, and closed by the page's
        // own callback.
        if (showSettings) SettingsPage("隐私政策", { showSettings = false }) {
            Text(L("隐私政策"))
        }
    }

private fun maskAccountEmail(email: String): String {
    val local = email.substringBefore('@')
    val domain = email.substringAfter('@', "")
    return if (local.isNotEmpty() && domain.isNotEmpty()) "${local.first()}***@$domain" else "•••"
}

/**
 * The label is passed through L before display, so callers pass the raw key text; the whole
 * full-width button is the click target and the trailing arrow is decorative.
 */
@Composable
private fun AccountActionRow(
    label: String,
    icon: Int,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
    ) {
        Icon(
            painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
        )
        Spacer(Modifier.width(12.dp))
        Text(
            L(label),
            Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
        )
        Icon(
            painterResource(R.drawable.ic_forward),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }
}

@Composable
private fun ProFeatureTable() {
    // The list is rebuilt on every composition; each entry gives title, detail, Free value, Pro
    // value and icon, and the text fields are passed through L when drawn.
    val rows = listOf(
        ProRow("标准角度引导", "按统一角度拍摄，方便长期记录与对比。", "5 个", "9 个", R.drawable.ic_angle_photos),
        ProRow("照片调整", "重新移动、缩放和旋转已记录的照片。", "调整与预览", "保存结果", R.drawable.ic_crop),
        ProRow("高级对比工具", "滑动、叠加、参考线与叠影校准。", "示例体验", "完整使用", R.drawable.ic_compare),
        ProRow("回顾视频", "将同一角度、不同日期的照片生成为变化视频。", "—", "包含", R.drawable.ic_share),
        ProRow("照片量角度", "6 种参考量法，用于图像标注。", "示例体验", "完整使用", R.drawable.ic_angle),
        ProRow("付费项目与费用统计", "记录每笔费用，查看项目分布和累计支出。", "总额与示例", "分项与统计", R.drawable.ic_visit_case),
        ProRow("备份与恢复", "完整导出与导入，保存到你选择的位置。", "—", "完整使用", R.drawable.ic_settings_storage),
    )
    Card(shape = RoundedCornerShape(26.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(16.dp)) {
            Text("Free ${L("与")} Pro", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(L("只为真正影响记录体验的升级付费"), Modifier.padding(top = 6.dp, bottom = 20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // The 66 dp and 80 dp header widths must match the value cells in each row, or the
            // Free and Pro values drift out from under their headings.
            Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(L("核心差异"), Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
                Text("FREE", Modifier.width(66.dp), style = MaterialTheme.typography.labelMedium, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                Text("PRO", Modifier.width(80.dp), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
            }
            // A divider is drawn only before rows after the first, so no line sits above the first
            // row or below the last.
            rows.forEachIndexed { index, row ->
                if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f))
                Column(Modifier.padding(vertical = 18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.primary.copy(alpha = 0.09f)) {
                            Icon(painterResource(row.icon), null, Modifier.padding(12.dp).size(24.dp), tint = Color.Unspecified)
                        }
                        Column(Modifier.weight(1f)) {
                            Text(L(row.title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                            Text(L(row.detail), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.End) {
                        // The weighted spacer takes the free width, pushing the two fixed-width
                        // value cells to the right edge under their header columns.
                        Spacer(Modifier.weight(1f))
                        Text(L(row.free), Modifier.width(66.dp), textAlign = androidx.compose.ui.text.style.TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        Box(Modifier.width(80.dp), contentAlignment = Alignment.Center) {
                            Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)) {
                                Column(Modifier.padding(horizontal = 8.dp, vertical = 5.dp)) {
                                    // Every Pro cell shows the same confirm icon above its value
                                    // text, including rows whose Free value is a dash.
                                    Icon(painterResource(R.drawable.ic_confirm), null, Modifier.size(20.dp), tint = Color.Unspecified)
                                    Text(L(row.pro), textAlign = androidx.compose.ui.text.style.TextAlign.Center, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The whole card is one click target; it shows three fixed feature icons and a summary line, and
 * leaves opening the full table to the caller's onClick.
 */
@Composable
private fun ProFeatureSummary(onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Row(
            Modifier.padding(21.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(15.dp),
        ) {
            Surface(shape = RoundedCornerShape(17.dp), color = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)) {
                Row(
                    Modifier.padding(15.dp),
                    horizontalArrangement = Arrangement.spacedBy(15.dp),
                ) {
                    Icon(painterResource(R.drawable.ic_angle_photos), null, Modifier.size(25.dp), tint = Color.Unspecified)
                    Icon(painterResource(R.drawable.ic_compare), null, Modifier.size(25.dp), tint = Color.Unspecified)
                    Icon(painterResource(R.drawable.ic_visit_case), null, Modifier.size(25.dp), tint = Color.Unspecified)
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(L("查看全部 Pro 功能"), fontWeight = FontWeight.Bold)
                Text(L("角度拍摄、照片调整、高级对比、回顾视频、量角度、费用统计、备份与恢复"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            Icon(painterResource(R.drawable.ic_forward), null, tint = Color.Unspecified)
        }
    }
}

/** The round close button of the header. */
@Composable
private fun HeaderIconButton(iconRes: Int, contentDescription: String, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(painterResource(iconRes), contentDescription = contentDescription, modifier = Modifier.size(22.dp))
    }
}

/** Makes the column scroll and draws a thin bar at its right edge while it can scroll. */
private fun Modifier.simpleVerticalScrollbar(color: Color, thickness: Dp): Modifier = composed {
    val scroll = rememberScrollState()
    verticalScroll(scroll).drawWithContent {
        drawContent()
        if (scroll.maxValue > 0) {
            val visible = size.height - scroll.maxValue
            val bar = visible * visible / size.height
            val top = scroll.value + (visible - bar) * scroll.value / scroll.maxValue
            drawRect(color, Offset(size.width - thickness.toPx(), top), Size(thickness.toPx(), bar))
        }
    }
}

/**
 * The hosted page that checks the address before a code is sent; it runs like the account
 * captcha, and the token it yields is the challenge for [email].
 */
@Composable
private fun HostedEmailChallenge(email: String, onDismiss: () -> Unit, onVerified: (String, String) -> Unit) {
    AccountCaptcha(onClose = onDismiss) { challenge -> onVerified(email, challenge) }
}

/**
 * The six-digit code step of email sign-in. The code goes to [onVerify]; when the request ends
 * and this entry is still open, the code was refused, so the field shakes and clears for another
 * try (a success closes the entry from the caller).
 */
@Composable
private fun HostedLoginCodeEntry(
    email: String,
    submitting: Boolean,
    resendCount: Int,
    testEntryAvailable: Boolean,
    onVerify: (String) -> Unit,
    onResend: () -> Unit,
    onEditEmail: () -> Unit,
    onClose: () -> Unit,
) {
    var sent by remember { mutableStateOf(false) }
    var verdict by remember { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(submitting) {
        if (!submitting && sent) {
            sent = false
            verdict = false
        }
    }
    Box(Modifier.fillMaxSize()) {
        MorphOtpInput(
            email = email,
            onSubmit = { code ->
                verdict = null
                sent = true
                onVerify(code)
            },
            verified = verdict,
            onResend = onResend,
        )
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = onEditEmail, enabled = !submitting) { Text(L("修改邮箱"), color = Color.White) }
            TextButton(onClick = onClose, enabled = !submitting) { Text(L("关闭"), color = Color.White) }
        }
        if (submitting) LinearProgressIndicator(Modifier.align(Alignment.BottomCenter).fillMaxWidth())
    }
}
