/*
 * A mapper that ignores its item and always returns null.
 */
package com.selbenor.android.ui

object RecordsScreenNullKey : (Any?) -> Nothing? { override fun invoke(item: Any?) = null }
