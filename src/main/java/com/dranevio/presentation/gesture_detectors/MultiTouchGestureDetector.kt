package com.dranevio.presentation.gesture_detectors

import android.content.Context
import android.view.MotionEvent
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * One finger moves; two fingers scale and rotate. Each value is the change since the previous
 * move event: moveX/moveY in pixels, scale as a factor, rotation in degrees. When the number of
 * fingers changes, the next move event only takes the new starting point. onEnd follows the last
 * finger up.
 */
class MultiTouchGestureDetector(
    context: Context,
    private val listener: SimpleOnMultiTouchGestureListener
) {

    var scale = 1f
        private set
    var moveX = 0f
        private set
    var moveY = 0f
        private set
    var rotation = 0f
        private set

    private var lastX = 0f
    private var lastY = 0f
    private var lastSpan = 0f
    private var lastAngle = 0f
    private var lastPointerCount = 0

    fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> takeStart(event)
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> lastPointerCount = 0
            MotionEvent.ACTION_MOVE -> {
                if (event.pointerCount != lastPointerCount) {
                    takeStart(event)
                } else if (event.pointerCount == 1) {
                    moveX = event.x - lastX
                    moveY = event.y - lastY
                    takeStart(event)
                    listener.onMove(this)
                } else {
                    val span = span(event)
                    val angle = angle(event)
                    scale = if (lastSpan > 0f) span / lastSpan else 1f
                    // Kept within -180..180 so crossing the atan2 seam is a small step.
                    rotation = ((angle - lastAngle + 540f) % 360f) - 180f
                    takeStart(event)
                    listener.onScale(this)
                    listener.onRotate(this)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                lastPointerCount = 0
                listener.onEnd(this)
            }
        }
        return true
    }

    private fun takeStart(event: MotionEvent) {
        lastPointerCount = event.pointerCount
        lastX = event.x
        lastY = event.y
        if (event.pointerCount > 1) {
            lastSpan = span(event)
            lastAngle = angle(event)
        }
    }

    private fun span(event: MotionEvent) =
        hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0))

    private fun angle(event: MotionEvent) = Math.toDegrees(
        atan2((event.getY(1) - event.getY(0)).toDouble(), (event.getX(1) - event.getX(0)).toDouble())
    ).toFloat()

    open class SimpleOnMultiTouchGestureListener {
        open fun onScale(gd: MultiTouchGestureDetector) {}
        open fun onMove(gd: MultiTouchGestureDetector) {}
        open fun onRotate(gd: MultiTouchGestureDetector) {}
        open fun onEnd(gd: MultiTouchGestureDetector?) {}
    }
}
