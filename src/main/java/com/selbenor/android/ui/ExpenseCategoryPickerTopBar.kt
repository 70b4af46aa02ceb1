/*
 * Top app bar for the expense category picker: a centred title, with a leading toolbar button that
 * calls onClose. The container uses the theme background colour instead of the default bar colour.
 */
package com.selbenor.android.ui

import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable

@Composable
internal fun ExpenseCategoryPickerTopBar(onClose: () -> Unit) {
        CenterAlignedTopAppBar(
            title = { Text("选择类别") },
            navigationIcon = { VisitToolbarButton("取消", onClose) },
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = MaterialTheme.colorScheme.background)
        )
    }
