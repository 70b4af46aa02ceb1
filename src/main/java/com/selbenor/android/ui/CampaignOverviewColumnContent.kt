/*
 * Draws a feedback invitation with a bold title, an explanatory paragraph, a full-width button to
 * open the official profile, and a row with the contact email as selectable text beside a button
 * that starts an email. It is a composable ColumnScope extension function object, so it can be
 * passed where column content lambdas are expected. The context and shared status state flow into
 * the two click actions, which are remembered by context so recomposition reuses them.
 */
package com.selbenor.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Keeps only the context and status state, rebuilding the UI from them on each composition.
 */
internal class CampaignOverviewColumnContent(
    private val context: Context,
    private val statusState: MutableState<String>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(
        receiver: ColumnScope,
    ) {
        // Adds its own 16 dp padding and 8 dp gaps between children.
        Column(
            modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = L("建设性反馈，也可申请 Pro"),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = L("有具体的改进建议？欢迎联系牙记。建设性反馈或改进建议可申请领取 Pro，具体以官方回复为准。"),
            )
            // Click handlers are remembered per context instance
            val openProfile = remember(context) { OpenOfficialProfileAction(context, statusState) }
            Button(
                onClick = openProfile,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    text = L("查看小红书资料"),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the email text whatever width the TextButton leaves, so a long
                // address wraps instead of pushing the button out.
                SelectionContainer(
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        text = L("邮箱：") + " " + ContactEmail,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                val openEmail = remember(context) { OpenFeedbackEmailAction(context) }
                TextButton(
                    onClick = openEmail,
                ) {
                    Text(
                        text = L("写邮件"),
                    )
                }
            }
        }
    }
}
