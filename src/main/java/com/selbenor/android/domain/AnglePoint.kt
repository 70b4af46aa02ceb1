/*
 * A point whose bounded() clamps both coordinates into the range 0 to 1.
 */
package com.selbenor.android.domain

data class AnglePoint(val x: Float, val y: Float) { fun bounded()=copy(x=x.coerceIn(0f,1f),y=y.coerceIn(0f,1f)) }
