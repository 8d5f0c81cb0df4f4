/*
 * Tests of the share screen: its previews, the free-plan offers, what share sends on each plan,
 * saving to the gallery behind a permission request, navigation, the settings menu, and
 * ShareFragmentViewModel's selection rules. The UI tests reach the screen through openShareScreen,
 * which empties the started-activity queue. Because of that, each sharedIntent() call reads the
 * chooser that the latest click started. A shared image is identified by its stream uri containing
 * "blended" or "backgroundless". The last two tests build the view model directly from Koin's
 * bindings, feed it bitmaps, and change the plan through setPlan.
 */
package com.dranevio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dranevio.data.billing.SubscriptionPlan
import com.dranevio.presentation.SaveButtonView
import com.dranevio.presentation.screens.share.ShareFragmentViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf

/** The intent inside the chooser that the share screen started last. */
private fun MainActivity.sharedIntent(): Intent {
    // The condition is already true, so this idles the main looper once, letting the chooser start
    // be recorded.
    idleUntil("chooser") { true }
    val chooser = shadowOf(this).nextStartedActivity
    // The share goes through a chooser, and the real send intent is inside it.
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    @Suppress("DEPRECATION")
    return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
}

/** Display names of the pictures in the device's gallery (Robolectric's fake MediaStore provider). */
private fun galleryNames(): List<String> {
    // Uses the Context bound in Koin to reach the content resolver.
    val resolver = koin<android.content.Context>().contentResolver
    val names = ArrayList<String>()
    resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.DISPLAY_NAME), null, null, null)
        ?.use { while (it.moveToNext()) names.add(it.getString(0)) }
    return names
}

/**
 * ACTION_SEND carries one EXTRA_STREAM uri and ACTION_SEND_MULTIPLE carries a list; both come back
 * as a list so the tests can count and index them.
 */
@Suppress("DEPRECATION")
private fun Intent.streams(): List<Uri> =
    if (action == Intent.ACTION_SEND) listOf(getParcelableExtra(Intent.EXTRA_STREAM)!!)
    else getParcelableArrayListExtra(Intent.EXTRA_STREAM)!!

@RunWith(AndroidJUnit4::class)
class ShareTest : WithStubServer() {
    @Test
    fun shareScreenShowsBothPreviewsAndFreePlanOffers() {
        withApp { activity ->
            openShareScreen(activity)
            assertTrue(activity.requireViewById<View>(R.id.backgroundless_preview).isShown)
            assertTrue(activity.requireViewById<View>(R.id.blended_preivew).isShown)
            assertTrue(activity.requireViewById<View>(R.id.ad_banner).isShown)
            assertTrue(activity.requireViewById<View>(R.id.purchase_btn).isShown)
        }
    }

