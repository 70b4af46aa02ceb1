/*
 * Shows a full-screen dialog where the user types an email address and asks for a sign-in code.
 * The composable holds no state of its own: the caller owns email, busy and message and receives
 * edits and actions through the callbacks. While busy is true, every path out or forward is
 * blocked: dismissal, back, editing and sending. A progress bar shows instead, and any
 * caller-supplied message appears under the send button.
 */
package com.selbenor.android.ui

import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
internal fun EmailSignInScreen(
    email: String,
    onEmailChange: (String) -> Unit,
    busy: Boolean,
    message: String?,
    onBack: () -> Unit,
    onPrivacy: () -> Unit,
    onSend: () -> Unit
) {
    // Dismissal through the system back gesture or an outside tap is ignored while busy, so a
    // request in flight cannot be abandoned this way. Turning off the platform default width lets
    // the Surface below fill the whole screen.
    Dialog(
        onDismissRequest = {
            if (!busy) onBack()
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(modifier = Modifier.fillMaxSize()) {
            // The status, navigation and keyboard padding are applied before verticalScroll, so
            // the scrolling area stays clear of the system bars and the keyboard. The 24.dp
            // padding comes after the scroll, so it pads the content inside the scroll rather than
            // shrinking the viewport.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                FilledTonalIconButton(onClick = onBack, enabled = !busy) {
                    Icon(Icons.Outlined.ArrowBack, contentDescription = L("返回"))
                }
                Spacer(Modifier.height(16.dp))
                Text(L("牙记账号"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
                Text(L("邮箱登录"), style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
                Text(L("我们会发送六位验证码，无需设置密码。"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(6.dp))
                Text(L("邮箱地址"), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                // Each keystroke goes to onEmailChange untrimmed, and this screen shows whatever
                // email the caller passes back. Trimming happens only in the send button's enable
                // check.
                OutlinedTextField(
                    value = email,
                    onValueChange = onEmailChange,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    textStyle = MaterialTheme.typography.bodyLarge.copy(textAlign = TextAlign.Center),
                    placeholder = { Text("name@example.com") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                    shape = MaterialTheme.shapes.large,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                        unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                        unfocusedBorderColor = Color.Transparent
                    )
                )
                FilledTonalButton(
                    onClick = onSend,
                    enabled = !busy && email.trim().length <= 254 && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches(),
                    modifier = Modifier.align(Alignment.End)
                ) {
                    Text(L("发送验证码"))
                }
                if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                // A null message shows nothing, and any other value is passed through L before
                // display.
                message?.let { Text(L(it), color = MaterialTheme.colorScheme.onSurfaceVariant) }
                Text(
                    L("牙记会使用邮箱地址发送验证码。"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                TextButton(onClick = onPrivacy, contentPadding = PaddingValues(0.dp)) {
                    Text(L("了解隐私政策"))
                }
            }
        }
    }
}
