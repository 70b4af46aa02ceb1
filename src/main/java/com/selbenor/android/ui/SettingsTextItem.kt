/*
 * Renders a titled settings card of body text for a lazy list, choosing the paragraph composable
 * from name and adding a mail-contact button for two specific name and title pairs. Every text
 * line goes through L before display.
 */
package com.selbenor.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.SettingsTextItem(title: String, text: String, name: String, context: Context) {
    SettingsGroup(title) {
        // Each source line passes through L separately and is rejoined with a blank line, so
        // "a\nb" becomes L("a"), two newlines, then L("b").
        val body = text.split("\n").joinToString("\n\n") { L(it) }
        // Only name "隐私政策" uses PrivacyPolicyParagraph; every other name falls back to plain Text
        // with the same padding.
        if ((name) == "隐私政策") PrivacyPolicyParagraph(body, modifier = Modifier.padding(18.dp)) else Text(body, modifier = Modifier.padding(18.dp))
        // The button appears only when both name and title match, so the same title under another
        // name shows no button.
        if ((name) == "使用说明" && (title) == "仍需帮助") {
            TextButton(
                onClick = {
                    runCatching {
                        // runCatching discards the failure thrown when no activity handles the
                        // SENDTO intent, so tapping without a mail app does nothing instead of
                        // crashing.
                        context.startActivity(
                            Intent(
                                (Intent.ACTION_SENDTO),
                                (Uri.parse("mailto:support@notes-app.example")),
                            ),
                        )
                    }
                },
                modifier = Modifier.padding(horizontal = 12.dp),
            ) { Text("联系我们") }
        }
        // Same guarded mail intent as above, shown only for the privacy text's contact section.
        if ((name) == "隐私政策" && (title) == "联系我们") {
            TextButton(
                onClick = {
                    runCatching {
                        context.startActivity(
                            Intent(
                                (Intent.ACTION_SENDTO),
                                (Uri.parse("mailto:privacy@notes-app.example")),
                            ),
                        )
                    }
                },
                modifier = Modifier.padding(horizontal = 12.dp),
            ) { Text("联系隐私反馈") }
        }
    }
}
