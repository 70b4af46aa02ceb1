/*
 * A rectangle given by an origin x, y, a width and a height.
 */
package com.selbenor.android.domain

data class GuideFrame(val x: Float, val y: Float, val width: Float, val height: Float)
