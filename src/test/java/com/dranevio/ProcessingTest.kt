/*
 * Tests of the processing screen: the cut-out, the theme and preview lists, custom backgrounds
 * with their storage permission, the no-background toggle, server failures and the applyMask
 * helper. Most tests pick a generated PNG and wait for the themes through the support helpers.
 * They then click list items and wait on view model properties such as imagePreviewsListProperty,
 * blendedImageProperty and selectedBackgroundPreviewProperty. Server failures are made by stopping
 * the stub server and pointing the dranevio.api.url property either at a port with no listener or
 * at a server that answers 500. In the retry test, a new stub server started on that same port
 * lets the retry succeed. Two tests run without the app: one drives BackgroundPreviewAdapter in a
 * bare RecyclerView, and one checks applyMask pixel by pixel.
 */
package com.dranevio

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dranevio.data.local.models.BackgroundPreviewModel
import com.dranevio.domain.repos.CustomBackgroundRepo
import com.dranevio.presentation.adapters.BackgroundPreviewAdapter
import com.dranevio.presentation.screens.imageprocessing.ImageProcessingFragment
import com.dranevio.presentation.screens.imageprocessing.applyMask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

@RunWith(AndroidJUnit4::class)
class ProcessingTest : WithStubServer() {
    @Test
    fun pickOneImage_cutOutThemesAndTitle_closeGoesBack() {
        withApp { activity ->
            val vm = activity.pickAndWaitThemes(writeTestPng("p1.png"))
            // Nine themes; the last one, index 8, is the one the custom-background tests open.
            assertEquals(9, activity.recycler(R.id.themes_list).adapter!!.itemCount)
            assertEquals(activity.getString(R.string.image_processing_finished_toolbar_title),
                activity.findViewById<TextView>(R.id.toolbar_title)!!.text.toString())
            // 60 is writeTestPng's default width, so the cut-out keeps the picked image's size.
            assertEquals(60, vm.backgroundlessImageProperty.value!!.width)
            activity.findViewById<View>(R.id.close_button)!!.performClick()
            idleUntil("back") { activity.currentDestination() == R.id.chooseImageFragment }
        }
    }

    @Test
    fun themesAndPreviews_freeSharesPaidAsksForPurchase() {
        withApp { activity ->
            val vm = activity.pickAndWaitThemes(writeTestPng("p2.png"))
            activity.clickItem(R.id.themes_list, 1)
            // Once the second theme is selected, the previews' paths switch to that theme's nature
            // folder.
            idleUntil("nature previews") { vm.imagePreviewsListProperty.value.first().path.contains("nature/") }
            assertEquals(listOf("nature"), vm.themesListProperty.value.filter { it.isSelected }.map { it.key })
            activity.clickItem(R.id.backgrounds, 0)
            activity.waitBlend()
            assertTrue(activity.isShown(R.id.share_button))
            // Only the clicked first preview is marked selected.
            assertEquals(listOf(0), vm.imagePreviewsListProperty.value.indices.filter { vm.imagePreviewsListProperty.value[it].isSelected })
            activity.clickItem(R.id.backgrounds, 2)   // paid_3_triangle
            // A paid preview swaps the share button for the purchase button.
            idleUntil("purchase button") { activity.isShown(R.id.purchase_btn) }
            assertTrue(!activity.isShown(R.id.share_button))
            activity.findViewById<View>(R.id.purchase_btn)!!.performClick()
            idleUntil("purchase screen") { activity.currentDestination() == R.id.purchaseFragment }
        }
    }

