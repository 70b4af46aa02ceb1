package com.selbenor.android.ui.welcome

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

import com.selbenor.android.R
import com.selbenor.android.ui.L

/**
 * 玻璃轨道中的语言图标。
 */
internal val languageIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_settings_language),
        contentDescription = L("语言"),
        tint = Color.White.copy(alpha = 0.8f),
    )
}
