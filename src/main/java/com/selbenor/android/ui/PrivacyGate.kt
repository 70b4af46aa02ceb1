/*
 * Keeps the wrapped content hidden behind a consent dialog until the user agrees, then renders
 * only that content. PrivacyGate holds three pieces of remembered state: whether consent is given,
 * whether the full policy is open, and whether saving failed. The confirm button moves between
 * these states. The full policy view renders each section through PrivacyPolicyParagraph, which
 * turns one fixed web address inside the text into a tappable link.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

@Composable
fun PrivacyGate(
    initiallyAccepted: Boolean,
    saveConsent: () -> Boolean,
    onDecline: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Seeded only on first composition; because remember has no key, later changes to
    // initiallyAccepted are ignored.
    var accepted by remember { mutableStateOf(initiallyAccepted) }
    var showPolicy by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // Once accepted, neither the backdrop nor the dialog is composed any more.
    if (accepted) {
        content()
        return
    }
    // An empty full-screen surface paints the background colour so nothing shows behind the
    // dialog.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        content = {},
    )
    // The empty dismiss callback, together with disabled back press and outside taps, leaves
    // agreeing or declining as the only exits.
    AlertDialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
        title = { Text(L(if (showPolicy) "隐私政策" else "隐私政策与个人信息保护")) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (showPolicy) {
                    // Each entry is destructured as a heading and body pair, and each body goes
                    // through the link-aware paragraph.
                    helpSections("隐私政策").forEach { (heading, body) ->
                        Text(L(heading), style = MaterialTheme.typography.titleSmall)
                        PrivacyPolicyParagraph(L(body))
                    }
                } else {
                    Text(
                        L(
                            "牙记在本机保存你主动创建的正畸记录和照片，用于记录和对比。" +
                                "你主动开启相机时才会申请相机权限。请在使用前阅读隐私政策，了解" +
                                "信息处理方式和你的权利。",
                        ),
                    )
                    TextButton(onClick = { showPolicy = true }) { Text(L("阅读完整隐私政策")) }
                    if (failed) {
                        Text(L("无法保存设置"), color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (showPolicy) {
                    // In the policy view the confirm button acts as Back and only returns to the
                    // summary, without saving anything.
                    showPolicy = false
                } else if (saveConsent()) {
                    // Consent counts only when saveConsent reports success; a false result keeps
                    // the gate closed and shows the error line.
                    accepted = true
                } else {
                    failed = true
                }
            }) {
                Text(L(if (showPolicy) "返回" else "同意"))
            }
        },
        dismissButton = {
            if (!showPolicy) {
                // Decline is hidden while the policy is open, so the user must go back before
                // refusing.
                TextButton(onClick = onDecline) { Text(L("不同意")) }
            }
        },
    )
}

@Composable
fun PrivacyPolicyParagraph(text: String, modifier: Modifier = Modifier) {
    val url = "https://support.weixin.qq.com/cgi-bin/mmsupportacctnodeweb-bin/pages/RYiYJkLOrQwu0nb8"
    // Only the first occurrence is found; with no match the text is shown plain.
    val index = text.indexOf(url)
    if (index < 0) {
        Text(text = text, modifier = modifier)
        return
    }
    val linkStyle = SpanStyle(
        color = MaterialTheme.colorScheme.primary,
        textDecoration = TextDecoration.Underline,
    )
    // Turn the first occurrence of the URL into a clickable link.
    val annotated = buildAnnotatedString {
        // Splitting at index and at index plus the match length keeps the surrounding text
        // unchanged, e.g. index 5 with a 10-character match links characters 5 to 14.
        append(text.substring(0, index))
        withLink(LinkAnnotation.Url(url, TextLinkStyles(linkStyle))) {
            append(url)
        }
        append(text.substring(index + url.length))
    }
    Text(text = annotated, modifier = modifier)
}
