/*
 * Where a photo came from: the camera or the photo library.
 */
package com.selbenor.android.domain

enum class PhotoSource { CAMERA, PHOTO_LIBRARY }
