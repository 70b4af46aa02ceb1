/*
 * Loads the sample, passing true when pro access is disabled.
 */
package com.selbenor.android.ui

internal fun loadAngleSample(angle: AngleViewModel, access: ProAccess) {
    angle.loadSample(!access.enabled)
}
