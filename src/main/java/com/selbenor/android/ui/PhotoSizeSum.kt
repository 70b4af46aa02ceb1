/*
 * Sums the on-disk byte sizes of the photo files referenced by saved records, resolving each
 * relative path through the view model.
 */
package com.selbenor.android.ui

import java.io.File
import kotlinx.coroutines.CoroutineScope

// Total size in bytes of the distinct photo files referenced by the saved records.
internal class PhotoSizeSum(private val state: RecordsState, private val vm: RecordsViewModel) : suspend (CoroutineScope) -> Long {
    override suspend fun invoke(scope: CoroutineScope): Long {
        // Deduplicating paths means a photo shared by two records is counted once.
        val paths = state.saved.flatMap { it.photos }.map { it.relativePath }.distinct()
        return paths.sumOf { File(vm.photoPath(it)).length() }
    }
}
