/*
 * Stages of the capture flow, stored by name in saved session JSON.
 */
package com.selbenor.android.data

enum class CaptureStep { SELECT, CAPTURE, REVIEW }
