/*
 * Compose pieces for a record screen's help: an info button, a help card for the browse or edit
 * mode that stays hidden once closed, a guide row that can draw a sample day marker, and a
 * full-width guide dialog. The help card reads and writes its own preference flag. The dialog
 * passes the mode to its top bar and body.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selbenor.android.R
import com.selbenor.android.data.SafePreferences

@Composable
fun RecordInfoButton(onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(painterResource(R.drawable.ic_info), contentDescription = L("说明")) }
}

@Composable
fun RecordFirstHelp(browsing: Boolean, onGuide: () -> Unit) {
    // The mode picks the preference key, so browse and edit each keep their own closed flag; with
    // no stored value the card is shown.
    val settings = rememberAppSettings()
    val key = if (browsing) "recordsBrowseHelpDismissed" else "recordEditHelpDismissed"
    // Keying remember on the key re-reads the stored flag whenever browsing flips, instead of
    // carrying over the other mode's state.
    var dismissed by remember(key) { mutableStateOf(settings.preferences.getBoolean(key, false)) }
    // An early return draws nothing at all, so a closed card takes no space in the parent layout.
    if (dismissed) return
    Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(L(if (browsing) "记录浏览指南" else "记录编辑指南"), modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                // The flag is saved before the local state changes, so the card hides at once and
                // later reads of the same key start closed.
                IconButton(onClick = { SafePreferences.write(settings.preferences) { it.putBoolean(key, true) }; dismissed = true }) {
                    Icon(painterResource(R.drawable.ic_close), contentDescription = null)
                }
            }
            Text(
                L(if (browsing) "点击日期查看记录，切换上方模式浏览照片。可随时点击信息按钮查看完整指南。" else "点击信息字段直接编辑；照片可调整或重新拍摄，标签可编辑或左滑删除。"),
                style = MaterialTheme.typography.bodyMedium
            )
            TextButton(onClick = onGuide) { Text(L("查看完整指南")) }
        }
    }
}

@Composable
internal fun GuideRow(title: String, hint: String? = null, icon: Int = R.drawable.ic_info, tone: String? = null) {
    Row(
        Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // With no tone, the row shows a plain 26dp icon tinted with the primary color.
        if (tone == null) Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(26.dp), tint = MaterialTheme.colorScheme.primary)
        else {
            // Only "over" and "attention" use the over-limit color; every other tone uses the
            // primary color.
            val accent = if (tone == "over" || tone == "attention") WearOverLimitColor else MaterialTheme.colorScheme.primary
            Column(Modifier.width(38.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                // Tone "selected" fills the circle and draws the number in onPrimary; "over" and
                // "within" draw a 3dp ring; "dot", "attention" or any other tone leave the number
                // bare.
                Box(
                    Modifier.size(36.dp).then(if (tone == "selected") Modifier.background(accent, CircleShape) else if (tone in listOf("over", "within")) Modifier.border(3.dp, accent, CircleShape) else Modifier),
                    contentAlignment = Alignment.Center
                ) { Text("26", color = if (tone == "selected") MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface) }
                // "dot" and "attention" add a 5dp dot under the number, so "attention" is a bare
                // number with an over-limit dot.
                if (tone in listOf("dot", "attention")) Box(Modifier.size(5.dp).background(accent, CircleShape))
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Text(L(title), fontWeight = FontWeight.Medium)
            // A null hint leaves only the title in the text column.
            hint?.let { Text(L(it), color = formSecondaryColor(), style = MaterialTheme.typography.bodyMedium) }
        }
    }
}

@Composable
fun RecordGuideSheet(browsing: Boolean, aligner: Boolean, onClose: () -> Unit) {
    // Turning off the platform default width lets the dialog span the screen; a dismiss request
    // and the top bar both call onClose.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Only the body receives aligner; browsing goes to both the top bar and the body.
        Scaffold(containerColor = completionBackground(), topBar = { RecordGuideSheetTopBar(browsing, onClose) }) { RecordGuideSheetBody(browsing, aligner) }
    }
}

@Composable
private fun RecordGuideSheetTopBar(browsing: Boolean, onClose: () -> Unit) {
    TopAppBar(
        title = { Text(L(if (browsing) "记录浏览指南" else "记录编辑指南")) },
        navigationIcon = { IconButton(onClick = onClose) { Icon(painterResource(R.drawable.ic_close), contentDescription = L("关闭")) } },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = completionBackground()),
    )
}

/** The calendar's day marks come first when browsing; the wear rings are explained only in aligner mode. */
@Composable
private fun RecordGuideSheetBody(browsing: Boolean, aligner: Boolean) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).systemBarsPadding().padding(16.dp).padding(top = 64.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        if (browsing) {
            FormLabel(L("日历"))
            FormGroup {
                GuideRow("选中的日期", tone = "selected")
                GuideRow("有记录的日期", "日期下方的圆点表示当天有照片记录。", tone = "dot")
                GuideRow("需要关注", "红色圆点表示当天的标签需要关注。", tone = "attention")
                if (aligner) {
                    GuideRow("摘戴未超时", "圆环表示当天的摘戴时间在计划之内。", tone = "within")
                    GuideRow("摘戴超时", "红色圆环表示当天摘下的时间超过了计划。", tone = "over")
                }
            }
            FormLabel(L("浏览方式"))
            FormGroup {
                GuideRow("日历", "按日期查看记录和复诊。", R.drawable.ic_calendar_add)
                GuideRow("时间轴", "按时间顺序查看记录和复诊。", R.drawable.ic_records)
                GuideRow("大图", "逐条查看照片，可按角度筛选。", R.drawable.ic_layers)
                GuideRow("缩略图", "每行三张，快速浏览全部记录。", R.drawable.ic_grid)
            }
        } else {
            FormGroup {
                GuideRow("修改信息", "点击时间、牙套或治疗阶段即可修改。", R.drawable.ic_edit)
                GuideRow("照片", "点击照片查看大图，可保存到相册或删除；也可以添加更多照片。", R.drawable.ic_album)
                GuideRow("标签", "为记录添加标签，标出需要关注的情况。", R.drawable.ic_tag)
                GuideRow("删除记录", "删除后记录和照片都无法恢复。", R.drawable.ic_trash)
            }
        }
    }
}
