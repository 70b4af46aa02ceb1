/*
 * Draws a floating pill-shaped bottom bar with four tab items and a raised round add button, plus
 * a placeholder screen for the angle and compare modules. The caller owns the selected index and
 * the enabled flag. Each item compares its fixed id with that index to decide whether it is
 * highlighted, and a tap reports the id back through onSelect. The add button calls onNew. The
 * theme's dark flag picks one container color, which is used for both the bar and the button's
 * border ring.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.selbenor.android.R
import com.selbenor.android.ui.theme.LocalYaJiDarkTheme
import com.selbenor.android.ui.theme.BrandPrimary

/**
 * Stateless: nothing changes here until the caller passes a new selected value, and enabled turns
 * off the four tabs and the add button together.
 */
@Composable
fun MainNavigation(
    selected: Int,
    enabled: Boolean,
    onSelect: (Int) -> Unit,
    onNew: () -> Unit
) {
    val dark = LocalYaJiDarkTheme.current
    // The same color draws the 4dp border around the add button, so the ring matches the bar it
    // overlaps.
    val navContainerColor = if (dark) MaterialTheme.colorScheme.surfaceContainer else Color.White
    // The 96dp box holds the 80dp bar aligned to its bottom, which leaves 16dp above the bar. The
    // 72dp button aligns to the top, so it covers 0–72dp and crosses the bar's upper edge at 16dp.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 12.dp)
            .padding(bottom = 8.dp)
            .height(96.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp)
                .align(Alignment.BottomCenter),
            shape = CircleShape,
            color = navContainerColor,
            shadowElevation = 6.dp
        ) {
            // The Row has five equal weights: four tabs and one empty spacer. This puts the spacer
            // in the middle fifth, directly under the centered add button.
            Row(
                modifier = Modifier.padding(horizontal = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                NavigationItem(0, selected, R.drawable.ic_home, R.string.tab_home, enabled, onSelect, Modifier.weight(1f))
                NavigationItem(1, selected, R.drawable.ic_records, R.string.tab_records, enabled, onSelect, Modifier.weight(1f))
                Spacer(Modifier.weight(1f))
                // The ids count tabs only, not slots. So id 2 sits in the fourth slot, after the
                // spacer.
                NavigationItem(2, selected, R.drawable.ic_compare, R.string.tab_compare, enabled, onSelect, Modifier.weight(1f))
                NavigationItem(3, selected, R.drawable.ic_angle, R.string.tab_angle, enabled, onSelect, Modifier.weight(1f))
            }
        }
        // Round "new" button sitting on top of the bar's upper edge
        Surface(
            onClick = onNew,
            modifier = Modifier
                .size(72.dp)
                .align(Alignment.TopCenter),
            enabled = enabled,
            shape = CircleShape,
            color = BrandPrimary,
            contentColor = Color.White,
            shadowElevation = 8.dp,
            border = BorderStroke(4.dp, navContainerColor)
        ) {
            Icon(painterResource(R.drawable.ic_add), contentDescription = "New measurement", modifier = Modifier.size(30.dp))
        }
    }
}

/**
 * Draws one tab: an icon over a label. It is highlighted when id equals selected, and a tap passes
 * id to onSelect.
 */
@Composable
private fun NavigationItem(
    id: Int,
    selected: Int,
    icon: Int,
    label: Int,
    enabled: Boolean,
    onSelect: (Int) -> Unit,
    modifier: Modifier
) {
    val active = selected == id
    // The vertical padding sits outside the Surface, so the active highlight pill is inset 6dp
    // from the bar's edge.
    Surface(
        modifier = modifier.padding(vertical = 6.dp),
        shape = CircleShape,
        color = if (active) MaterialTheme.colorScheme.primaryContainer else Color.Transparent
    ) {
        Column(
            modifier = Modifier
                .selectable(
                    selected = active,
                    enabled = enabled,
                    role = Role.Tab,
                    onClick = remember(onSelect, id) { { onSelect(id) } }
                )
                .heightIn(min = 64.dp)
                .padding(vertical = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            val contentColor = if (active) {
                MaterialTheme.colorScheme.onPrimaryContainer
            } else {
                MaterialTheme.colorScheme.onSurface
            }
            // The icon has no description of its own. The selectable parent merges its children's
            // semantics, so the label text gives the tab its name.
            Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(26.dp), tint = contentColor)
            Text(
                text = stringResource(label),
                color = contentColor,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Shows a centered notice for a module that is not ready yet. isAngle true picks the angle icon
 * and text, and false picks the compare ones.
 */
@Composable
fun PendingModuleScreen(isAngle: Boolean, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxSize().padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(
            painterResource(if (isAngle) R.drawable.ic_angle else R.drawable.ic_compare),
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(20.dp))
        Text(
            text = stringResource(R.string.module_pending),
            style = MaterialTheme.typography.titleLarge
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = stringResource(if (isAngle) R.string.angle_pending else R.string.compare_pending),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
