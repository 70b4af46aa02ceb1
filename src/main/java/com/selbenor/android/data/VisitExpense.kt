/*
 * Models one visit expense, with amounts held as whole minor units and a payment state that
 * decides whether an amount may exist. fromJson rebuilds items from the keys json() writes and
 * always runs validated(), and decode adds list limits. parseMinor and amountText convert typed
 * text to and from minor units, and total sums paidMinor.
 */
package com.selbenor.android.data

import java.math.BigDecimal
import java.util.Locale
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

data class VisitExpense(
    val id: String = UUID.randomUUID().toString(),
    val categoryID: String,
    val customTitle: String = "",
    val amountMinor: Long? = null,
    val payment: String = "paid",
    val note: String = ""
) {
    val title: String get() = ExpenseCategories.title(categoryID, customTitle)
    /**
     * noCharge and included count as zero, while unrecorded yields null, so total skips that item.
     */
    val paidMinor: Long? get() = when (payment) {
        "paid" -> amountMinor
        "noCharge", "included" -> 0
        else -> null
    }

    fun validated(): VisitExpense {
        UUID.fromString(id)
        require(title.isNotBlank() && title.length <= 80 && note.length <= 2000)
        require(ExpenseCategories.validID(categoryID, customTitle))
        require(payment in listOf("paid", "noCharge", "included", "unrecorded"))
        // A paid item needs 0 to 99,999,999,999 minor units, and every other state must have no
        // amount.
        require(if (payment == "paid") amountMinor != null && amountMinor in 0..99_999_999_999 else amountMinor == null)
        return this
    }

    fun json(): JSONObject = JSONObject()
        .put("id", id).put("categoryID", categoryID).put("customTitle", customTitle)
        .put("amountMinor", amountMinor ?: JSONObject.NULL)
        .put("payment", payment).put("note", note)

    companion object {
        fun parseMinor(text: String): Long? {
            val value = text.trim().replace(',', '.')
            // The comma becomes a dot and the point shifts two places, so "12,5" gives 1250; a
            // sign, more than nine whole digits or three decimals give null.
            if (!Regex("""[0-9]{1,9}(?:\.[0-9]{1,2})?""").matches(value)) return null
            return runCatching { BigDecimal(value).movePointRight(2).longValueExact() }.getOrNull()
        }
        // 1250 gives "12.5" because trailing zeros are stripped.
        fun amountText(minor: Long): String = BigDecimal.valueOf(minor, 2).stripTrailingZeros().toPlainString()
        // Null when no item has a known amount, which differs from a zero total; addExact throws
        // on overflow.
        fun total(items: List<VisitExpense>): Long? = items.mapNotNull { it.paidMinor }.takeIf { it.isNotEmpty() }?.fold(0L) { sum, value -> Math.addExact(sum, value) }
        fun fromJson(value: JSONObject): VisitExpense {
            val amount = if (value.isNull("amountMinor")) null else (value.get("amountMinor") as? Number ?: throw IllegalArgumentException("Failed requirement."))
                .let { BigDecimal(it.toString()).longValueExact() }
            return VisitExpense(value.getString("id"), value.getString("categoryID"), value.optString("customTitle"), amount, value.getString("payment"), value.optString("note")).validated()
        }
        fun decode(array: JSONArray): List<VisitExpense> {
            val values = (0 until array.length()).map { fromJson(array.getJSONObject(it)) }
            // Allows at most 100 items, with ids unique ignoring case.
            require(values.size <= 100 && values.map { it.id.lowercase(Locale.ROOT) }.distinct().size == values.size)
            return values
        }
    }
}
