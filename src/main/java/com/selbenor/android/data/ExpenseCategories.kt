/*
 * Holds the preference keys, the preset categories with their reserved colors, and the rules that
 * turn a custom title into a category id. A custom id is "custom:" plus the title trimmed,
 * NFC-normalized and lowercased, so titles that differ only in case or surrounding spaces share
 * one id.
 */
package com.selbenor.android.data

import java.text.Normalizer
import java.util.Locale

object ExpenseCategories {
    const val namesKey = "visit.expenseCategories"
    const val deletedKey = "visit.deletedExpenseCategories"
    const val colorsKey = "visit.expenseCategoryColors"

    val presets = listOf(
        "adjustment" to "复诊调整",
        "aligners" to "领取新牙套",
        "scan" to "重新扫描",
        "assessment" to "检查费用",
        "attachments" to "附件调整",
        "elastics" to "橡皮筋调整",
        "supplies" to "用品购买",
        "treatment" to "矫治付款",
        "retainer" to "保持器",
        "other" to "其他"
    ).map { ExpenseCategory(it.first, it.second) }

    /**
     * legacy and total are reserved here although they are not presets, so colors never assigns
     * them another color.
     */
    val reserved = mapOf(
        "adjustment" to "5724F5",
        "aligners" to "45C7E6",
        "scan" to "33BA78",
        "assessment" to "FF8A5C",
        "attachments" to "E6C526",
        "elastics" to "E83E8C",
        "supplies" to "454FA3",
        "treatment" to "008580",
        "retainer" to "916640",
        "other" to "64748B",
        "legacy" to "B4B9C2",
        "total" to "738A2C"
    )

    fun customID(title: String) = "custom:" + title.trim()
        .let { Normalizer.normalize(it, Normalizer.Form.NFC).lowercase(Locale.ROOT) }

    /**
     * legacy and total have fixed titles. For any other id that is not a preset, the caller's
     * custom title is returned unchanged.
     */
    fun title(id: String, custom: String) = when (id) {
        "legacy" -> "历史未分类"
        "total" -> "本次费用"
        else -> presets.firstOrNull { it.id == id }?.title ?: custom
    }

    /**
     * Unlike deletableID, this accepts legacy and total, and it checks a custom id against the
     * title it was stored with.
     */
    fun validID(id: String, title: String) =
        id in setOf("total", "legacy") || presets.any { it.id == id } ||
            (title.isNotBlank() && id == customID(title))

    /**
     * A custom id counts only in canonical form: "custom:Taxi" fails because customID("Taxi") is
     * "custom:taxi". The limit of 87 is the 7-character prefix plus 80.
     */
    fun deletableID(id: String) = presets.any { it.id == id } ||
        (id.startsWith("custom:") && id.length > 7 && id.length <= 87 && id == customID(id.removePrefix("custom:")))
}