    @Test
    fun customBackground_permissionGalleryMyImagesBlend_andDeniedForGood() {
        withApp { activity ->
            val vm = activity.pickAndWaitThemes(writeTestPng("p4.png"))
            // Opens the custom theme, whose first tile is the "custom_bg" add tile and not a
            // picture.
            activity.clickItem(R.id.themes_list, 8)
            idleUntil("add tile") { vm.imagePreviewsListProperty.value.firstOrNull()?.path == "custom_bg" }
            // Denied for good: no rationale to show, so the settings dialog comes up.
            activity.clickItem(R.id.backgrounds, 0)
            // An interrupted request answers with no permission at all: nothing happens.
            shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null) }
            // No dialog appears, because a cancelled request carries no permission answer.
            assertNull(latestDialog())
            activity.clickItem(R.id.backgrounds, 0)
            val request = shadowOf(activity).lastRequestedPermission!!
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED))
            idleUntil("settings dialog") { latestDialog()?.isShowing == true }
            // The settings dialog names the missing storage permission.
            assertTrue(latestDialog()!!.message().contains(Manifest.permission.READ_EXTERNAL_STORAGE))
            latestDialog()!!.dismiss()
            // With the permission already granted, the next click goes straight to the gallery
            // picker, which answerPicker then answers.
            shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
            activity.clickItem(R.id.backgrounds, 0)
            activity.answerPicker(writeTestPng("bg.png", 30, 30))
            activity.waitBlend()
            val previews = vm.imagePreviewsListProperty.value
            // The add tile plus the one new picture.
            assertEquals(2, previews.size)
            // The new picture is stored under the app's files dir, comes after the add tile and
            // becomes the selected preview.
            assertTrue(previews[1].isSelected && previews[1].path.startsWith(activity.filesDir.path))
            assertEquals(previews[1].path, vm.selectedBackgroundPreviewProperty.value!!.path)
        }
    }

    @Test
    fun subscribedReturn_selectedPreviewOffScreen_staysWithItsBlend() {
        // The background repo is taken from Koin before launch, so the app already sees these
        // pictures when the theme opens.
        val custom = koin<CustomBackgroundRepo>()
        // Six stored pictures plus the add tile make the seven previews waited for below.
        repeat(6) { custom.addCustomBackground(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }) }
        withApp { activity ->
            val vm = activity.pickAndWaitThemes(writeTestPng("p3.png"))
            activity.clickItem(R.id.themes_list, 8)
            idleUntil("my images") { vm.imagePreviewsListProperty.value.size == 7 }
            // Position 6 is the seventh preview, the last of the stored pictures.
            activity.clickItem(R.id.backgrounds, 6)
            activity.waitBlend()
            val blended = vm.blendedImageProperty.value
            // The user scrolls the previews back to the start, then subscribes.
            activity.recycler(R.id.backgrounds).scrollToPosition(0)
            // A null holder for position 6 proves the selected preview has no view on screen.
            idleUntil("scrolled back") { activity.recycler(R.id.backgrounds).findViewHolderForAdapterPosition(6) == null }
            ImageProcessingFragment.subscriptionStatus = true
            activity.findViewById<View>(R.id.watermark_click_place)!!.performClick()
            idleUntil("purchase screen") { activity.currentDestination() == R.id.purchaseFragment }
            activity.onBackPressedDispatcher.onBackPressed()
            // The list is back at its start; the chosen seventh preview has no view to click again.
            idleUntil("previews again") { activity.currentDestination() == R.id.imageProcessingFragment && activity.recycler(R.id.backgrounds).childCount > 0 }
            // The flag going back to false marks that the processing screen has handled the return
            // from purchase.
            idleUntil("replay done") { !ImageProcessingFragment.subscriptionStatus }
            shadowOf(android.os.Looper.getMainLooper()).idle()
            // Same instance: the blend was neither redone nor lost, and the selection is still
            // position 6.
            assertSame(blended, vm.blendedImageProperty.value)
            assertEquals(6, vm.selectedBackgroundPos.value)
        }
    }

    @Test
    fun previewTapReportsItsPositionAfterAnInsertBefore() {
        val taps = ArrayList<Pair<String, Int>>()
        // The first callback records each tap's path and the position it reports.
        val adapter = BackgroundPreviewAdapter({ preview, pos -> taps.add(preview.path to pos) }, {})
        val list = RecyclerView(androidx.test.core.app.ApplicationProvider.getApplicationContext())
        list.layoutManager = LinearLayoutManager(list.context)
        list.adapter = adapter
        fun layOut() {
            // Lays the list out at a fixed 300x600 so that its item views exist for
            // findViewHolderForAdapterPosition.
            list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 300, 600)
        }
        adapter.update(listOf(BackgroundPreviewModel("a", true), BackgroundPreviewModel("b", true)))
        layOut()
        val b = list.findViewHolderForAdapterPosition(1)!!.itemView
        // Inserting "new" at the front moves "b" from position 1 to position 2.
        adapter.update(listOf(BackgroundPreviewModel("new", true), BackgroundPreviewModel("a", true), BackgroundPreviewModel("b", true)))
        layOut()
        // The same view is reused for "b", so a tap on it must report its current position, 2, and
        // not 1 from the first layout.
        assertSame(b, list.findViewHolderForAdapterPosition(2)!!.itemView)
        b.performClick()
        assertEquals(listOf("b" to 2), taps)
    }

    @Test
    fun noBackground_backToPlainCutOut() {
        withApp { activity ->
            val vm = activity.pickAndWaitThemes(writeTestPng("p5.png"))
            activity.clickItem(R.id.backgrounds, 1)
            activity.waitBlend()
            idleUntil("no-bg toggle") { activity.isShown(R.id.iv_no_bg) }
            activity.findViewById<View>(R.id.iv_no_bg)!!.performClick()
            // Identity check: the shown image becomes the cut-out bitmap itself.
            idleUntil("plain cut-out") { vm.blendedImageProperty.value === vm.backgroundlessImageProperty.value }
            assertNull(vm.selectedBackgroundPreviewProperty.value)
            assertTrue(vm.imagePreviewsListProperty.value.none { it.isSelected })
            assertEquals(activity.getString(R.string.image_processing_finished_toolbar_title),
                activity.findViewById<TextView>(R.id.toolbar_title)!!.text.toString())
        }
    }

    @Test
    fun serverDown_retryDialog_cancelGoesBack_retryWorks() {
        server!!.stop()
        // Takes a free port and closes the socket at once, so nothing listens there and requests
        // fail; the port is kept so a server can be started on it later.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("dranevio.api.url", "http://127.0.0.1:$port/")
        withApp { activity ->
            activity.pick(writeTestPng("p6.png"))
            idleUntil("retry dialog") { latestDialog()?.isShowing == true }
            // The negative button cancels and must return to the choose-image screen.
            latestDialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            idleUntil("back") { activity.currentDestination() == R.id.chooseImageFragment }

            activity.pick(writeTestPng("p7.png"))
            idleUntil("second retry dialog") { latestDialog()?.isShowing == true }
            // A new stub server on the same port with a fresh data dir, so the retry from the
            // positive button reaches a server.
            server = StubServer(port, Files.createTempDirectory("stub").toFile()).apply { start() }
            latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            activity.waitThemes()
            assertTrue(activity.processing().viewModel.backgroundlessImageProperty.value != null)
        }
    }

    @Test
    fun notAnImage_formatDialog() {
        // Text content under a .png name, so only decoding can reveal it is not an image.
        val file = File(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "text.png")
        file.writeText("this is not an image")
        withApp { activity ->
            activity.pick(Uri.fromFile(file))
            idleUntil("format dialog") { latestDialog()?.isShowing == true }
            assertEquals(activity.getString(R.string.you_can_only_upload_next_formats), latestDialog()!!.message())
        }
    }

    @Test
    fun otherFailure_errorDialogAndBack() {
        server!!.stop()
        // Binds to port 0, meaning any free port, and answers every path with status 500 and no
        // body, since -1 means no response body.
        val http = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
        http.start()
        System.setProperty("dranevio.api.url", "http://127.0.0.1:${http.address.port}/")
        // The finally block stops this server even when an assertion fails.
        try {
            withApp { activity ->
                activity.findViewById<View>(R.id.gallery_btn)!!.performClick()
                activity.answerPicker(writeTestPng("p8.png"))
                // The error dialog and the return to the choose-image screen must both be in place
                // at once.
                idleUntil("error and back") {
                    latestDialog()?.isShowing == true && activity.currentDestination() == R.id.chooseImageFragment
                }
                assertEquals(activity.getString(R.string.dialog_error_message), latestDialog()!!.message())
            }
        } finally {
            http.stop(0)
        }
    }

    @Test
    fun mask_whiteKeepsBlackAndTransparentDrop_otherSizeSampled() {
        // A 4x2 all-red picture.
        val original = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888)
        original.setPixels(IntArray(8) { Color.RED }, 0, 4, 0, 0, 4, 2)
        val mask = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888)
        // A 2x1 mask, white then black; applyMask samples it up to 4x2, so each mask pixel covers
        // two columns in both rows.
        mask.setPixels(intArrayOf(Color.WHITE, Color.BLACK), 0, 2, 0, 0, 2, 1)
        val cut = applyMask(original, mask)
        // Trace: white covers columns 0–1 and keeps alpha 255; black covers columns 2–3 and gives
        // alpha 0.
        assertEquals(listOf(255, 255, 0, 0), (0 until 4).map { Color.alpha(cut.getPixel(it, 1)) })
        // A kept pixel keeps its colour unchanged.
        assertEquals(Color.RED, cut.getPixel(0, 0))
        mask.setPixels(intArrayOf(Color.TRANSPARENT, Color.WHITE), 0, 2, 0, 0, 2, 1)
        // With transparent then white, the left half drops and the right half is kept, so
        // transparent acts like black.
        assertEquals(listOf(0, 0, 255, 255), (0 until 4).map { Color.alpha(applyMask(original, mask).getPixel(it, 0)) })
        // The result is ARGB_8888, so it has an alpha channel.
        assertSame(Bitmap.Config.ARGB_8888, cut.config)
    }
}
