/*
 * Maps any item to a null key, ignoring its argument entirely.
 */
package com.selbenor.android.ui

private object PhotoNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
