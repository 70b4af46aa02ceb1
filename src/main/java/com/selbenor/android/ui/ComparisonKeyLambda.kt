/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.selbenor.android.ui

private class ComparisonKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
