/*
 * Builds the Compose screens for a December sharing campaign: an entry card, an overview page with
 * rules and links, and a page for redeeming an activity code. DecemberCampaignSettings holds one
 * saveable flag that picks the overview or the redeem page, and each page's back action either
 * clears the flag or closes the screen. The redeem page reads BillingController state as a flow
 * and calls refresh and redeemCampaignCode on it. Its local UI state is keyed on the session
 * account, email and account ID, so it resets when the signed-in user changes.
 */
package com.selbenor.android.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbenor.android.billing.BillingController
import com.selbenor.android.billing.CampaignRedemption
import java.time.LocalDate
import java.time.ZoneId

/**
 * Shown as-is, without going through L, so the tags keep the same text in every language.
 */
private const val campaignTags = "#牙记 #牙记十二月记录"
/**
 * Public so that both the entry card and the overview header show the same title.
 */
const val decemberCampaignTitle = "十二月，用牙记留下每一点变化"

private const val officialXiaohongshu = "https://social.example/official-profile"

/**
 * Fixed time zone for the campaign-phase checks, so the phase shown does not depend on the
 * device's own zone.
 */
private val campaignZone = ZoneId.of("Asia/Shanghai")

/**
 * The whole card is clickable, and the caller decides where the click leads.
 */
@Composable
internal fun CampaignEntryCard(onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
        Column(modifier = Modifier.padding(18.dp)) {
            Text(L(decemberCampaignTitle), fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onPrimaryContainer)
            Text(L("记录每一点进步，兑换少侠会卡"),
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Switches between the overview and the redeem page on one flag. The flag is held with
 * rememberSaveable, so it survives configuration changes. Going back from the redeem page only
 * clears the flag, while going back from the overview calls onClose.
 */
@Composable
internal fun DecemberCampaignSettings(
    billing: BillingController,
    onSignIn: () -> Unit,
    onClose: () -> Unit,
) {
    var redeemMode by rememberSaveable { mutableStateOf(false) }
    if (redeemMode) {
        CampaignRedeemPage(billing, onSignIn) { redeemMode = false }
    } else {
        CampaignOverview({ redeemMode = true }, onClose)
    }
}

/**
 * Redeem page driven by billing.state. Signed-out users see only a sign-in prompt. Signed-in users
 * see their membership card, their account ID with a copy button, and the code field with its
 * redeem button.
 */
@Composable
private fun CampaignRedeemPage(billing: BillingController, onSignIn: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val state by billing.state.collectAsState()
    val email = state.email
    val sessionAccount = state.sessionAccountId
    val accountId = state.accountId
    // The typed code resets only when the session account changes. The error, result and
    // refresh-failure flags below also reset when the email changes. The copied flag is keyed on
    // accountId, so a newly loaded ID shows the copy label again.
    var code by remember(sessionAccount) { mutableStateOf(TextFieldValue()) }
    var error by remember(sessionAccount, email) { mutableStateOf<String?>(null) }
    var redemption by remember(sessionAccount, email) { mutableStateOf<CampaignRedemption?>(null) }
    var refreshFailed by remember(sessionAccount, email) { mutableStateOf(false) }
    var copied by remember(accountId) { mutableStateOf(false) }

    // Signed in but the account id has not been loaded yet.
    LaunchedEffect(sessionAccount) {
        // The effect re-runs only when sessionAccount changes and reads accountId as it was at
        // that composition. It refreshes only for a signed-in session whose ID has not loaded yet.
        if (sessionAccount != null && accountId == null) {
            billing.refresh()
        }
    }

    SettingsPage(title = "兑换活动奖励", onClose = onBack) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (email == null) {
                Text(L("请先登录牙记账号，奖励将发放至当前账号。"))
                // This matches two exact message strings. Any other wording from billing will not
                // show the expired-login notice.
                if (state.message == "安卓会话已结束，请重新登录" || state.message == "登录已过期，请重新登录") {
                    Text(L("登录已失效，请重新登录后兑换"), color = MaterialTheme.colorScheme.error)
                }
                // Clearing the error before signing in keeps an old redemption error from showing
                // after the user comes back.
                Button(onClick = {
                    error = null
                    onSignIn()
                }, modifier = Modifier.fillMaxWidth()) {
                    Text(L("登录牙记账号"))
                }
            } else {
                ProValidityCard(state)
                // The latest receipt shows only when there is no result from this page yet. An
                // empty receipt list shows nothing, because firstOrNull returns null.
                if (redemption == null) {
                    state.campaignReceipts.firstOrNull()?.let { receipt ->
                        SettingsGroup("最近领取的活动奖励") {
                            Text(L(when (receipt.reward) { "MONTH" -> "月度会员"; "YEAR" -> "年度会员"; else -> "永久会员" }), modifier = Modifier.padding(16.dp))
                        }
                    }
                }
                Text(LF("当前账号：%s", email), style = MaterialTheme.typography.bodyMedium)
                SettingsGroup("牙记账号 ID") {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        if (accountId == null) {
                            // Falls back to a loading text when billing has no message. Retry is
                            // left to the button below.
                            Text(L(state.message ?: "正在获取账号 ID"))
                            OutlinedButton(onClick = { billing.refresh() }) { Text(L("重新获取")) }
                        } else {
                            Text(accountId, fontWeight = FontWeight.SemiBold)
                            // The copied flag is set after the clipboard call whether or not a
                            // ClipboardManager was returned.
                            OutlinedButton(onClick = {
                                context.getSystemService(ClipboardManager::class.java)
                                    ?.setPrimaryClip(ClipData.newPlainText("ID", accountId))
                                copied = true
                            }) {
                                Text(L(if (copied) "已复制" else "复制账号 ID"))
                            }
                        }
                    }
                }
                // The field is disabled while a redemption is in progress, so the code cannot
                // change under a running request.
                OutlinedTextField(
                    value = code,
                    onValueChange = { value ->
                        // Codes are at most 64 ASCII letters, digits or hyphens.
                        val trimmed = value.text.trim()
                        if (trimmed.length <= 64 &&
                            trimmed.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' }
                        ) {
                            // Any accepted edit clears the earlier result and refresh-failure
                            // flags, so a new code starts with no stale outcome shown.
                            code = value
                            error = null
                            redemption = null
                            refreshFailed = false
                        } else {
                            error = "请检查活动码格式"
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.redeemingCampaign,
                    label = { Text(L("活动码")) },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        autoCorrectEnabled = false,
                    ),
                    singleLine = true,
                )
                Text(L("活动权益从兑换时生效，与现有权益取更长有效期，不累计时长。已有更长权益时，有效期可能不变。"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
                // Three callbacks are passed to redeemCampaignCode: the first stores the result
                // and empties the field, the second shows the message as the error, and the
                // trailing one marks that the membership refresh failed.
                Button(onClick = {
                    error = null
                    refreshFailed = false
                    billing.redeemCampaignCode(code.text, { result ->
                        redemption = result
                        code = TextFieldValue()
                    }, { message ->
                        error = message
                    }) {
                        refreshFailed = true
                    }
                }, modifier = Modifier.fillMaxWidth(),
                    enabled = code.text.isNotBlank() && !state.redeemingCampaign) {
                    Text(L("兑换"))
                }
            }
            Text(L("活动码仅适用于安卓活动奖励；Apple 兑换码请前往 App Store 兑换。"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
            // Placed outside the signed-in branch, so a sign-in error still shows after the email
            // becomes null.
            error?.let { Text(L(it), color = MaterialTheme.colorScheme.error) }
            redemption?.let { result ->
                SettingsGroup(if (result.alreadyRedeemed) "该奖励已领取" else "兑换成功") {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(L(if (result.alreadyRedeemed) "该奖励已领取" else "兑换成功"))
                        if (refreshFailed) {
                            Text(L("会员状态刷新失败，请稍后重试"), color = MaterialTheme.colorScheme.error)
                            // The retry button is disabled while a redemption runs, so the two
                            // requests do not overlap.
                            Button(onClick = { billing.refresh() }, enabled = !state.redeemingCampaign) {
                                Text(L("刷新"))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Overview page. It shows a phase notice computed from today's date in the campaign zone, and
 * links out to the official profile and to a feedback email. Errors from opening the profile are
 * kept in status for this page only.
 */
@Composable
private fun CampaignOverview(onRedeem: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    var status by remember { mutableStateOf<String?>(null) }
    val today = LocalDate.now(campaignZone)
    // Order matters: a day on or after the end date also passes the isAfter check below, so the
    // end check must come first. A day after the submission cutoff but before the end gets the
    // second notice. Earlier days get null and show no notice.
    val phase = when {
        !today.isBefore(LocalDate.of(2027, 1, 1)) -> "活动已结束，已发布作品仍可完成审核与领奖"
        today.isAfter(LocalDate.of(2026, 12, 27)) -> "投稿已截止，可补交已发布作品链接"
        else -> null
    }

    // failure starts as the fallback text and is cleared only when startActivity returns. Either
    // caught exception leaves the fallback in place, and a success sets status to null, hiding an
    // earlier error.
    fun openOfficialProfile() {
        var failure: String? = "无法打开链接，请在小红书搜索官方账号 10000000000。"
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(officialXiaohongshu)))
            failure = null
        } catch (e: ActivityNotFoundException) {
            // The failure message is shown instead.
        } catch (e: SecurityException) {
            // The failure message is shown instead.
        }
        status = failure
    }

    // Only a missing mail app is handled; in that case the address is shown in a long toast.
    fun openFeedbackEmail() {
        try {
            context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@support.example")))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, L("反馈邮箱 feedback@support.example"), Toast.LENGTH_LONG).show()
        }
    }

    SettingsPage(title = "12 月分享活动", onClose = onBack) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Card(shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = settingsCardColor())) {
                Column(modifier = Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Column {
                        Text(L(decemberCampaignTitle), fontSize = 24.sp, lineHeight = 32.sp, fontWeight = FontWeight.Bold)
                        Text(L("测试版使用者分享活动"), color = MaterialTheme.colorScheme.primary)
                    }
                    Text(L("发布一条笔记，兑换 1 个月少侠会卡，参与更多发布也不额外叠加。"))
                    Button(onClick = { openOfficialProfile() },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
                        shape = RoundedCornerShape(18.dp)) {
                        Text(L("打开官方小红书"))
                    }
                    status?.let { Text(L(it), color = MaterialTheme.colorScheme.error) }
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                    // Screens narrower than 360dp get the smaller body style, so the tag line fits
                    // better.
                    val tagStyle = if (maxWidth < 360.dp) {
                        MaterialTheme.typography.bodyMedium
                    } else {
                        MaterialTheme.typography.bodyLarge
                    }
                    Text(campaignTags, color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold, style = tagStyle)
                }
                Text(L("活动期为 2026 年 12 月 1—31 日（北京时间）。"))
                Text(L("新作品投稿截至 12 月 27 日，28—31 日仅补交已发布作品链接。"))
                Text(L("vivo、OPPO 和官网下载版均可参加。"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Only present in the two late phases, since phase is null before the submission
                // cutoff.
                phase?.let { Text(L(it), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold) }
            }

            SettingsGroup("可以获得什么") {
                CampaignReward("大雁年历作品证书", "电子资格", "完成新作品审核后发放，适合用于发布素材或留作成就记录。")
                HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp))
                CampaignReward("少侠会卡 × 1 个月", "游玩权益", "对应同档月度权益；累计不叠加，不会隐藏消耗会卡。")
            }

            SettingsGroup("怎样参加") {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(L("1. 在 App 中选择自己喜欢、适合自己的年历。"))
                    Text(L("2. 发布展示自己使用体验的笔记。"))
                    Text(L("3. 填写作品链接并登记，即可审核领取。"))
                    TextButton(onClick = { openFeedbackEmail() }) {
                        Text(L("发送反馈邮件"))
                    }
                }
            }

            CampaignTextCard("三轮评选 · 北京时间", listOf(
                "第一轮 · 12 月 1—9 日",
                "第二轮 · 12 月 10—18 日",
                "第三轮 · 12 月 19—27 日",
                "按作品原始发布时间分轮，每轮 9 天。12 月 28—31 日仅补交已发布作品链接并收尾。第三轮审核和发奖可延续至 2027 年 1 月，结果以官方小红书公布为准。",
            ))
            // Only this card gets onRedeem, so its button is the only path from the overview to
            // the redeem page.
            CampaignTextCard("怎样评选与发奖", listOf(
                "评审综合真实使用体验、功能展示、个人评价和有效互动，互动数量并非唯一依据。",
                "已确认的奖励先发放。同次评选符合多个档次时发最高档，后续获更高档可继续领取。每人每档限领一次，已发奖励保留，会员时长以账号显示为准。",
                "安卓使用牙记活动码，iPhone 使用 Apple 官方兑换码。请向官方说明使用平台，同一作品只领取一种平台的奖励。兑换期限以具体活动码为准。",
            ), onRedeem)
            CampaignTextCard("活动说明", listOf(
                "购买互动、虚假账号或转载他人内容均不符合活动要求。请分享本人体验，避免将牙记描述为诊断或治疗工具。",
                "活动仅人工登记公开作品和发奖信息。官方转载作品会另行征求授权。牙记记录由你自行决定是否分享。",
                "活动由牙记开发者主办，Apple 不参与或赞助。无需购买，也无需给应用商店评分。",
            ))
        }
    }
}

/**
 * Renders each paragraph as its own Text. The redeem button is added only when onRedeem is
 * non-null.
 */
@Composable
private fun CampaignTextCard(title: String, paragraphs: List<String>, onRedeem: (() -> Unit)? = null) {
    SettingsGroup(title) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            paragraphs.forEach { Text(L(it)) }
            onRedeem?.let {
                Button(onClick = it, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                    Text(L("兑换少侠会卡"))
                }
            }
        }
    }
}

/**
 * The title has weight 1, so it takes the free width and wraps. This keeps the detail label pinned
 * at the row's right edge.
 */
@Composable
private fun CampaignReward(title: String, detail: String, note: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            Text(L(title), modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            Text(L(detail), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
        }
        Text(L(note), color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium)
    }
}
