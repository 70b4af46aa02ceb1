/*
 * Draws the verification screen for deleting the account or changing the bound email, using
 * billing state and mutable holders that the caller owns. The heading and notices depend on
 * deleting. After them, exactly one of four branches appears, checked in order: the verification
 * card, the Google confirmation card, the older-style delete button, or a fallback message. The
 * screen only writes into the passed-in holders (new email, digits, challenge id, captcha flag,
 * confirmed flag), and the caller reacts to them. While state.busy is true, every control except
 * the privacy and Apple subscription links is disabled.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selbenor.android.billing.BillingState

/**
 * The operation values "email_change", "account_delete" and "apple_delete" choose the wording
 * shown. Any other value falls through to the generic email text. emailHint is shown only for
 * "account_delete".
 */
@Composable
private fun AccountVerificationSurface(
    onBack: () -> Unit,
    state: BillingState,
    deleting: Boolean,
    uriHandler: UriHandler,
    onPrivacy: () -> Unit,
    canVerify: Boolean,
    googleDeletion: Boolean,
    legacyDeletion: Boolean,
    operation: String,
    emailHint: String,
    newEmailState: MutableState<String>,
    digitsState: MutableState<String>,
    challengeIdState: MutableState<String>,
    showCaptchaState: MutableState<Boolean>,
    confirmedState: MutableState<Boolean>,
    ) { Surface(modifier = Modifier.fillMaxSize()) {
    // Modifiers apply in order, so the status-bar, navigation-bar and keyboard insets shrink the
    // area before verticalScroll. The scroll viewport therefore stays above the keyboard, and the
    // 24.dp padding applies inside the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Back is blocked while a request is running (state.busy), the same as the other actions.
        TextButton(onClick = onBack, enabled = !state.busy) { Text(L("返回")) }
        Text(
            L(if (deleting) "注销牙记账号" else "更换绑定邮箱"),
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold,
        )
        if (deleting) {
            Text(L("注销后，牙记账号会被删除，会员绑定也会解除。"))
            Text(L("本机正畸记录会保留"))
            // These Apple subscription notes depend only on appleBound, not on loginMethod or
            // operation.
            if (state.appleBound) {
                Text(L("App Store 购买按原有效期使用"))
                Text(L("如需停止自动续费，请在 Apple 订阅设置中取消。"))
                TextButton(
                    onClick = { uriHandler.openUri("https://support.apple.com/zh-cn/118428") },
                ) { Text(L("managesubscriptions")) }
            }
            TextButton(onClick = onPrivacy) { Text(L("隐私")) }
        } else {
            Text(L("会员绑定保持原样"))
        }
        when {
            // The when takes the first true flag, so if both canVerify and googleDeletion are
            // true, only this card is shown.
            canVerify -> Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(L("验证方式"))
                    Text(
                        when (operation) {
                            "email_change" -> "需要通过当前邮箱完成身份验证后，才能更换绑定邮箱。"
                            "apple_delete" -> "Apple 登录需要使用 Apple 重新验证后才能继续。"
                            else -> "需要通过当前登录邮箱完成身份验证后，才能继续。"
                        },
                        )
                    // A blank state.email is replaced by the not-logged-in label. For
                    // "apple_delete" the Text is still composed, with an empty string.
                    Text(
                        when (operation) {
                            "email_change" -> "当前邮箱：${state.email.ifBlank { L("未登录") }}"
                            "account_delete" -> {
                                val loginEmail = state.email.ifBlank { L("未登录") }
                                "验证邮箱：$loginEmail"
                            }
                            "apple_delete" -> ""
                            else -> "登录邮箱：${state.email.ifBlank { L("未登录") }}"
                        },
                        )
                    if (operation == "account_delete") {
                        Text(emailHint)
                    }
                    if (operation == "email_change") {
                        OutlinedTextField(
                            value = newEmailState.value,
                            onValueChange = { newEmailState.value = it.trim().lowercase() },
                            label = { Text(L("新邮箱")) },
                            leadingIcon = { Icon(Icons.Outlined.Email, contentDescription = null) },
                            singleLine = true,
                            enabled = !state.busy,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // Enabled only when not busy and, for "email_change" only, when the new email
                    // is non-blank. Clearing digits and challenge id before raising the captcha
                    // flag means nothing from an earlier attempt is still in those holders when
                    // the captcha opens.
                    Button(
                        onClick = {
                            // A fresh challenge starts behind the captcha
                            digitsState.value = ""
                            challengeIdState.value = ""
                            showCaptchaState.value = true
                        },
                        enabled = !state.busy && (operation != "email_change" || newEmailState.value.isNotBlank()),
                    ) {
                        Text(
                            when (operation) {
                                "apple_delete" -> "使用 Apple 验证"
                                "account_delete" -> "发送验证码"
                                else -> "继续"
                            },
                            )
                    }
                }
            }
            googleDeletion -> Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(L("确认注销 Google 登录账号"))
                    Text(L("这会删除牙记后端账号和会员绑定，并同步删除 Google +"))
                    // Only sets confirmedState, and deletion itself does not start here. The
                    // button uses the theme's error color.
                    Button(
                        onClick = { confirmedState.value = true },
                        enabled = !state.busy,
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                    ) { Text(L("注销账号")) }
                }
            }
            // Sets the same confirmed flag as the Google card, but as a bare button without the
            // card or the error color.
            legacyDeletion -> Button(onClick = { confirmedState.value = true }, enabled = !state.busy) { Text(L("注销账号")) }
            else -> Text(
                L(
                    if (state.loginMethod == "apple") {
                        "请在 iOS 的牙记账号管理中，通过原登录方式验证并注销。"
                    } else {
                        "正在读取账号验证方式，请稍后重试。"
                    },
                ),
            )
        }
        // The progress bar follows state.busy directly and needs no separate flag.
        if (state.busy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // A null message shows nothing, and a non-null one is shown every time this recomposes.
        state.message?.let {
            Text(L(it))
        }
    }
}
}
