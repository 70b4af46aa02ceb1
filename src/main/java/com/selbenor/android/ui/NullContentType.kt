/*
 * Content-type function that ignores its item and always returns null.
 */
package com.selbenor.android.ui

private object NullContentType {
    operator fun invoke(item: Any?): Nothing? = null
}