    @Test
    fun shareSendsBlendedOnFreeAndTheSelectionOnPro() {
        withApp { activity ->
            openShareScreen(activity)
            val share = activity.requireViewById<View>(R.id.share_button)
            share.performClick()
            val free = activity.sharedIntent()
            assertEquals(Intent.ACTION_SEND, free.action)
            assertTrue(free.streams()[0].toString().contains("blended"))
            // The receiving app is granted read access to the shared uris.
            assertTrue(free.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

            setPlan(SubscriptionPlan.PRO)
            // On PRO with both previews still selected, share sends both images at once.
            share.performClick()
            val both = activity.sharedIntent()
            assertEquals(Intent.ACTION_SEND_MULTIPLE, both.action)
            assertEquals(2, both.streams().size)

            // Clicking the blended preview deselects it, leaving only the cut-out to share.
            activity.requireViewById<View>(R.id.blended_preivew).performClick()
            share.performClick()
            val bgless = activity.sharedIntent().streams()
            assertEquals(1, bgless.size)
            assertTrue(bgless[0].toString().contains("backgroundless"))
        }
    }

    @Test
    fun saveAsksPermissionThenSavesToPicturesAndLocks() {
        withApp { activity ->
            openShareScreen(activity)
            activity.requireViewById<View>(R.id.save_locally_button).performClick()
            // Idling lets the save click start its permission request.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            // An interrupted request answers with no permission at all: nothing is saved, the button asks again.
            shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null) }
            activity.requireViewById<View>(R.id.save_locally_button).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            // Reads the request made by the second click, which is the one answered below.
            val request = shadowOf(activity).lastRequestedPermission
            assertTrue(request.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            // The grant is recorded in the shadow application and then delivered to the activity
            // as a granted result.
            shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
            )
            val save = activity.requireViewById<SaveButtonView>(R.id.save_locally_button)
            // A disabled button marks that saving has finished and the button is locked.
            idleUntil("saved") { !save.isEnabled }
            // FREE saves the blended image only.
            val names = galleryNames()
            // Puts the names in the failure message so a wrong count shows what was saved.
            assertEquals(names.toString(), 1, names.size)
            assertTrue(names[0].startsWith("blended"))
            assertTrue(activity.requireViewById<View>(R.id.blended_saved_message).isShown)
            assertFalse(activity.requireViewById<View>(R.id.bgless_saved_message).isShown)
        }
    }

    @Test
    fun startOverGoesToChooserAndBackToProcessing() {
        withApp { activity ->
            openShareScreen(activity)
            // The back button returns to processing, where share still works.
            activity.requireViewById<View>(R.id.back_button).performClick()
            idleUntil("processing screen") { activity.currentDestination() == R.id.imageProcessingFragment }
            activity.requireViewById<View>(R.id.share_button).performClick()
            idleUntil("share screen") { activity.currentDestination() == R.id.shareFragment }
            activity.requireViewById<View>(R.id.start_over_button).performClick()
            idleUntil("choose-image screen") { activity.currentDestination() == R.id.chooseImageFragment }
        }
    }

    @Test
    fun settingsMenuFeedbackPurchaseAndBanner() {
        withApp { activity ->
            openShareScreen(activity)
            val shadow = shadowOf(activity)
            val mail = activity.settingsItem(0)
            assertEquals(Intent.ACTION_SENDTO, mail.action)
            assertEquals("mailto", mail.data!!.scheme)
            // The first recipient is the support address.
            assertEquals(activity.getString(R.string.support_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
            assertEquals(activity.getString(R.string.eula_web_url), activity.settingsItem(1).dataString)
            assertEquals(activity.getString(R.string.privacy_policy_url), activity.settingsItem(2).dataString)

            activity.requireViewById<View>(R.id.ad_banner).performClick()
            assertEquals("market://details?id=${BuildConfig.APPLICATION_ID}", shadow.nextStartedActivity.dataString)

            activity.requireViewById<View>(R.id.purchase_btn).performClick()
            idleUntil("purchase screen") { activity.currentDestination() == R.id.purchaseFragment }
            // Back from purchase returns to the share screen, and the feedback button must still
            // open the feedback screen.
            activity.onBackPressedDispatcher.onBackPressed()
            idleUntil("share screen") { activity.currentDestination() == R.id.shareFragment }
            openFeedback(activity)
        }
    }

    // ---- the view model's selection and plan rules ----

    private fun viewModel(plan: SubscriptionPlan, blended: Boolean = true): ShareFragmentViewModel {
        // The plan is set before the view model is built, so it starts on that plan.
        setPlan(plan)
        val koin = GlobalContext.get()
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // All three constructor arguments are resolved from Koin by type.
        return ShareFragmentViewModel(koin.get(), koin.get(), koin.get()).apply {
            // The same bitmap is passed as the cut-out and as the blended image; blended=false
            // passes an empty blended list.
            bitmapsObtained(listOf(bitmap), if (blended) listOf(bitmap) else emptyList())
        }
    }

    @Test
    fun proSelectsBothTogglesAndNeverUnselectsBoth() {
        val vm = viewModel(SubscriptionPlan.PRO)
        // On PRO with both previews selected, share sends both.
        vm.shareClicked()
        assertTrue(vm.shareBothImagesProperty.value)
        vm.onImagesShared("p")
        // Deselecting the cut-out leaves only the blended image, so the next click on it keeps it
        // selected: the two are never both unselected.
        vm.bglessPreviewClicked()
        vm.blendedPreviewClicked()
        assertEquals(false, vm.selectBglessPreviewProperty.value)
        assertEquals(true, vm.selectBlendedPreviewProperty.value)
        // This reverses the selection, so share then sends only the cut-out.
        vm.bglessPreviewClicked()
        vm.blendedPreviewClicked()
        vm.shareClicked()
        assertTrue(vm.shareBackgroundlessImageProperty.value)
        assertFalse(vm.shareBothImagesProperty.value)
    }

    @Test
    fun proWithoutBlendedSharesTheCutOutAndPlanChangeResetsSelection() {
        val vm = viewModel(SubscriptionPlan.PRO, blended = false)
        // With no blended image, the blended preview starts unselected and a click cannot select
        // it.
        assertEquals(false, vm.selectBlendedPreviewProperty.value)
        vm.blendedPreviewClicked()
        assertEquals(false, vm.selectBlendedPreviewProperty.value)
        vm.shareClicked()
        assertTrue(vm.shareBackgroundlessImageProperty.value)
        // Switching to FREE resets the cut-out selection to false.
        setPlan(SubscriptionPlan.FREE)
        assertEquals(false, vm.selectBglessPreviewProperty.value)
    }
}
