/*
 * Robolectric tests of batch mode on the image processing screen, run against a stub server
 * through WithStubServer. Each test picks images, waits for the theme list, and then drives the UI
 * by clicking views and calling idleUntil until a condition holds. The tests cover the two-column
 * grid, blending every cell with one background, and the transformation screen's result list. They
 * also cover handing every image to crop and share, clearing the background, and picking more
 * images into a new processing screen.
 */
package com.dranevio

import android.view.View
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dranevio.data.billing.SubscriptionPlan
import com.dranevio.presentation.screens.imageprocessing.ImageProcessingFragmentArgs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BatchTest : WithStubServer() {
    /** Three images processed; returns the view model once the themes are shown. */
    private fun MainActivity.processThree() =
        pickAndWaitThemes(writeTestPng("b1.png"), writeTestPng("b2.png", 40, 60), writeTestPng("b3.png", 50, 50))

    /**
     * findViewHolderForAdapterPosition returns null for a cell that has not been laid out, so
     * callers check each entry before using it.
     */
    private fun MainActivity.cells() = (0 until 3).map { recycler(R.id.image_list).findViewHolderForAdapterPosition(it) }

    /** Taps a colour and waits until every cell is blended. */
    private fun MainActivity.blendAll(pos: Int = 1) {
        // The second preview, at index 1, is a background tile. Tapping it starts blending each
        // image in turn.
        clickItem(R.id.backgrounds, pos)
        // The chain counts as finished once the no-background button is shown and the processing
        // bar is hidden.
        idleUntil("chain end") { isShown(R.id.iv_no_bg) && !isShown(R.id.processing_bar) }
    }

    @Test
    fun threeImages_gridProcessedInTurn_thenThemes() {
        withApp { activity ->
            val vm = activity.processThree()
            val list = activity.recycler(R.id.image_list)
            assertEquals(3, list.adapter!!.itemCount)
            assertEquals(2, (list.layoutManager as StaggeredGridLayoutManager).spanCount)
            assertTrue(activity.cells().all { it != null && !it.itemView.findViewById<View>(R.id.progress)!!.isShown })
            // b2 and b3 are 40 and 50 wide, so the widths show that the optimized originals keep
            // the order in which they were picked.
            assertEquals(listOf(60, 40, 50), (0 until 3).map { vm.optimizedOriginalImageObtainedListProperty.value!![it].width })
        }
    }

    @Test
    fun background_blendsAllInTurn_furtherTapsWait_repeatedListIgnored() {
        withApp { activity ->
            val vm = activity.processThree()
            val previews = activity.recycler(R.id.backgrounds)
            previews.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            previews.findViewHolderForAdapterPosition(2)!!.itemView.performClick()   // ignored: the chain runs
            idleUntil("chain end") { activity.isShown(R.id.iv_no_bg) && !activity.isShown(R.id.processing_bar) }
            // The selected background is the first tapped preview, which shows that the tap on
            // index 2 during the chain changed nothing.
            assertEquals(vm.imagePreviewsListProperty.value[1].path, vm.selectedBackgroundPreviewProperty.value!!.path)
            // Exactly one preview is marked selected, the one at index 1.
            assertEquals(listOf(1), vm.imagePreviewsListProperty.value.indices.filter { vm.imagePreviewsListProperty.value[it].isSelected })
            assertEquals(activity.getString(R.string.tap_to_edit),
                activity.findViewById<android.widget.TextView>(R.id.toolbar_title)!!.text.toString())
            // A second delivery of the same originals adds nothing and restarts nothing.
            val originals = vm.optimizedOriginalImageObtainedListProperty.value
            // Setting null first makes the next assignment a fresh delivery, even though it holds
            // the same list.
            vm.optimizedOriginalImageObtainedListProperty.value = null
            vm.optimizedOriginalImageObtainedListProperty.value = originals
            // A condition that is already true just lets the pending work run once before the
            // check below.
            idleUntil("idle") { true }
            assertEquals(3, activity.recycler(R.id.image_list).adapter!!.itemCount)
        }
    }

    @Test
    fun blendedCell_opensTransformationForThatItem_aMissingResultLeavesItsCell() {
        withApp { activity ->
            activity.processThree()
            activity.blendAll()
            activity.cells()[1]!!.itemView.performClick()
            idleUntil("transformation screen") { activity.currentDestination() == R.id.backgroundTransformationFragment }
            // The count argument matches the tapped cell's index, 1. The list argument still
            // carries all three images.
            assertEquals(1, activity.args().getInt("background_image_count"))
            assertEquals(3, activity.args().getParcelableArray("processing_image_list")!!.size)
            // The list that comes back may lack an entry: the other cells show their results.
            val placed = writeTestPng("placed.png", 11, 13)
            // The result is written to the processing screen's saved state under CROPPED_BG. Cells
            // 0 and 2 receive an 11×13 picture, and cell 1 receives null.
            activity.navController().previousBackStackEntry!!.savedStateHandle["CROPPED_BG"] = arrayListOf(placed, null, placed)
            activity.onBackPressedDispatcher.onBackPressed()
            idleUntil("grid again") { activity.currentDestination() == R.id.imageProcessingFragment && activity.cells().all { it != null } }
            val grid = activity.recycler(R.id.image_list)
            // Cells 0 and 2 now show the 11-wide picture. Cell 1 keeps its earlier picture, which
            // is b2's 40 px width.
            assertEquals(listOf(11, 40, 11), (0 until 3).map { cellPicture(grid, it)!!.width })
        }
    }

    @Test
    fun crop_getsEveryImage() {
        withApp { activity ->
            val vm = activity.processThree()
            var cached = false
            // The flag turns true on the first non-null value, so the crop button is only pressed
            // once the batch images are cached.
            vm.cachedBatchImageForCropProperty.subscribe { if (it != null) cached = true }
            activity.blendAll()
            idleUntil("cached for crop") { cached }
            activity.findViewById<View>(R.id.crop_dimension_layout)!!.performClick()
            idleUntil("crop screen") { activity.currentDestination() == R.id.cropImageFragment }
            assertEquals(3, activity.args().getParcelableArray("image")!!.size)
        }
    }

    @Test
    fun share_freeOpensPurchase_proOpensShareWithAll() {
        withApp { activity ->
            activity.processThree()
            activity.blendAll()
            // On the FREE plan, the purchase button leads to the purchase screen.
            activity.findViewById<View>(R.id.purchase_btn)!!.performClick()
            idleUntil("purchase screen") { activity.currentDestination() == R.id.purchaseFragment }
            // After switching to PRO and going back, the share button appears. It should carry all
            // three images of each kind.
            setPlan(SubscriptionPlan.PRO)
            activity.onBackPressedDispatcher.onBackPressed()
            idleUntil("share button") { activity.isShown(R.id.share_button) }
            activity.findViewById<View>(R.id.share_button)!!.performClick()
            // Building the share arguments for a batch can take a while, so this wait allows 30
            // seconds.
            idleUntil("share screen", 30_000) { activity.currentDestination() == R.id.shareFragment }
            assertEquals(3, activity.args().getParcelableArray("backgroundlessImageUri")!!.size)
            assertEquals(3, activity.args().getParcelableArray("blendedImageUri")!!.size)
        }
    }

    @Test
    fun noBackground_everyCellBackToCutOut() {
        withApp { activity ->
            val vm = activity.processThree()
            activity.blendAll()
            activity.findViewById<View>(R.id.iv_no_bg)!!.performClick()
            // Clearing the background empties the selected background and unmarks every preview.
            idleUntil("selection cleared") { vm.selectedBackgroundPreviewProperty.value == null }
            assertTrue(vm.imagePreviewsListProperty.value.none { it.isSelected })
            assertEquals(false, vm.showInitialPreviewProperty.value)
        }
    }

    @Test
    fun batchLayout_picksMoreImages_throughChooserToNewProcessingScreen() {
        withApp { activity ->
            activity.pickAndWaitThemes(writeTestPng("s1.png"))
            activity.clickItem(R.id.backgrounds, 1)
            // After one image has been picked and blended, the batch layout becomes visible.
            // Tapping it opens the picker for more images.
            idleUntil("batch layout") { activity.isShown(R.id.batch_mode_layout) }
            val first = activity.processing()
            activity.findViewById<View>(R.id.batch_mode_layout)!!.performClick()
            activity.answerPicker(writeTestPng("m1.png"), writeTestPng("m2.png"))
            // The identity check tells the new processing fragment apart from the first one, since
            // both share the same destination id.
            idleUntil("new processing screen") {
                activity.currentDestination() == R.id.imageProcessingFragment && activity.processing() !== first
            }
            assertEquals(2, ImageProcessingFragmentArgs.fromBundle(activity.args()).image.size)
        }
    }
}
