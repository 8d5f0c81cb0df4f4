/*
 * Tests of the first screen and of the ways into processing: the start destination, a gallery
 * pick, a camera capture, the settings menu and the views tied to the plan. The gallery and the
 * camera are played through Robolectric's shadow activity. It records each intent started for a
 * result, and the test answers that intent with a result code and data. The processing screen's
 * arguments are read back from the current back stack entry through ImageProcessingFragmentArgs.
 * The plan is switched through setPlan, and the free-plan views are checked before and after the
 * switch.
 */
package com.dranevio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dranevio.data.billing.SubscriptionPlan
import com.dranevio.presentation.screens.imageprocessing.ImageProcessingFragmentArgs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(AndroidJUnit4::class)
class FrameTest : WithStubServer() {
    @Test
    fun appStartsOnChooseImageScreen() {
        withApp { activity ->
            assertEquals(R.id.chooseImageFragment, activity.currentDestination())
            assertTrue(activity.findViewById<TextView>(R.id.gallery_btn)!!.isShown)
        }
    }

    @Test
    fun pickingOneImageOpensProcessingScreenWithIt() {
        // Written at writeTestPng's default size of 60x40.
        val image = writeTestPng("frame_pick.png")
        withApp { activity ->
            activity.pick(image)
            val args = ImageProcessingFragmentArgs.fromBundle(activity.args())
            // The image argument is an array even when only one image is picked.
            assertArrayEquals(arrayOf<Uri>(image), args.image)
            assertEquals("gallery", args.imageSource)
        }
    }

    @Test
    fun cameraPhotoOpensProcessingWithItsCutOut_cancelStays() {
        withApp { activity ->
            val shadow = shadowOf(activity)
            // Each call presses the camera button and returns the capture intent it started, so
            // each capture attempt can be answered on its own.
            fun capture(): Intent {
                activity.requireViewById<View>(R.id.camera_btn).performClick()
                return shadow.nextStartedActivityForResult.intent.also { assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, it.action) }
            }
            // A cancelled capture must leave the app on the choose-image screen.
            shadow.receiveResult(capture(), Activity.RESULT_CANCELED, null)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(R.id.chooseImageFragment, activity.currentDestination())

            // The host's camera: a photo written to the output uri it was given.
            val request = capture()
            @Suppress("DEPRECATION")
            val output = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            // Writes a 70x50 PNG into the output uri the app put in the request, as a camera app
            // would, before the result is delivered.
            activity.contentResolver.openOutputStream(output)!!.use { it.write(File(writeTestPng("photo.png", 70, 50).path!!).readBytes()) }
            shadow.receiveResult(request, Activity.RESULT_OK, null)
            idleUntil("processing screen") { activity.currentDestination() == R.id.imageProcessingFragment }
            assertEquals("camera", ImageProcessingFragmentArgs.fromBundle(activity.args()).imageSource)
            activity.waitThemes()
            // 70 is the width of the photo written above, not writeTestPng's default of 60, so
            // this proves the cut-out came from the captured photo.
            assertEquals(70, activity.processing().viewModel.backgroundlessImageProperty.value!!.width)
        }
    }

    @Test
    fun settingsItemsAndPlanViews() {
        withApp { activity ->
            val mail = activity.settingsItem(0)
            assertEquals(Intent.ACTION_SENDTO, mail.action)
            // The support mail's subject names the screen it was sent from.
            assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.contains("ChooseImageFragment"))
            assertEquals(activity.getString(R.string.eula_web_url), activity.settingsItem(1).dataString)
            assertEquals(activity.getString(R.string.privacy_policy_url), activity.settingsItem(2).dataString)

            // These three views are shown only on the free plan.
            val planViews = listOf(R.id.ad_banner, R.id.purchase_btn, R.id.iv_batch_crown)
            assertTrue(planViews.all { activity.isShown(it) })
            activity.requireViewById<View>(R.id.ad_banner).performClick()
            // The banner opens the store page for this app's own id.
            assertEquals("market://details?id=${BuildConfig.APPLICATION_ID}", shadowOf(activity).nextStartedActivity.dataString)
            setPlan(SubscriptionPlan.PRO)
            // After switching to PRO, all three views must be hidden.
            assertTrue(planViews.none { activity.isShown(it) })
        }
    }
}
