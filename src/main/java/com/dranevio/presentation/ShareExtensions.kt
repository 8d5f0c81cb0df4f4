package com.dranevio.presentation

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.PopupMenu
import androidx.fragment.app.Fragment
import com.dranevio.R
import com.dranevio.presentation.local.models.MenuItemType
import com.dranevio.presentation.local.models.PopupMenuModel

/**
 * Shows the items under anchor, titled by their type; picking one runs its action.
 */
fun Fragment.openSettingsPopUp(anchor: View, items: List<PopupMenuModel>) {
    val popup = PopupMenu(requireContext(), anchor)
    items.forEachIndexed { index, item ->
        val title = when (item.type) {
            MenuItemType.CONTACT_US -> R.string.menu_contact_us
            MenuItemType.EULA -> R.string.menu_eula
            MenuItemType.PRIVACY_POLICY -> R.string.menu_privacy_policy
        }
        popup.menu.add(0, index, index, title)
    }
    popup.setOnMenuItemClickListener { menuItem ->
        items[menuItem.itemId].action()
        true
    }
    popup.show()
}

/**
 * An e-mail to the support address; the subject names the screen it was written from.
 */
fun Fragment.openEmailClient(source: String) {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
        putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.support_email)))
        putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_email_subject, source))
    }
    startActivity(intent)
}

fun Fragment.openExternalUrl(url: String) {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/** The settings menu: contact us, EULA, privacy policy. */
fun Fragment.initMenuItems(source: String): List<PopupMenuModel> {
    return listOf(
        PopupMenuModel(MenuItemType.CONTACT_US) {
            // The screen name is passed to the email client as its source label.
            openEmailClient(source)
        },
        PopupMenuModel(MenuItemType.EULA) {
            openExternalUrl(getString(R.string.eula_web_url))
        },
        PopupMenuModel(MenuItemType.PRIVACY_POLICY) {
            openExternalUrl(getString(R.string.privacy_policy_url))
        }
    )
}
