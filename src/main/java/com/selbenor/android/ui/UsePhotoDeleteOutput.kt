/*
 * Deletes an output file and returns File.delete's true or false result.
 */
package com.selbenor.android.ui

import java.io.File

internal suspend fun usePhotoDeleteOutput(output: File) =
    output.delete()
