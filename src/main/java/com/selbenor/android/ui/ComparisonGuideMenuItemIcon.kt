/*
 * Draws a 22 dp menu-item icon. When checked, a check mark replaces the given drawable and is
 * never rotated; the rotation applies only to the unchecked drawable.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.selbenor.android.R

internal class ComparisonGuideMenuItemIcon(
    private val checked: Boolean,
    private val icon: Int,
    private val rotation: Float,
    private val destructive: Boolean,
    private val color: Color,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The tint does not depend on the checked state: destructive items use the supplied color
        // and all others use the theme's primary color.
        Icon(
            painter = painterResource(if (checked) R.drawable.ic_check else icon),
            contentDescription = null,
            modifier = Modifier.size(22.dp).rotate(if (checked) 0f else rotation),
            tint = if (destructive) color else MaterialTheme.colorScheme.primary,
        )
    }
}
