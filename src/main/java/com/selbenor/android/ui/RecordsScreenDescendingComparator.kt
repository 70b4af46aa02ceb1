/*
 * Sorts triples by their first element in descending order, with nulls placed last.
 */
package com.selbenor.android.ui

class RecordsScreenDescendingComparator<T : Triple<*, *, *>> : Comparator<T> { override fun compare(a: T, b: T) = compareValues(b.first as Comparable<*>?, a.first as Comparable<*>?) }
