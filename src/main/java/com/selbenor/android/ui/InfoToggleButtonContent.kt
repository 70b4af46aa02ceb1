/*
 * Draws the icon and label inside the info toggle button. Both are chosen from the value read
 * through showsInfo.value, so they switch together whenever showsInfo changes and the button
 * recomposes.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.selbenor.android.R

internal class InfoToggleButtonContent(
    private val showsInfo: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        // While info is shown, the hidden-eye icon appears and offers to hide it; otherwise the
        // open eye appears. No content description is given.
        Icon(
            painterResource(if (showsInfo.value) R.drawable.ic_eye_hidden else R.drawable.ic_eye),
            null,
            Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(L(if (showsInfo.value) "隐藏信息" else "显示信息"))
    }
}
