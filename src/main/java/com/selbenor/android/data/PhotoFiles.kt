/*
 * Manages a flat photo directory, accepting only names of the expected pattern so paths stay
 * inside it, and deletes unreferenced files during reconcile.
 */
package com.selbenor.android.data

import java.io.File
import java.io.IOException

class PhotoFiles(val directory: File) {
    /**
     * A 36-character hex-and-hyphen id, optionally -thumb, with an image extension and optional
     * .part, or the id with .source.
     */
    private val validName = Regex("[0-9a-f-]{36}(?:-thumb)?\\.(?:jpg|jpeg|png|heic)(?:\\.part)?|[0-9a-f-]{36}\\.source")

    init {
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Cannot create photo directory")
    }

    fun file(name: String): File {
        require(validName.matches(name)) { "Invalid photo path" }
        return File(directory, name)
    }

    /**
     * Empty files count as missing.
     */
    fun exists(name: String) = file(name).let { it.isFile && it.length() > 0L }

    fun reconcile(referenced: Set<String>): Boolean {
        val files = directory.listFiles() ?: throw IOException("Cannot list photos")
        var complete = true
        files.forEach { candidate ->
            if (candidate.isFile && validName.matches(candidate.name) && candidate.name !in referenced) {
                // A failed delete doesn't stop the sweep; it only makes the result false.
                if (!candidate.delete()) complete = false
            }
        }
        return complete
    }
}
