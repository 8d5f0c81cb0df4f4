/*
 * Robolectric tests of the crop screen reached from the processing screen, run against the stub
 * server. Each UI test picks images, blends them with the free preview, opens crop through
 * openCrop, and picks a ratio with chooseOption. It then accepts and checks the sizes that come
 * back on the processing screen. One test calls CropImageFragmentViewModel.cropToRatio directly on
 * bitmaps, where each pixel's value is its own coordinate.
 */
package com.dranevio

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dranevio.presentation.screens.crop.CropImageFragmentViewModel
import com.dranevio.presentation.screens.imageprocessing.ImageProcessingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class CropTest : WithStubServer() {
    @Test
    fun oneImageCroppedSquareComesBack() {
        withApp { activity ->
            val processing = pickAndWaitForCutOuts(activity, writeTestPng("crop.png", 80, 40))
            freePreview(processing)!!.performClick()
            idleUntil("blend") { processing.viewModel.blendedImageProperty.value != null }
            val crop = openCrop(activity, processing)
            // Option 1 is expected to be the square ratio, and the preview shown in the container
            // is checked for equal sides.
            chooseOption(crop, 1)
            val shown = (crop.requireView().requireViewById<FrameLayout>(R.id.fragment_container).getChildAt(0) as ImageView)
            val preview = (shown.drawable as BitmapDrawable).bitmap
            assertEquals(preview.width, preview.height)
            crop.requireView().requireViewById<View>(R.id.accept_button).performClick()
            idleUntil("square result") {
                activity.currentDestination() == R.id.imageProcessingFragment &&
                    processing.viewModel.blendedImageProperty.value!!.let { it.width == it.height }
            }
            // An 80×40 image cropped to a square keeps its shorter side, giving 40×40.
            assertEquals(40, processing.viewModel.blendedImageProperty.value!!.height)
        }
    }

    @Test
    fun batchOfThreeCroppedToSixteenByNineComesBackInEveryCell() {
        withApp { activity ->
            val processing = pickAndWaitForCutOuts(activity, *Array(3) { writeTestPng("crop$it.png", 60, 60 + it * 20) })
            val grid = processing.requireView().requireViewById<RecyclerView>(R.id.image_list)
            val cutOuts = (0 until 3).map { cellPicture(grid, it) }
            freePreview(processing)!!.performClick()
            // A cell counts as blended once its picture is a different bitmap object from the
            // cut-out that was captured before the tap.
            idleUntil("all blended", 40_000) { (0 until 3).all { cellPicture(grid, it).let { b -> b != null && b !== cutOuts[it] } } }
            val start = System.currentTimeMillis()
            // The wait runs on wall-clock time, giving the blends 1.5 s to be cached before crop
            // is opened.
            idleUntil("blends cached") { System.currentTimeMillis() - start > 1500 }
            val crop = openCrop(activity, processing)
            val list = crop.requireView().requireViewById<RecyclerView>(R.id.resize_image_list)
            assertTrue(list.isShown)
            // The crop screen lists one picture for each image in the batch.
            idleUntil("three pictures") { list.childCount == 3 }
            // Option 3 is 16:9. For each 60-wide image, 60 × 9 / 16 = 33.75, which becomes a
            // height of 34 in the check below.
            chooseOption(crop, 3)
            crop.requireView().requireViewById<View>(R.id.accept_button).performClick()
            idleUntil("back") { activity.currentDestination() == R.id.imageProcessingFragment }
            val cells = activity.screen().requireView().requireViewById<RecyclerView>(R.id.image_list)
            idleUntil("cropped cells") {
                (0 until 3).all { i -> cellPicture(cells, i)?.let { it.width == 60 && it.height == 34 } == true }
            }
        }
    }

    @Test
    fun cropBeforeAnyBackgroundSaysImageNotFound() {
        withApp { activity ->
            val processing = pickAndWaitForCutOuts(activity, writeTestPng("crop_none.png"))
            processing.requireView().requireViewById<View>(R.id.crop_dimension_layout).performClick()
            // Before any background has been chosen, pressing crop only shows the image_not_found
            // toast and stays on the processing screen.
            idleUntil("toast") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.image_not_found) }
            assertEquals(R.id.imageProcessingFragment, activity.currentDestination())
        }
    }

    @Test
    fun centreCropKeepsTheLargestRegionOfTheRatio() {
        val wide = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
        for (x in 0 until 400) wide.setPixel(x, 100, x)
        val square = CropImageFragmentViewModel.cropToRatio(wide, 1f)
        assertEquals(200, square.width)
        assertEquals(200, square.height)
        // A square crop of a 400×200 image keeps 200×200 starting at x = (400 − 200) / 2 = 100.
        // That is why the first column holds the value 100.
        assertEquals(100, square.getPixel(0, 100))  // starts 100 px in: centred
        val tall = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888)
        for (y in 0 until 400) tall.setPixel(0, y, y)
        val cinema = CropImageFragmentViewModel.cropToRatio(tall, 16f / 9f)
        assertEquals(200, cinema.width)
        // A 16:9 crop of a 200×400 image: 200 × 9 / 16 = 112.5 gives a height of 113. The top then
        // sits at (400 − 113) / 2 = 143.5, read as row 143.
        assertEquals(113, cinema.height)
        assertEquals(143, cinema.getPixel(0, 0))
        val portrait = CropImageFragmentViewModel.cropToRatio(wide, 4f / 5f)
        // A 4:5 crop of the 400×200 image keeps the full height of 200 and a width of 200 × 4 / 5
        // = 160.
        assertEquals(160, portrait.width)
        assertEquals(200, portrait.height)
        // A null ratio returns the same bitmap instance rather than a copy.
        assertTrue(CropImageFragmentViewModel.cropToRatio(wide, null) === wide)
    }

    private fun openCrop(activity: MainActivity, processing: ImageProcessingFragment): Fragment {
        processing.requireView().requireViewById<View>(R.id.crop_dimension_layout).performClick()
        idleUntil("crop screen") { activity.currentDestination() == R.id.cropImageFragment }
        val crop = activity.screen()
        // The screen is ready once all four ratio options are laid out and the blocking layer is
        // hidden.
        idleUntil("options and picture") {
            crop.requireView().requireViewById<RecyclerView>(R.id.optionView).childCount == 4 &&
                !crop.requireView().requireViewById<View>(R.id.blocking).isShown
        }
        return crop
    }

    private fun chooseOption(crop: Fragment, index: Int) {
        val options = crop.requireView().requireViewById<RecyclerView>(R.id.optionView)
        options.getChildAt(index).performClick()
        idleUntil("marked") {
            // The holder may not be laid out yet, in which case the wait keeps polling.
            val holder = options.findViewHolderForAdapterPosition(index) ?: return@idleUntil false
            // An option counts as chosen when its label turns black.
            holder.itemView.requireViewById<android.widget.TextView>(R.id.tv_option).currentTextColor ==
                crop.requireContext().getColor(R.color.black)
        }
    }
}
