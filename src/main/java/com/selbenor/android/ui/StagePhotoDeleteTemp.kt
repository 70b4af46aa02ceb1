/*
 * Deletes a temporary file if present; a null file yields null rather than false.
 */
package com.selbenor.android.ui

import java.io.File

internal suspend fun stagePhotoDeleteTemp(temporary: File?) =
    temporary?.delete()
