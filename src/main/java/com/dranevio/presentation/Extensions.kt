package com.dranevio.presentation

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.dranevio.R
import com.dranevio.data.providers.ImageProviderImpl

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

fun View.showWithAlphaAnimation(duration: Long) {
    animate().cancel()
    if (visibility != View.VISIBLE) alpha = 0f
    visibility = View.VISIBLE
    animate().alpha(1f).setDuration(duration).start()
}

fun View.hideWithAlphaAnimation(duration: Long) {
    animate().cancel()
    animate().alpha(0f).setDuration(duration).withEndAction {
        visibility = View.GONE
        alpha = 1f
    }.start()
}

/** Moves the view back and forth across its own width until clearAnimation is called. */
fun View.startHorizontalMovementAnimation(duration: Long) {
    val animation = TranslateAnimation(
        Animation.RELATIVE_TO_SELF, -1f,
        Animation.RELATIVE_TO_SELF, 1f,
        Animation.RELATIVE_TO_SELF, 0f,
        Animation.RELATIVE_TO_SELF, 0f
    )
    animation.duration = duration
    animation.repeatCount = Animation.INFINITE
    animation.repeatMode = Animation.REVERSE
    animation.interpolator = LinearInterpolator()
    startAnimation(animation)
}

fun Fragment.checkPermission(
    permission: String,
    onGranted: () -> Unit,
    onRequest: (String) -> Unit
) {
    if (ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED) {
        onGranted()
    } else {
        onRequest(permission)
    }
}

fun Fragment.showBasicErrorDialog() {
    showDialog(R.string.dialog_error_title, R.string.dialog_error_message, R.string.ok)
}

fun Fragment.showDialog(@StringRes title: Int, @StringRes message: Int, @StringRes button: Int) {
    AlertDialog.Builder(requireContext())
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(button) { dialog, _ -> dialog.dismiss() }
        .show()
}

fun Fragment.showErrorDialogWithRetry(error: String, retry: () -> Unit, cancel: () -> Unit) {
    AlertDialog.Builder(requireContext())
        .setTitle(R.string.dialog_error_title)
        .setMessage(error)
        .setCancelable(false)
        .setPositiveButton(R.string.dialog_retry) { _, _ -> retry() }
        .setNegativeButton(R.string.dialog_cancel) { _, _ -> cancel() }
        .show()
}

/** The user has refused the permission for good: offers to open the app's settings. */
fun Fragment.showPermissionDeniedAtAllDialog(permission: String) {
    val context = requireContext()
    AlertDialog.Builder(context)
        .setTitle(R.string.dialog_permission_denied_title)
        .setMessage(getString(R.string.dialog_permission_denied_message, permission))
        .setPositiveButton(R.string.dialog_open_settings) { _, _ ->
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", context.packageName, null)
            startActivity(intent)
        }
        .setNegativeButton(R.string.dialog_cancel) { dialog, _ -> dialog.dismiss() }
        .show()
}

fun Uri.getBitmapFromUri(context: Context): Bitmap = ImageProviderImpl(context).getBitmapFromUri(this)
