/*
 * Content-type function that puts every item into one null type.
 */
package com.selbenor.android.ui

/** Default content type: every item maps to null. */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
