/*
 * Displays one feature as a centred title with a description below it, inside an animated content
 * transition. Both strings pass through L before display.
 */
package com.selbenor.android.ui.welcome

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selbenor.android.ui.L

@Composable
internal fun AnimatedContentScope.OrbitFeatureContent(features: List<Pair<String, String>>, index: Int) {
    // The index must lie within features, or the list access throws. Each pair holds the title
    // first and the description second.
    val (title, description) = features[index]
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = L(title),
            style = textStyle(20, FontWeight.SemiBold, Color.White.copy(alpha = 0.9f)),
            textAlign = TextAlign.Center,
        )
        // The description sits 6 dp below the title and is dimmer, at 0.6 alpha against 0.9.
        Text(
            text = L(description),
            modifier = Modifier.padding(top = 6.dp),
            style = textStyle(14, color = Color.White.copy(alpha = 0.6f), lineHeight = 19),
            textAlign = TextAlign.Center,
        )
    }
}
