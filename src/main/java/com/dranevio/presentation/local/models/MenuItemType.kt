/*
 * Kinds of settings menu entries; PopupMenuModel pairs each with an action.
 */
package com.dranevio.presentation.local.models

enum class MenuItemType { CONTACT_US, EULA, PRIVACY_POLICY }
