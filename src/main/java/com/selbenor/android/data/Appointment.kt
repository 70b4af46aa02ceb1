/*
 * Models a visit record with optional itemized expenses, round-trips it through JSON and checks
 * its fields. fromJson fills missing keys with the same defaults as the constructor and then calls
 * validated, so a decoded record that breaks a rule throws instead of being returned. When
 * expenseItems is set, both json and withExpenses derive amount from the item total, so the stored
 * amount and the items cannot drift apart.
 */
package com.selbenor.android.data

import java.math.BigDecimal
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class Appointment(
    val id: String,
    val date: String,
    val completed: Boolean = false,
    val note: String = "",
    val status: String = if (completed) "past" else "upcoming",
    val adjustments: List<String> = emptyList(),
    val amount: String = "",
    val currency: String = "CNY",
    val expenseOnly: Boolean = false,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val contentLanguage: String? = null,
    val expenseItems: List<VisitExpense>? = null
) {
    // Without itemized expenses, a non-blank amount becomes a single legacy item in cents.
    val expenses: List<VisitExpense> get() = expenseItems ?: amount.takeIf(String::isNotBlank)?.let {
        // For example, "12.5" becomes 1250 cents; longValueExact throws ArithmeticException if a
        // fractional cent remains, as with "12.345".
        listOf(VisitExpense(id = id, categoryID = "legacy", amountMinor = BigDecimal(it).movePointRight(2).longValueExact()))
    }.orEmpty()

    val expenseTotal: Long? get() = VisitExpense.total(expenses)

    fun withExpenses(items: List<VisitExpense>): Appointment {
        val total = VisitExpense.total(items)
        // amount becomes the formatted total, or an empty string when the total is null; the items
        // are stored as given and are not validated here.
        return copy(amount = total?.let(VisitExpense::amountText).orEmpty(), expenseItems = items)
    }

    /**
     * Throws on the first broken rule, from UUID.fromString, LocalDate.parse or require, and
     * otherwise returns this same instance so it can be chained.
     */
    fun validated(): Appointment {
        UUID.fromString(id)
        // Parsing and then reprinting must give back the same string, so only the exact text
        // LocalDate prints is accepted.
        require(LocalDate.parse(date).toString() == date)
        require(status in listOf("upcoming", "past", "cleared"))
        // Because && binds tighter than ||, an empty amount passes; otherwise "12.5" passes, while
        // ".5" and "12.345" fail.
        require(amount.isEmpty() || amount.matches(Regex("[0-9]+(?:\\.[0-9]{1,2})?")) && BigDecimal(amount).signum() >= 0)
        require(currency.matches(Regex("[A-Z]{3}")))
        // An expense-only record may be past or cleared, but never upcoming.
        require(!expenseOnly || status != "upcoming")
        expenseItems?.let { items ->
            require(items.size <= 100 && items.map { it.id.lowercase(Locale.ROOT) }.distinct().size == items.size)
            items.forEach { it.validated() }
        }
        return this
    }

    fun json(): JSONObject = JSONObject()
        .put("id", id).put("date", date).put("completed", completed).put("note", note)
        .put("status", status).put("adjustments", JSONArray(adjustments))
        .put("amount", amount).put("currency", currency).put("expenseOnly", expenseOnly)
        .put("createdAt", createdAt).put("updatedAt", updatedAt)
        .put("contentLanguage", contentLanguage ?: JSONObject.NULL)
        .also { item -> expenseItems?.let { items -> item.put("expenseItems", JSONArray(items.map(VisitExpense::json))).put("amount", expenseTotal?.let(VisitExpense::amountText).orEmpty()) } }

    companion object {
        @Throws(JSONException::class)
        fun fromJson(item: JSONObject): Appointment {
            val adjustmentsArray = item.optJSONArray("adjustments") ?: JSONArray()
            return Appointment(
                item.getString("id"),
                item.getString("date"),
                item.optBoolean("completed"),
                item.optString("note"),
                item.optString("status", if (item.optBoolean("completed")) "past" else "upcoming"),
                (0 until adjustmentsArray.length()).map(adjustmentsArray::getString),
                item.optString("amount"),
                item.optString("currency", "CNY"),
                item.optBoolean("expenseOnly"),
                item.optLong("createdAt"),
                item.optLong("updatedAt"),
                if (item.isNull("contentLanguage")) null else item.optString("contentLanguage"),
                if (item.has("expenseItems")) VisitExpense.decode(item.getJSONArray("expenseItems")) else null
            ).validated()
        }
    }
}
