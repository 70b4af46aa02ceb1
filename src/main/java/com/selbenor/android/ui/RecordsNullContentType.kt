/*
 * Content-type function that returns null for every item, giving all rows one type.
 */
package com.selbenor.android.ui

object RecordsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
