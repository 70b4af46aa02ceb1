/*
 * Key function that ignores its item and always returns null.
 */
package com.selbenor.android.ui

private object NullKey {
    operator fun invoke(item: Any?): Nothing? = null
}
