/*
 * A key function that returns null for any item.
 */
package com.selbenor.android.ui

/** Default item key: no key for any item. */
object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
