/*
 * Robolectric tests for the background-transformation screen and its BackgroundTransformationView.
 * The first group drives the app from the start: it picks images, waits for the blend, opens the
 * transformation screen, then accepts or closes it. The rest build the view alone at 432x432 and
 * check containment, angle folding, position mapping and margin cropping. Gestures are built by
 * event, drag and twoFingers and sent straight to onTouchEvent, so no real touch dispatch is
 * needed. The batch helper sets onCutOuts before calling pickAndBlend; that is how it records each
 * cell's first picture and later detects that every cell has changed.
 */
package com.dranevio

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dranevio.data.billing.SubscriptionPlan
import com.dranevio.data.prefs.BatchSelectedProcessingImagePosition
import com.dranevio.data.prefs.ProcessingImagePosition
import com.dranevio.presentation.BackgroundTransformationView
import com.dranevio.presentation.screens.background_transformation.BackgroundTransformationFragment
import com.dranevio.presentation.screens.imageprocessing.ImageProcessingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin

@RunWith(AndroidJUnit4::class)
class TransformationTest : WithStubServer() {
    // --- jobs, from the app's start ---

    @Test
    fun dragMovesBackgroundThenForegroundPinchAndTwistAndOutsideStepRefused() {
        withApp { activity ->
            openTransformation(activity)
            val view = transformView(activity)
            // The banner is checked before any gesture. A 5 px drag in the default mode moves the
            // background, so globalOffsetX becomes 5.
            assertTrue(activity.screen().requireView().requireViewById<View>(R.id.ad_banner).isShown)
            drag(view, 5f, 0f)
            assertEquals(5f, view.getTransformationState().globalOffsetX, 0.01f)

            // From here gestures go to the foreground, and the background's offset of 5 from the
            // first drag must stay untouched to the end.
            activity.screen().requireView().requireViewById<View>(R.id.foreground).performClick()
            val startScale = view.currentImagePosition.foregroundScale!!
            // The half distance shrinks from 50 to 40, a pinch ratio of 40/50 = 0.8, so the scale
            // must become startScale * 0.8.
            twoFingers(view, 50f, 0f, 40f, 0f)
            assertEquals(startScale * 0.8f, view.currentImagePosition.foregroundScale!!, 0.01f)
            // The half distance stays 50 while the finger pair turns from 0 to 10 degrees, so only
            // the rotation changes, to 10 within half a degree.
            twoFingers(view, 50f, 0f, 50f, 10f)
            assertEquals(10f, view.currentImagePosition.foregroundRotation!!, 0.5f)
            drag(view, 4f, 0f)
            assertEquals(4f, view.currentImagePosition.foregroundOffsetX!!, 0.01f)
            // A 400 px step would carry the cut-out out of the background. The whole step is
            // refused rather than clamped, so the offset stays at 4.
            drag(view, 400f, 0f)
            assertEquals(4f, view.currentImagePosition.foregroundOffsetX!!, 0.01f)
            assertEquals(5f, view.getTransformationState().globalOffsetX, 0.01f)
        }
    }

    @Test
    fun acceptBringsTransformedResultBackAndCloseChangesNothing() {
        withApp { activity ->
            val processing = openBlended(activity)
            // The bitmap is kept by reference so that assertSame and !== can tell whether the view
            // model received a new object.
            val blended = processing.viewModel.blendedImageProperty.value
            tapProcessingImage(activity)
            activity.screen().requireView().requireViewById<View>(R.id.close_button).performClick()
            idleUntil("back") { activity.currentDestination() == R.id.imageProcessingFragment }
            // Closing must leave the very same bitmap object in the view model.
            assertSame(blended, processing.viewModel.blendedImageProperty.value)

            tapProcessingImage(activity)
            val view = transformView(activity)
            activity.screen().requireView().requireViewById<View>(R.id.accept_button).performClick()
            // The looper is advanced 100 ms first, then the test waits until the screen is back
            // and the view model holds a different bitmap.
            idleFor(100)
            idleUntil("result back") {
                activity.currentDestination() == R.id.imageProcessingFragment &&
                    processing.viewModel.blendedImageProperty.value !== blended
            }
            // The capture of the view comes back: under Robolectric PixelCopy gives a blank (not black) bitmap of
            // the view's size, and the margin crop keeps it whole.
            assertEquals(view.width, processing.viewModel.blendedImageProperty.value!!.width)
            assertEquals(view.height, processing.viewModel.blendedImageProperty.value!!.height)
        }
    }

