package com.dranevio.presentation.local.models

/**
 * One entry of the settings menu: its type gives the title, action runs when it is picked.
 */
data class PopupMenuModel(val type: MenuItemType, val action: () -> Unit)
