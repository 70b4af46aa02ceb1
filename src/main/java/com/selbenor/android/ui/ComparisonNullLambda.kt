/*
 * Function object that ignores its argument and always returns null.
 */
package com.selbenor.android.ui

private object ComparisonNullLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