    @Test
    fun batchOnProApplyPlacesEveryOtherImageSkippingTheEditedOne() {
        // The plan is set before the app starts, so the batch flow sees PRO from its first screen.
        setPlan(SubscriptionPlan.PRO)
        withApp { activity ->
            val result = arrayListOf<ArrayList<Uri?>>()
            // Three images are picked and the second cell (index 1) is opened for editing by hand.
            openBatchTransformation(activity, 3, cell = 1)
            // Each list posted under the CROPPED_BG key of the processing screen's saved state is
            // appended, so the last one holds the final result.
            activity.navController().getBackStackEntry(R.id.imageProcessingFragment).savedStateHandle
                .getLiveData<ArrayList<Uri?>>("CROPPED_BG").observeForever { result.add(it) }
            activity.screen().requireView().requireViewById<View>(R.id.accept_button).performClick()
            idleFor(100)
            // After accept, the test waits for the newest dialog to show; its tv_apply button
            // starts the batch.
            idleUntil("batch dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
            ShadowDialog.getLatestDialog().requireViewById<View>(R.id.tv_apply).performClick()
            // The wait text and progress line are shown beside the picture, never over the area the capture copies.
            idleFor(100)
            // Both rectangles are in window coordinates, so views in different parents can be
            // compared for overlap.
            val root = activity.screen().requireView()
            val picture = windowRect(root.requireViewById(R.id.background_image_view))
            for (id in listOf(R.id.wait_text, R.id.processing_bar)) {
                assertTrue(root.requireViewById<View>(id).isShown)
                assertFalse(Rect.intersects(picture, windowRect(root.requireViewById(id))))
            }
            // The limit is 60 s. Each check first advances the main looper by another second, then
            // needs both the processing screen and at least one posted list.
            idleUntil("whole list back", 60_000) {
                idleFor(1000)
                activity.currentDestination() == R.id.imageProcessingFragment && result.isNotEmpty()
            }
            val uris = result.last()
            // There is one URI per picked image, the hand-edited one included.
            assertEquals(3, uris.size)
            // The counter fills 0, skips the edited 1 (done by hand first) and fills 2.
            uris.forEachIndexed { index, uri -> assertTrue("$uri", uri!!.toString().endsWith("transformed_$index.png")) }
            // Each placed image is captured from the same, unchanged picture area as the hand-accepted one.
            val sizes = uris.map { uri -> activity.contentResolver.openInputStream(uri!!)!!.use { BitmapFactory.decodeStream(it) }.let { it.width to it.height } }
            // distinct() collapses equal width-height pairs, so a single remaining pair means all
            // three images share one size.
            assertEquals(sizes.toString(), 1, sizes.distinct().size)
        }
    }

    @Test
    fun batchOnFreeAcceptOpensPurchase() {
        // No setPlan here, so accepting in batch mode must lead to the purchase screen.
        withApp { activity ->
            openBatchTransformation(activity, 2, cell = 0)
            activity.screen().requireView().requireViewById<View>(R.id.accept_button).performClick()
            idleUntil("purchase") { activity.currentDestination() == R.id.purchaseFragment }
        }
    }

    // --- rules ---

    @Test
    fun containmentRefusesStepThatLeavesBackground() {
        val view = standaloneView()
        // 432 px view less 16 px margins: preview scale 4, so the 400 px cut-out fills the 400 px background;
        // the background side gets 15 px of slack, 7 px each way
        view.setImages(solid(100, 100), solid(100, 100), null)
        // With background transforming off, drags move the cut-out, not the background.
        view.setBackgroundTransforming(false)
        // 7 px uses exactly the slack and is kept. The next 10 px would reach 17, so that step is
        // refused and the offset stays 7.
        drag(view, 7f, 0f)
        assertEquals(7f, view.currentImagePosition.foregroundOffsetX!!, 0.01f)
        drag(view, 10f, 0f)
        assertEquals(7f, view.currentImagePosition.foregroundOffsetX!!, 0.01f)
        // The vertical limit is the same: -7 is accepted, and a further -10 (total -17) is
        // refused.
        drag(view, 0f, -7f)
        assertEquals(-7f, view.currentImagePosition.foregroundOffsetY!!, 0.01f)
        drag(view, 0f, -10f)
        assertEquals(-7f, view.currentImagePosition.foregroundOffsetY!!, 0.01f)
    }

    @Test
    fun resultOfSmallForegroundOnFarPannedBackgroundStaysInsideIt() {
        val view = standaloneView()
        view.setImages(solid(100, 100), solid(100, 100), null)
        view.setBackgroundTransforming(false)
        // The half distance goes from 50 to 25, halving the cut-out's scale before the background
        // is panned.
        twoFingers(view, 50f, 0f, 25f, 0f)
        view.setBackgroundTransforming(true)
        // A 100 px pan in background mode shows up in globalOffsetX as exactly 100.
        drag(view, 100f, 0f)
        assertEquals(100f, view.getTransformationState().globalOffsetX, 0.01f)
        // getResultBitmap answers through a callback, so a one-slot blocking queue lets the test
        // wait up to 10 s for it.
        val result = java.util.concurrent.ArrayBlockingQueue<Bitmap>(1)
        view.getResultBitmap { result.add(it) }
        val bitmap = result.poll(10, java.util.concurrent.TimeUnit.SECONDS)!!
        // The result keeps the 100x100 background's size even though the background was panned
        // far.
        assertEquals(100, bitmap.width)
        assertEquals(100, bitmap.height)
    }

    @Test
    fun angleFoldsIntoOneTurn() {
        val view = standaloneView()
        // getNonGlobalAngle is private, so it is reached through reflection with a Float argument.
        val fold = BackgroundTransformationView::class.java.getDeclaredMethod("getNonGlobalAngle", Float::class.java)
        fold.isAccessible = true
        // Worked cases: 725 folds to 5 and both -30 and -390 fold to 330. -720 gives 360, not 0,
        // so any change to the fold's range fails here.
        mapOf(725f to 5f, -30f to 330f, -390f to 330f, 90f to 90f, -720f to 360f).forEach { (angle, folded) ->
            assertEquals("$angle", folded, fold.invoke(view, angle) as Float, 0.001f)
        }
    }

    @Test
    fun firstPositionIsMappedToTheNextImage() {
        val view = standaloneView()
        val first = ProcessingImagePosition(1f, 0f, 0f, 0f, 0.4f, 50f, 1000f, 0f)
        view.setFirstPosition(BatchSelectedProcessingImagePosition(400, 1000, 100, 100, first))
        // this background is 400x400: scale 0.4*400/1000, X 50*400/1000, Y 1000*400/400 clamped so the
        // cut-out's half height stays inside the background's half height
        view.setImages(solid(100, 100), solid(100, 100), first)
        val pos = view.currentImagePosition
        // 0.4 * 400 / 1000 = 0.16.
        assertEquals(0.16f, pos.foregroundScale!!, 0.0001f)
        // 50 * 400 / 1000 = 20.
        assertEquals(20f, pos.foregroundOffsetX!!, 0.001f)
        // 1000 * 400 / 400 = 1000 is far outside the background, so it is clamped to 200 - 100 *
        // 0.16 / 2 = 192.
        assertEquals(200f - 100 * 0.16f / 2, pos.foregroundOffsetY!!, 0.001f)
    }

    @Test
    fun marginCropRemovesUniformBlackBorder() {
        val fragment = BackgroundTransformationFragment()
        val bmp = Bitmap.createBitmap(10, 8, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.BLACK)
        // The white block spans 4 columns (x 2..5) and 3 rows (y 3..5); everything else is black.
        for (x in 2..5) for (y in 3..5) bmp.setPixel(x, y, Color.WHITE)
        // The red pixel at (4, 4) lands at (4 - 2, 4 - 3) = (2, 1) in the crop, which checks the
        // crop's origin.
        bmp.setPixel(4, 4, Color.RED)
        val cropped = fragment.removeMargins(bmp)
        // Content spans x 2..5, y 3..5: the crop keeps all of it.
        assertEquals(4, cropped.width)
        assertEquals(3, cropped.height)
        assertEquals(Color.WHITE, cropped.getPixel(0, 0))
        assertEquals(Color.RED, cropped.getPixel(2, 1))
        // (3, 2) is the crop's bottom-right corner, the source pixel (5, 5), so the crop keeps the
        // last row and column of content.
        assertEquals(Color.WHITE, cropped.getPixel(3, 2))
        val allBlack = Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        // An all-black bitmap has no content to keep, and the crop returns its full width of 6
        // rather than an empty bitmap.
        assertEquals(6, fragment.removeMargins(allBlack).width)
    }

    // --- helpers ---

    private fun screenAt(activity: MainActivity, destination: Int): Fragment {
        idleUntil("destination") { activity.currentDestination() == destination }
        return activity.screen()
    }

    private fun transformView(activity: MainActivity): BackgroundTransformationView {
        // The test first waits for the destination, then for the view to report a non-zero image
        // width. This keeps callers from touching a view whose images are not set yet.
        idleUntil("transformation screen") { activity.currentDestination() == R.id.backgroundTransformationFragment }
        val view = activity.screen().requireView().requireViewById<BackgroundTransformationView>(R.id.background_image_view)
        // runCatching treats any exception from currentImageWidth as not ready yet.
        idleUntil("images set") { runCatching { view.currentImageWidth > 0 }.getOrDefault(false) }
        return view
    }

    /** Picks the images, waits for the cut-outs, clicks the first free preview; returns the processing screen. */
    private fun pickAndBlend(activity: MainActivity, vararg images: Uri): ImageProcessingFragment {
        val processing = pickAndWaitForCutOuts(activity, *images)
        onCutOuts(processing)
        freePreview(processing)!!.performClick()
        return processing
    }

    /**
     * This hook runs inside pickAndBlend after the cut-outs appear and before the preview click.
     * It is empty by default, and openBatchTransformation replaces it.
     */
    private var onCutOuts: (ImageProcessingFragment) -> Unit = {}

    private fun openBlended(activity: MainActivity): ImageProcessingFragment {
        val processing = pickAndBlend(activity, writeTestPng("transform.png", 300, 200))
        // The test waits for both the selected background preview and the blended image before
        // anything else.
        idleUntil("blend") {
            processing.viewModel.selectedBackgroundPreviewProperty.value != null && processing.viewModel.blendedImageProperty.value != null
        }
        return processing
    }

    private fun openTransformation(activity: MainActivity) {
        openBlended(activity)
        tapProcessingImage(activity)
    }

    private fun tapProcessingImage(activity: MainActivity) {
        screenAt(activity, R.id.imageProcessingFragment).requireView().requireViewById<View>(R.id.processing_image).performClick()
        transformView(activity)
    }

    private fun openBatchTransformation(activity: MainActivity, count: Int, cell: Int) {
        var cutOuts = listOf<Bitmap?>()
        // Each cell's picture is recorded as it is right after the cut-outs, before blending
        // replaces it.
        onCutOuts = { p -> cutOuts = (0 until count).map { cellPicture(p.requireView().requireViewById(R.id.image_list), it) } }
        // Widths 60, 70, 80... make each test image a different size.
        pickAndBlend(activity, *Array(count) { writeTestPng("batch$it.png", 60 + it * 10, 40) })
        val grid = activity.screen().requireView().requireViewById<RecyclerView>(R.id.image_list)
        // A cell counts as blended once its picture is non-null and a different object from the
        // recorded one. The wait is up to 40 s.
        idleUntil("all blended", 40_000) { (0 until count).all { cellPicture(grid, it).let { b -> b != null && b !== cutOuts[it] } } }
        grid.findViewHolderForAdapterPosition(cell)!!.itemView.performClick()
        transformView(activity)
    }

    private fun windowRect(view: View) =
        IntArray(2).also { view.getLocationInWindow(it) }.let { Rect(it[0], it[1], it[0] + view.width, it[1] + view.height) }

    /**
     * This advances the Robolectric main looper's clock by ms and runs the tasks that fall due.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun standaloneView(): BackgroundTransformationView {
        val view = BackgroundTransformationView(
            ApplicationProvider.getApplicationContext(), Robolectric.buildAttributeSet().build()
        )
        // An exact 432x432 measure and layout give the view its size without a window. The 16 px
        // margin and the 15 px slack in the containment test come from this size.
        view.measure(View.MeasureSpec.makeMeasureSpec(432, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(432, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 432, 432)
        return view
    }

    private fun solid(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    private fun event(action: Int, vararg points: Pair<Float, Float>): MotionEvent {
        // Pointer ids are 0..n-1, all fingers, so a second pointer can be added by index.
        val props = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second; pressure = 1f; size = 1f } }
        // Times are zero and x/y precision is 1, so the coordinates reach the view unchanged.
        return MotionEvent.obtain(0, 0, action, points.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    private fun drag(view: View, dx: Float, dy: Float) {
        // Every drag starts at (100, 100) and uses one move and an up, so the view sees a single
        // step of exactly (dx, dy).
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100f to 100f))
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100f + dx to 100f + dy))
        view.onTouchEvent(event(MotionEvent.ACTION_UP, 100f + dx to 100f + dy))
    }

    /** Two fingers around (150, 150): half distance r0 at angle 0, then r1 at angle deg1. */
    private fun twoFingers(view: View, r0: Float, deg0: Float, r1: Float, deg1: Float) {
        // The two fingers sit symmetric about (150, 150) at ±(r cos, r sin), so their distance is
        // 2r and their angle is deg.
        fun at(r: Float, deg: Float): Array<Pair<Float, Float>> {
            val a = Math.toRadians(deg.toDouble())
            val dx = (r * cos(a)).toFloat(); val dy = (r * sin(a)).toFloat()
            return arrayOf(150f - dx to 150f - dy, 150f + dx to 150f + dy)
        }
        val start = at(r0, deg0); val end = at(r1, deg1)
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, start[0]))
        // Pointer index 1 is encoded in the action, so this brings the second finger down.
        view.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), *start))
        // This move repeats the start positions, so the gesture's baseline is the start before the
        // real move to end.
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, *start))
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, *end))
        // The second finger is lifted first, then the first, which ends the gesture.
        view.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), *end))
        view.onTouchEvent(event(MotionEvent.ACTION_UP, end[0]))
    }
}
