/*
 * Detects a horizontal fling and uses it to hide the swipe hint by setting
 * showSwipeMessageProperty to false. onTouch passes every event to a GestureDetector, and its
 * listener decides in onFling whether the move counts as a swipe.
 */
package com.dranevio.presentation.screens.imageprocessing

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Detects a horizontal swipe over the work area; the first one hides the swipe hint.
 */
class SwipeTouchListener(
    private val viewModel: ImageProcessingFragmentViewModel,
    context: Context
) : View.OnTouchListener {

    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Claiming the down event makes the touch listener return true, so the view keeps getting
        // the rest of the gesture and the detector can report the fling.
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // When the start event is null, dx becomes 0, so the fling is always rejected.
            val dx = e2.x - (e1?.x ?: e2.x)
            // A fling needs at least 100 px of horizontal travel and more horizontal than vertical
            // speed. A 150 px move at 800/300 px/s passes, while an 80 px move fails.
            if (abs(dx) < SWIPE_DISTANCE || abs(velocityX) < abs(velocityY)) return false
            viewModel.showSwipeMessageProperty.value = false
            return true
        }
    })

    override fun onTouch(view: View, event: MotionEvent): Boolean = detector.onTouchEvent(event)

    private companion object {
        const val SWIPE_DISTANCE = 100f
    }
}
