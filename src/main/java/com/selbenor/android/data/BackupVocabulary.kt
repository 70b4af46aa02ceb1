/*
 * Holds the Chinese source strings for observation and adjustment labels, and maps displayed text
 * back to them. canonical turns text in any of six languages into its key, using the app's
 * translations and an optional embedded table. vocabulary builds such a table.
 */
package com.selbenor.android.data

import com.selbenor.android.ui.AppLanguage
import org.json.JSONException
import org.json.JSONObject

object BackupVocabulary {
    val observations = listOf(
        "牙齿疼痛", "咬合时疼", "冷热敏感", "摩擦或口腔溃疡", "颞下颌关节疼痛或弹响", "夜磨牙或晨起酸胀",
        "牙龈出血", "牙龈红肿", "牙龈疼痛", "牙龈外观变化", "牙面白色斑点", "牙面着色",
        "食物嵌塞", "清洁困难", "托槽松动", "弓丝扎嘴", "附件脱落", "牙套或保持器异常", "切端有空隙", "后牙咬不实",
        "这副特别紧", "戴不上去", "需要多咬咬胶", "取下很困难", "附件磨损", "附件边缘刮舌", "附件重新粘接",
        "牙套变色", "牙套有异味", "牙套开裂", "牙套丢失", "边缘割嘴", "今天戴够时间", "外出忘记戴回",
        "摘戴时间偏长", "夜间未佩戴", "更换到新一副", "复诊", "排齐阶段", "整平阶段", "扩弓阶段", "收缝阶段",
        "精细调整阶段", "保持阶段", "加力或换弓丝", "更换牙套", "精调重启", "其他变化"
    )
    val adjustments = mapOf(
        "new_aligners" to "领取新牙套", "attachments" to "附件调整", "rescan" to "重新扫描",
        "elastics" to "橡皮筋调整", "assessment" to "检查与评估", "archwire" to "更换弓丝",
        "brackets" to "调整托槽", "tad_placement" to "正畸支抗钉植入（骨钉）"
    )

    /**
     * An exact key match wins; otherwise the languages are tried in order, and the first key whose
     * translation or embedded entry equals the text is returned. Text with no match comes back
     * unchanged.
     */
    fun canonical(text: String, keys: Collection<String>, embedded: JSONObject? = null): String =
        if (text in keys) text else listOf("zh-Hans", "zh-Hant", "en", "ja", "ko", "es").firstNotNullOfOrNull { language -> keys.firstOrNull { AppLanguage.translateFor(it, language) == text || embedded?.optJSONObject(language)?.optString(it, it) == text } } ?: text

    /**
     * Only the adjustment values are included, so keys such as "new_aligners" are absent from
     * every language table.
     */
    @Throws(JSONException::class)
    fun vocabulary(): JSONObject = JSONObject().also { root -> listOf("zh-Hans", "zh-Hant", "en", "ja", "ko", "es").forEach { language -> root.put(language, JSONObject().also { table -> (observations + adjustments.values).forEach { table.put(it, AppLanguage.translateFor(it, language)) } }) } }
}
