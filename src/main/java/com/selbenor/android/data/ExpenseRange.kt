/*
 * Date filters for expenses, each with a display title, that check whether a date falls in an
 * inclusive range.
 */
package com.selbenor.android.data

import java.time.LocalDate

enum class ExpenseRange(val title: String) {
    ALL("全部时间"), MONTH("本月"), SIX_MONTHS("最近六个月"), YEAR("本年"), CUSTOM("自选日期");

    fun contains(date: LocalDate, today: LocalDate, start: LocalDate, end: LocalDate): Boolean {
        val from = when (this) {
            ALL -> LocalDate.MIN
            MONTH -> today.withDayOfMonth(1)
            // Current month plus the five before it, so a day in August starts from March 1.
            SIX_MONTHS -> today.withDayOfMonth(1).minusMonths(5)
            YEAR -> today.withDayOfYear(1)
            // Custom bounds may arrive in either order.
            CUSTOM -> minOf(start, end)
        }
        val to = when (this) { ALL -> LocalDate.MAX; CUSTOM -> maxOf(start, end); else -> today }
        return date >= from && date <= to
    }
}
