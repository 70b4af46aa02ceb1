/*
 * Key function that ignores its argument and returns null for every input.
 */
package com.selbenor.android.ui

object CompleteRecordScreenNullKey : Function1<Any?, Any?> {
	override fun invoke(item: Any?): Any? = null
}
