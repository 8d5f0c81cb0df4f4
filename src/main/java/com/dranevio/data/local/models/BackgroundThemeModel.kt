/*
 * A background theme entry: its key, shown title and selection flag.
 */
package com.dranevio.data.local.models

data class BackgroundThemeModel(
    val key: String,
    val title: String,
    val isSelected: Boolean = false
)
