/*
 * Shows the swap drawable as an icon tinted with the caller's accent colour, with its description
 * passed through L.
 */
package com.selbenor.android.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import com.selbenor.android.R

@Composable
internal fun ComparisonSwapIcon(accent: Color) {
    Icon(
        painter = painterResource(R.drawable.ic_swap),
        contentDescription = L("交换照片显示顺序"),
        tint = accent,
    )
}
