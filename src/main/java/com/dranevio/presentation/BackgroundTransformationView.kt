/*
 * Composites a foreground bitmap over a background bitmap and lets the user pinch, drag and rotate
 * either layer, then renders the final image off the main thread. Touch events go to a
 * MultiTouchGestureDetector whose listener writes only the pending pre* fields. check() then
 * enlarges the pending background scale until it can cover the foreground. checkOffsets() copies
 * every pending value into the committed fields only when all four foreground corners stay inside
 * the background, and onDraw renders from those committed fields. setImages must run after layout,
 * and getResultBitmap maps the committed view-space transform back onto the full-size bitmaps
 * inside a coroutine whose Job is cancelled on detach.
 */
package com.dranevio.presentation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View

import com.dranevio.R
import com.dranevio.data.prefs.BatchSelectedProcessingImagePosition
import com.dranevio.data.prefs.ProcessingImagePosition
import com.dranevio.data.util.PackageManager
import com.dranevio.presentation.gesture_detectors.MultiTouchGestureDetector
import com.dranevio.presentation.screens.background_transformation.TransformationState

import kotlin.coroutines.CoroutineContext
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The view is its own CoroutineScope. Its context is Dispatchers.IO plus a Job owned by the view,
 * so work it launches lasts only until onDetachedFromWindow cancels that Job.
 */
class BackgroundTransformationView(context: Context, attrs: AttributeSet) :
    View(context, attrs), CoroutineScope {

    /**
     * Holds the position chosen for the first image of a batch. setImagePosition reads it to carry
     * the foreground scale and offsets over to this image, so it has to be set before setImages.
     */
    private var firstSelectedPosForBatchImage: BatchSelectedProcessingImagePosition? = null

    /**
     * The parameter is nullable, but the !! makes a null argument throw NullPointerException, so
     * callers must pass a value.
     */
    fun setFirstPosition(firstSelectedPos: BatchSelectedProcessingImagePosition?) {
        this.firstSelectedPosForBatchImage = firstSelectedPos!!
    }

    /**
     * Every event, including a null one, is handed to the detector. Returning true claims the
     * gesture, so the view keeps receiving the move and up events that follow a down.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        multiTouchGestureDetector.onTouchEvent(event)
        return true
    }

    /**
     * Cancelling the shared Job stops any getResultBitmap work still running. Later launches in
     * the cancelled scope are cancelled at once, so a detached view no longer delivers results.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        job.cancel()
    }

    /**
     * Draws the background first and the foreground second, so the foreground always sits on top.
     * The outline, watermark, frame and guides are drawn only inside the foreground block, so
     * nothing but the background appears until a foreground is set.
     */
    override fun onDraw(canvas: Canvas) {

        canvas.save()

        // The rotation and the scale both pivot on the bitmap's own center, so the bitmap turns
        // and grows in place before it is moved.
        backgroundToTransform?.let { background ->

            transformBitmapMatrix.preRotate(
                backgroundRotation,
                background.width / 2f, background.height / 2f
            )

            transformBitmapMatrix.postScale(
                scaleFactor,
                scaleFactor,
                background.width / 2f,
                background.height / 2f
            )

            // Centers the bitmap in the view and then adds the user's offset. For a view 1080 wide
            // and a bitmap 900 wide, x is shifted by (1080 - 900) / 2 = 90 plus backgroundOffsetX.
            transformBitmapMatrix.postTranslate(
                ((measuredWidth.toFloat() - background.width) / 2f) + (backgroundOffsetX),
                ((measuredHeight.toFloat() - background.height) / 2f) + (backgroundOffsetY)
            )

            canvas.drawBitmap(background, transformBitmapMatrix, paint)

            // The same Matrix object is reused for both layers, so it must be reset here or the
            // foreground would inherit the background's transform.
            transformBitmapMatrix.reset()
        }

        foregroundToTransform?.let { foreground ->
            //rotate Matrix around before transformation (rotate around image center)
            transformBitmapMatrix.preRotate(
                foregroundRotation,
                foreground.width / 2f, foreground.height / 2f
            )

            //scale Matrix around before transformation (scale around image center)
            transformBitmapMatrix.postScale(
                foregroundScale,
                foregroundScale,
                foreground.width / 2f,
                foreground.height / 2f
            )

            //translate Matrix after transformation
            transformBitmapMatrix.postTranslate(
                (foregroundOffsetX) + ((measuredWidth.toFloat() - foreground.width) / 2f),
                (foregroundOffsetY) + ((measuredHeight.toFloat() - foreground.height) / 2f)
            )

            canvas.drawBitmap(foreground, transformBitmapMatrix, paint)

            transformBitmapMatrix.reset()

            // The white outline follows the committed foreground corners from getRectangle. It is
            // always shown in the sky build and otherwise only while a foreground gesture is
            // running.
            if (isSkyApp || isFgTransforming){
                val paint: Paint = Paint()
                val rectangle = getRectangle(
                    width = (foreground.width * foregroundScale).toInt(),
                    height = (foreground.height * foregroundScale).toInt(),
                    offsetX = foregroundOffsetX,
                    offsetY = foregroundOffsetY,
                    rotation = foregroundRotation
                )
                paint.style = Paint.Style.STROKE
                paint.color = Color.WHITE
                canvas.drawLine(
                    rectangle.xA.toFloat(),
                    rectangle.yA.toFloat(),
                    rectangle.xB.toFloat(),
                    rectangle.yB.toFloat(),
                    paint
                )

                canvas.drawLine(
                    rectangle.xB.toFloat(),
                    rectangle.yB.toFloat(),
                    rectangle.xC.toFloat(),
                    rectangle.yC.toFloat(),
                    paint
                )

                canvas.drawLine(
                    rectangle.xC.toFloat(),
                    rectangle.yC.toFloat(),
                    rectangle.xD.toFloat(),
                    rectangle.yD.toFloat(),
                    paint
                )

                canvas.drawLine(
                    rectangle.xD.toFloat(),
                    rectangle.yD.toFloat(),
                    rectangle.xA.toFloat(),
                    rectangle.yA.toFloat(),
                    paint
                )
            }

            // The watermark is drawn after both layers, so it covers them; the sky build never
            // draws it.
            if (!isSkyApp && waterMarkNeeded) drawWatermark(canvas)

            if (!isSkyApp) {
                if (isFrameVisible) drawFrame(canvas)
                if (isFgTransforming) drawLinesForObjectPlacement(canvas)
            }
        }
    }

    /**
     * Every gesture callback in the listener is ignored once this is false. setEditingDisable is
     * the only place that changes it, and it only sets it to false.
     */
    private var isEditing: Boolean = true

    fun setEditingDisable() {
        isEditing = false
    }

    /**
     * Outlines the area the scaled background covers in light gray, clamped so that every edge
     * stays at least one pixel inside the view. A failing !! on a missing background lands in the
     * catch below, and then nothing is drawn.
     */
    private fun drawFrame(canvas: Canvas) {
        try {
            val paint = Paint()
            paint.apply {
                style = Paint.Style.STROKE
                strokeWidth = 2f
                color = Color.LTGRAY
            }

            var topLineYPoint = 1f
            // The test uses the raw backgroundRotation without wrapping it, so values such as 350
            // or 360 count as rotated. When rotated, the frame spans the full view height.
            if (backgroundRotation < -10f || backgroundRotation > 10f) {
                topLineYPoint = 1f
            } else {
                // Worked example: measuredHeight 1000, background height 800 and scaleFactor 1.1
                // give a scaled height of 880, so the top line is at (1000 - 880) / 2 = 60 plus
                // backgroundOffsetY, and the bottom line is at 60 + 880 = 940.
                topLineYPoint =
                    (measuredHeight - backgroundToTransform!!.height * scaleFactor) / 2 + backgroundOffsetY
            }

            var bottomLineYPoint = topLineYPoint + backgroundToTransform!!.height * scaleFactor

            if (backgroundRotation < -10f || backgroundRotation > 10f) {
                bottomLineYPoint = measuredHeight.toFloat()
            } else {
                if (bottomLineYPoint >= measuredHeight) bottomLineYPoint = measuredHeight.toFloat()
            }

            // The left and right edges come from the scaled background width around the view
            // center plus the offset. The drawLine calls below clamp them to 1 and to
            // measuredWidth - 1.
            var leftLineXPoint =
                (measuredWidth - backgroundToTransform!!.width * scaleFactor) / 2 + backgroundOffsetX
            var rightLineXPoint = leftLineXPoint + backgroundToTransform!!.width * scaleFactor

            //Top line
            canvas.drawLine(
                if (leftLineXPoint > 0f) leftLineXPoint else 1f,
                if (topLineYPoint > 0f) topLineYPoint + 1f else 1f,
                if (rightLineXPoint < measuredWidth) rightLineXPoint else measuredWidth - 1f,
                if (topLineYPoint > 0f) topLineYPoint + 1f else 1f,
                paint
            )
            //Bottom line
            canvas.drawLine(
                if (leftLineXPoint > 0f) leftLineXPoint else 1f,
                bottomLineYPoint - 1f,
                if (rightLineXPoint < measuredWidth) rightLineXPoint else measuredWidth - 1f,
                bottomLineYPoint - 1f,
                paint
            )
            //Left line
            canvas.drawLine(
                if (leftLineXPoint > 0f) leftLineXPoint else 1f,
                if (topLineYPoint > 0f) topLineYPoint + 1f else 1f,
                if (leftLineXPoint > 0f) leftLineXPoint else 1f,
                bottomLineYPoint - 1f,
                paint
            )
            //Right line
            canvas.drawLine(
                if (rightLineXPoint < measuredWidth) rightLineXPoint else measuredWidth - 1f,
                if (topLineYPoint > 0f) topLineYPoint + 1f else 1f,
                if (rightLineXPoint < measuredWidth) rightLineXPoint else measuredWidth - 1f,
                bottomLineYPoint - 1f,
                paint
            )
        } catch (ex: Exception) {
            // This catch also absorbs the NullPointerException that the !! above throws when there
            // is no background.
            ex.printStackTrace()
        }
    }

    /**
     * Draws blue placement guides while the foreground is being transformed. Center lines appear
     * when the foreground's first corner is near its centered position; otherwise, lines appear
     * near each background or view edge the foreground approaches.
     */
    private fun drawLinesForObjectPlacement(canvas: Canvas) {
        try {
            val paint = Paint()

            // This is the tolerance in pixels for the center guides. The edge guides below use
            // their own fixed 50 and 70 pixel thresholds and are drawn 20 pixels in from the edge.
            val snapDistance = 20.0
            val topLineYPoint = (measuredHeight - backgroundToTransform!!.height * scaleFactor) / 2 + backgroundOffsetY
            val downLineYPoint = topLineYPoint + backgroundToTransform!!.height * scaleFactor
            // These are where the scaled foreground's left and top edges would be if it were
            // exactly centered. Worked example: canvas width 1080 and a foreground 400 wide at
            // scale 1 give 540 - 200 = 340.
            val centeredLeftX =
                (canvas.width / 2).toFloat() - (foregroundToTransform!!.width * foregroundScale) / 2
            val centeredTopY =
                (canvas.height / 2).toFloat() - (foregroundToTransform!!.height * foregroundScale) / 2
            val rectangle = getRectangle(
                width = (foregroundToTransform!!.width * foregroundScale).toInt(),
                height = (foregroundToTransform!!.height * foregroundScale).toInt(),
                offsetX = foregroundOffsetX,
                offsetY = foregroundOffsetY,
                rotation = foregroundRotation
            )

            // Corner A is the unrotated top-left corner. With the numbers above and offsetX 15, xA
            // is 355, which is within 20 of 340, so the vertical center line is drawn; with
            // offsetX 25, xA is 365 and it is not.
            if (rectangle.xA - snapDistance <= centeredLeftX && rectangle.xA + snapDistance >= centeredLeftX
                || rectangle.yA - snapDistance <= centeredTopY && rectangle.yA + snapDistance >= centeredTopY
            ) {
                paint.apply {
                    style = Paint.Style.STROKE
                    strokeWidth = 2f
                    color = Color.BLUE
                }
                //root width line
                if (rectangle.xA - snapDistance <= centeredLeftX && rectangle.xA + snapDistance >= centeredLeftX) {
                    canvas.drawLine(
                        measuredWidth / 2f,
                        0f,
                        measuredWidth / 2f,
                        measuredHeight.toFloat(),
                        paint
                    )
                }
                //root height line
                if (
                    rectangle.yA - snapDistance <= centeredTopY && rectangle.yA + snapDistance >= centeredTopY
                ) {
                    canvas.drawLine(
                        0f,
                        measuredHeight / 2f,
                        measuredWidth.toFloat(),
                        measuredHeight / 2f,
                        paint
                    )
                }
            } else {
                // The edge guides are used only when neither center guide applies. The top and
                // bottom guides follow the scaled background edges and fall back to 20 pixels
                // inside the view when the background extends past it.
                paint.apply {
                    style = Paint.Style.STROKE
                    strokeWidth = 2f
                    color = Color.BLUE
                }
                //root line
                if (rectangle.yA <= topLineYPoint + 50) {
                    canvas.drawLine(
                        0F,
                        if (topLineYPoint > 0f) topLineYPoint + 20 else 20f,
                        measuredWidth.toFloat(),
                        if (topLineYPoint > 0f) topLineYPoint + 20 else 20f,
                        paint
                    )
                }
                //down line
                if (rectangle.yD >= downLineYPoint - 50) {
                    canvas.drawLine(
                        0F,
                        if (downLineYPoint < measuredHeight) downLineYPoint - 20 else measuredHeight - 20f,
                        measuredWidth.toFloat(),
                        if (downLineYPoint < measuredHeight) downLineYPoint - 20 else measuredHeight - 20f,
                        paint
                    )
                }
                //left line
                if (rectangle.xA <= 50) {
                    // The left guide appears once corner A comes within 50 pixels of the view's
                    // left edge.
                    canvas.drawLine(
                        20f,
                        0F,
                        20f,
                        measuredHeight.toFloat(),
                        paint
                    )
                }
                //right line
                if (rectangle.xB >= measuredWidth - 70) {
                    // The right guide checks corner B, the unrotated top-right corner, against a
                    // 70-pixel margin from the view's right edge.
                    canvas.drawLine(
                        measuredWidth.toFloat() - 20f,
                        0F,
                        measuredWidth.toFloat() - 20f,
                        measuredHeight.toFloat(),
                        paint
                    )
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Scales the original background so that it covers the target size in both directions, with
     * the larger ratio winning, and then multiplies by basicScale. The aspect ratio is kept.
     */
    private fun resizeBitmap(
        originalBitmap: Bitmap,
        targetWidth: Int,
        targetHeight: Int,
        basicScale: Float
    ): Bitmap {

        val width = originalBitmap.width
        val height = originalBitmap.height

        val widthScale = targetWidth.toFloat() / width
        val heightScale = targetHeight.toFloat() / height

        val scaleMatrix = Matrix()
        // Worked example: an original of 2000x1000, a target of 800x800 and basicScale 0.9 give
        // max(0.4, 0.8) * 0.9 = 0.72, which yields a 1440x720 bitmap.
        val scale = Math.max(widthScale, heightScale) * basicScale
        scaleMatrix.setScale(scale, scale)

        // The false argument turns off bilinear filtering.
        return Bitmap.createScaledBitmap(
            originalBitmap,
            (width * scale).toInt(),
            (height * scale).toInt(),
            false
        )
    }

    /**
     * Width and height are read here, so the view must already be laid out. Before layout they are
     * 0, and previewScale then comes out zero or negative.
     */
    fun setImages(
        backgroundlessImage: Bitmap,
        background: Bitmap,
        imagePosition: ProcessingImagePosition?
    ) {
        // The build is treated as the sky variant when the package name contains "sky". That flag
        // changes which overlays onDraw paints.
        isSkyApp = PackageManager().getPackageName().contains("sky")
        this.backgroundlessImage = backgroundlessImage
        // The foreground that is drawn and the one used for export are the same Bitmap object.
        this.foregroundToTransform = this.backgroundlessImage
        originalBackground = background
        // basicScale is the larger foreground-to-background size ratio. Worked example: a
        // 1000x1000 foreground over a 4000x2000 background gives max(0.25, 0.5) = 0.5.
        // getResultBitmap divides by it to return to original pixels.
        basicScale = Math.max(
            backgroundlessImage.width.toFloat() / background.width,
            backgroundlessImage.height.toFloat() / background.height
        )
        val bitmapMargin = context.resources.getDimensionPixelSize(R.dimen.bg_transform_bgless_margin)
        // Fits the foreground inside the view minus the margin on every side. Worked example: a
        // 1080x1920 view, a 40-pixel margin and a 1000x1000 foreground give min(1000/1000,
        // 1840/1000) = 1.0.
        previewScale = Math.min(
            (width.toFloat() - bitmapMargin * 2) / backgroundlessImage.width,
            (height - bitmapMargin * 2f) / backgroundlessImage.height
        )
        foregroundScale = previewScale
        preForegroundScale = previewScale

        if (isSkyApp) {
            val prevWidth = (backgroundlessImage.width * previewScale).toInt()
            val prevHeight = (backgroundlessImage.height * previewScale).toInt()
            val left = (measuredWidth/2).toDouble() - prevWidth/2.0
            val top = (measuredHeight/2).toDouble() - prevHeight/2.0
            val right =  (measuredWidth/2).toDouble() + prevWidth/2.0
            val bottom =  (measuredHeight/2).toDouble() + prevHeight/2.0
            // Builds an axis-aligned rectangle centered in the view, with its corners in the same
            // A, B, C, D order (top-left, top-right, bottom-right, bottom-left) that getRectangle
            // returns.
            backgroundlessRectangle = RectangleWithVerticesCoords(prevHeight, prevWidth, left, top, right, top, right, bottom, left, bottom)
        }

        // The preview background covers the foreground size times previewScale, which is the size
        // the foreground is first drawn at.
        backgroundToTransform = resizeBitmap(background, backgroundlessImage.width, backgroundlessImage.height, previewScale)

        setImagePosition(imagePosition)
    }

    /**
     * With no saved position, the defaults stay in place: foregroundScale is previewScale and
     * every offset and rotation is zero.
     */
    private fun setImagePosition(imagePosition: ProcessingImagePosition?) {
        if (imagePosition != null) {
            // This captures foregroundScale before the saved values overwrite it. setImages has
            // just set it to previewScale, so it serves as the upper limit for a batch scale.
            var resizeScale = foregroundScale
            imagePosition.let {
                // Every field of the saved position must be non-null, or the !! throws.
                scaleFactor = it.scaleFactor!!
                backgroundOffsetX = it.backgroundOffsetX!!
                backgroundOffsetY = it.backgroundOffsetY!!
                backgroundRotation = it.backgroundRotation!!
                foregroundScale = it.foregroundScale!!
                foregroundOffsetX = it.foregroundOffsetX!!
                foregroundOffsetY = it.foregroundOffsetY!!
                foregroundRotation = it.foregroundRotation!!

                // The pending fields are set to the same values, so that the first gesture starts
                // from the restored state and not from stale defaults.
                preScaleFactor = it.scaleFactor!!
                preBackgroundOffsetX = it.backgroundOffsetX!!
                preBackgroundOffsetY = it.backgroundOffsetY!!
                preBackgroundRotation = it.backgroundRotation!!
                preForegroundScale = it.foregroundScale!!
                preForegroundOffsetX = it.foregroundOffsetX!!
                preForegroundOffsetY = it.foregroundOffsetY!!
                preForegroundRotation = it.foregroundRotation!!
            }

            // For a batch, the first image's placement is rescaled by the ratio of this preview
            // background to the first image's stored width or height. The scale is capped at the
            // value captured above.
            firstSelectedPosForBatchImage?.run {
                // Worked example: a first-image foregroundScale of 0.8, a background width here of
                // 900 and a stored width of 1000 give 0.72. That value is kept only if it does not
                // exceed resizeScale.
                val scaleValue = (this.processingImagePosition!!.foregroundScale!! * backgroundToTransform!!.width) / this.width!!
                if (!(scaleValue > resizeScale)) {
                    resizeScale = scaleValue
                }
                foregroundScale = resizeScale
                preForegroundScale = resizeScale

                invalidate()

                // The offset is clamped so the whole scaled foreground height stays within the
                // background. Worked example: a background 800 high and a foreground 500 high at
                // scale 0.8 give fgHeight 200, which limits y to -200..200.
                var yValue = (this.processingImagePosition!!.foregroundOffsetY!! * backgroundToTransform!!.height) / this.height!!
                val backgroundTop = -(backgroundToTransform!!.height / 2)
                val backgroundBottom = (backgroundToTransform!!.height / 2)
                val fgHeight = (foregroundToTransform!!.height * (foregroundScale/2))
                val minOffsetY = backgroundTop + fgHeight
                if (yValue < (minOffsetY)) yValue = minOffsetY
                val maxOffsetY = backgroundBottom - fgHeight
                if (yValue > (maxOffsetY)) yValue = maxOffsetY

                foregroundOffsetY = yValue
                preForegroundOffsetY = yValue

                // X is clamped only to half the background width, without subtracting the
                // foreground width, so the foreground can reach past the side edges.
                var xValue = (this.processingImagePosition!!.foregroundOffsetX!! * backgroundToTransform!!.width) / this.width!!
                val minOffsetX = -(backgroundToTransform!!.width / 2)
                val maxOffsetX = (backgroundToTransform!!.width / 2)
                if (xValue < minOffsetX) xValue = minOffsetX.toFloat()
                if (xValue > maxOffsetX) xValue = maxOffsetX.toFloat()

                foregroundOffsetX = xValue
                preForegroundOffsetX = xValue
            }
            invalidate()
        } else {
            invalidate()
        }
    }

    /**
     * Reports only the committed values; pending values from a rejected gesture step are not
     * included.
     */
    val currentImagePosition get() = ProcessingImagePosition(
        scaleFactor = scaleFactor,
        backgroundOffsetX = backgroundOffsetX,
        backgroundOffsetY = backgroundOffsetY,
        backgroundRotation = backgroundRotation,
        foregroundScale = foregroundScale,
        foregroundOffsetX = foregroundOffsetX,
        foregroundOffsetY = foregroundOffsetY,
        foregroundRotation = foregroundRotation
    )

    /**
     * These four getters throw NullPointerException before setImages has supplied the bitmaps.
     */
    val currentImageHeight get() = backgroundToTransform!!.height

    val currentImageWidth get() = backgroundToTransform!!.width

    val currentFgImageHeight get() = foregroundToTransform!!.height

    val currentFgImageWidth get() = foregroundToTransform!!.width

    /**
     * The watermark is decoded and sized on the first draw only. After that these cached values
     * are reused even if the canvas size changes.
     */
    private var watermarkTop: Float = 0f
    private var watermarkLeft: Float = 0f
    private var isWaterMarkAdded: Boolean = false
    private var resizedWatermark: Bitmap? = null

    private fun drawWatermark(canvas: Canvas) {
        if (!isWaterMarkAdded) setWatermarkPosition(canvas)
        canvas.drawBitmap(resizedWatermark!!, watermarkLeft, watermarkTop, null)
    }

    private fun setWatermarkPosition(canvas: Canvas) {
        //watermark
        val watermark = BitmapFactory.decodeResource(context.resources, R.drawable.premium_watermark)
        // The watermark is resized to a square whose side is its width times the ratio of the
        // canvas's longer side to its height. Worked example: a square source on a 1080x1920
        // canvas becomes 1920 pixels on each side.
        val wRatio = Math.max(canvas.height, canvas.width).toFloat() / watermark.height
        val watermarkSize = (watermark.width * wRatio).toInt()
        resizedWatermark = Bitmap.createScaledBitmap(watermark, watermarkSize, watermarkSize, true)

        //position
        watermarkLeft = canvas.width.toFloat() - watermarkSize
        // The watermark is anchored at the bottom-right corner. With the example above, left is
        // 1080 - 1920 = -840 and top is 0.
        watermarkTop = canvas.height.toFloat() - watermarkSize
        isWaterMarkAdded = true
    }

    private val job: CompletableJob = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    /**
     * This scope is built from the same context, so it shares the Job and is cancelled along with
     * it on detach.
     */
    private val ioScope: CoroutineScope = CoroutineScope(coroutineContext)

    /**
     * The callback runs on an IO thread and is never called when either original bitmap is
     * missing. The foreground is copied as a mutable ARGB_8888 bitmap before compositing.
     */
    fun getResultBitmap(callback: (Bitmap) -> Unit) {
        ioScope.launch {
            originalBackground?.let { background ->
                backgroundlessImage?.let { foreground ->
                    val srcCopy = foreground.copy(Bitmap.Config.ARGB_8888, true)

                    // The crop has the foreground's aspect ratio, sized to fit the background and
                    // then shrunk by scaleFactor. Worked example: a 4000x3000 background, a
                    // 1000x1000 foreground and scaleFactor 1.5 give min(4, 3) = 3, so the crop is
                    // 3000 / 1.5 = 2000 on each side.
                    val widthRatio = background.width.toDouble() / srcCopy.width.toDouble()
                    val heightRatio = background.height.toDouble() / srcCopy.height.toDouble()
                    val bgWidth = (srcCopy.width * Math.min(widthRatio, heightRatio)) / scaleFactor
                    val bgHeight = (srcCopy.height * Math.min(widthRatio, heightRatio)) / scaleFactor

                    val matrix = Matrix()
                    // A rotating createBitmap enlarges the output to hold the turned image, so the
                    // crop center stays at the middle of the rotated bitmap.
                    matrix.setRotate(backgroundRotation)
                    val rotatedBackground = Bitmap.createBitmap(
                        background, 0, 0, background.width, background.height,
                        matrix, true
                    )

                    // Preview background pixels equal original pixels times basicScale times
                    // previewScale, and drawing multiplies by scaleFactor again. Dividing the view
                    // offset by all three gives original pixels; the offset is truncated to Int
                    // first.
                    val offsetX = backgroundOffsetX.toInt() / scaleFactor / basicScale / previewScale
                    val offsetY = backgroundOffsetY.toInt() / scaleFactor / basicScale / previewScale
                    // Bitmap.createBitmap throws IllegalArgumentException if the crop rectangle
                    // runs outside rotatedBackground, so its corner is kept inside; the gestures
                    // only keep the shown foreground inside the background. The crop is resized
                    // to the foreground's size, and the foreground is drawn over it at 0,0.
                    val backgroundFullMerged = Bitmap.createScaledBitmap(
                        Bitmap.createBitmap(
                            rotatedBackground,
                            (rotatedBackground.width / 2f - bgWidth / 2 - offsetX).toInt()
                                .coerceIn(0, rotatedBackground.width - bgWidth.toInt()),
                            (rotatedBackground.height / 2f - bgHeight / 2 - offsetY).toInt()
                                .coerceIn(0, rotatedBackground.height - bgHeight.toInt()),
                            bgWidth.toInt(),
                            bgHeight.toInt()
                        ), srcCopy.width, srcCopy.height, false
                    )

                    //resizable object
                    val resultingBitmapFinal = Bitmap.createBitmap(
                        srcCopy.width, srcCopy.height,
                        Bitmap.Config.ARGB_8888
                    )
                    // The crop is drawn first and the foreground copy second, at the same size, so
                    // the foreground's transparent areas show the background.
                    val canvas = Canvas(resultingBitmapFinal)
                    canvas.drawBitmap(backgroundFullMerged, 0f, 0f, null)
                    canvas.drawBitmap(srcCopy, 0f, 0f, null)

                    callback(resultingBitmapFinal)
                }
            }
        }
    }

    /**
     * Captures only the background transform and the two base scales; the foreground state is not
     * part of it.
     */
    fun getTransformationState(): TransformationState {
        return TransformationState(
            scaleFactor,
            basicScale,
            previewScale,
            backgroundOffsetX,
            backgroundOffsetY,
            backgroundRotation
        )
    }

    /**
     * Writes the committed fields only, leaving the pending pre* fields unchanged, and then
     * redraws.
     */
    fun setTransformationState(state: TransformationState) {
        scaleFactor = state.scaleFactor
        basicScale = state.basicScale
        previewScale = state.previewScale
        backgroundOffsetX = state.globalOffsetX
        backgroundOffsetY = state.globalOffsetY
        backgroundRotation = state.globalRotation
        invalidate()
    }

    /**
     * isBgTransforming chooses which layer the gestures move. isFgTransforming only controls the
     * outline and guides and is set by the listener while the foreground is moving.
     */
    private var isBgTransforming: Boolean = true
    private var isFgTransforming: Boolean = false

    /**
     * Also clears the foreground flag, so switching layers hides any outline left over from a
     * previous gesture.
     */
    fun setBackgroundTransforming(isBackground: Boolean) {
        isBgTransforming = isBackground
        isFgTransforming = false
    }

    /**
     * Called when a gesture ends. The redraw removes the foreground outline and guides.
     */
    fun onFgTransformingStop() {
        isFgTransforming = false
        invalidate()
    }

    /**
     * Controls whether drawFrame runs in the non-sky build.
     */
    private var isFrameVisible: Boolean = true

    fun setFrameVisible(isVisible: Boolean) {
        isFrameVisible = isVisible
        invalidate()
    }

    /**
     * Every callback writes only pending values derived from the committed ones and then calls
     * check(), which decides whether they are committed.
     */
    inner class MultiTouchGestureDetectorListener :
        MultiTouchGestureDetector.SimpleOnMultiTouchGestureListener() {

        override fun onScale(gd: MultiTouchGestureDetector) {
            if (isEditing){
                if (isBgTransforming) {
                    // Background zoom is limited to 0..2, and a result at or below 1 leaves the
                    // pending scale as it was, so pinching cannot shrink the background below 1.
                    // Worked example: 1.2 times 0.96 gives 1.15, which is accepted.
                    val scaleTemp = Math.max(0f, Math.min(scaleFactor * gd.scale, 2f))
                    if (scaleTemp > 1.0f) {
                        preScaleFactor = scaleTemp
                    }
                } else {
                    isFgTransforming = true
                    // The foreground may scale up to 3, and a result at or below 0.08 is ignored.
                    val scaleTemp = Math.max(0f, Math.min(foregroundScale * gd.scale, 3f))
                    if (scaleTemp > 0.08) preForegroundScale = scaleTemp
                }
                check()
            }
        }

        override fun onMove(gd: MultiTouchGestureDetector) {
            if (isEditing){
                if (isBgTransforming) {
                    // Each pending offset is the committed offset plus the detector's move. A step
                    // that check() rejects is therefore dropped and does not pile up.
                    preBackgroundOffsetX = backgroundOffsetX + gd.moveX
                    preBackgroundOffsetY = backgroundOffsetY + gd.moveY
                } else {
                    isFgTransforming = true
                    preForegroundOffsetX = foregroundOffsetX + gd.moveX
                    preForegroundOffsetY = foregroundOffsetY + gd.moveY
                    Log.e("preForegroundOffsetX", "$preForegroundOffsetX")
                    Log.e("preForegroundOffsetY", "$preForegroundOffsetY")
                }
                check()
            }
        }

        override fun onRotate(gd: MultiTouchGestureDetector) {
            if (isEditing){
                if (isBgTransforming) {
                    // Rotation is added without wrapping. getNonGlobalAngle brings it back into
                    // range wherever an angle is needed.
                    preBackgroundRotation = backgroundRotation + gd.rotation
                } else {
                    isFgTransforming = true
                    preForegroundRotation = foregroundRotation + gd.rotation
                }
                check()
            }
        }

        /**
         * The flag is cleared whenever the detector reports the end of a gesture, whichever layer
         * was being moved.
         */
        override fun onEnd(gd: MultiTouchGestureDetector?) {
            onFgTransformingStop()
        }
    }

    /**
     * Each value exists as a pending pre* copy, written by gestures, and a committed copy, read by
     * onDraw and the exporters. Only checkOffsets, the position and state setters, and the batch
     * rescale write the committed copies.
     */
    private var preScaleFactor = 1.0f
    private var scaleFactor = 1.0f
    private var preForegroundScale = 1.0f
    private var foregroundScale = 1.0f
    private var preBackgroundOffsetX = 0f
    private var backgroundOffsetX = 0f
    private var preBackgroundOffsetY = 0f
    private var backgroundOffsetY = 0f
    private var preBackgroundRotation = 0f
    private var backgroundRotation = 0f
    private var preForegroundOffsetX = 0f
    private var foregroundOffsetX = 0f
    private var preForegroundOffsetY = 0f
    private var foregroundOffsetY = 0f
    private var preForegroundRotation = 0f
    private var foregroundRotation = 0f

    /**
     * Does nothing until both preview bitmaps exist. It records the pending foreground rectangle,
     * enlarges the pending background scale so the background can cover the foreground at the
     * pending background angle, and then hands the result to checkOffsets.
     */
    private fun check() {
        backgroundToTransform?.let { background ->
            foregroundToTransform?.let { foreground ->
                preBackgroundlessRectangle = getRectangle(
                    (foreground.width * preForegroundScale).toInt(),
                    (foreground.height * preForegroundScale).toInt(),
                    preForegroundOffsetX,
                    preForegroundOffsetY,
                    preForegroundRotation
                )
            }

            // The angle is normalized to 0..360 and then folded to 0..180, so that 200 degrees is
            // treated like 160.
            var angle =
                getNonGlobalAngle(preBackgroundRotation)

            backgroundlessImage?.let { img ->
                angle = if (angle <= 180) angle else (360 - angle)

                val rad = Math.toRadians(angle.toDouble())
                val w1 = (img.width * preForegroundScale).toDouble()
                val h1 = (img.height * preForegroundScale).toDouble()
                // This is the factor that fits the foreground's bounding box, turned by the
                // background angle, inside the scaled background. Above 90 degrees, the angle
                // minus 90 is used and the background sides are swapped.
                val scaler = if (angle <= 90) {
                    min(
                        (background.width * preScaleFactor) / ((w1 * cos(rad)) + (h1 * sin(rad))),
                        (background.height * preScaleFactor) / ((w1 * sin(rad)) + (h1 * cos(rad)))
                    )
                } else {
                    val r = Math.toRadians(abs(angle - 90).toDouble())
                    min(
                        (background.height * preScaleFactor) / ((w1 * cos(r)) + (h1 * sin(r))),
                        (background.width * preScaleFactor) / ((w1 * sin(r)) + (h1 * cos(r)))
                    )
                }
                // Worked example: a 900x900 foreground, an 800x800 background and a pending scale
                // of 1 at 45 degrees give a scaler of 800 / 1272.8 = 0.6285 and w2 = h2 = 566.
                // newScale is then 900 / 566 = 1.59, so the pending scale becomes 1.59.
                val w2 = ceil(w1 * scaler)
                val h2 = ceil(h1 * scaler)

                // Only when both scaled sides come out smaller than the foreground does the
                // pending background scale change; it is enlarged by newScale and clamped to
                // 0..2.
                if (!(h2 >= h1 || w2 >= w1)) {
                    val newScale =
                        min(h1 / h2, w1 / w2)

                    preScaleFactor *= newScale.toFloat()
                    preScaleFactor = max(0f, min(preScaleFactor, 2f))
                }

                // The 15 extra pixels make the background rectangle slightly larger than the
                // scaled background, which gives the containment test a little slack.
                checkOffsets(
                    (background.width * preScaleFactor).toInt() + 15,
                    (background.height * preScaleFactor).toInt() + 15
                )
            }
        }
    }

    // Applies the pending transformation only if the foreground still lies within the background.
    private fun checkOffsets(backgroundWidth: Int, backgroundHeight: Int) {
        if (backgroundToTransform != null) {
            val rect =
                getRectangle(
                    backgroundWidth,
                    backgroundHeight,
                    preBackgroundOffsetX,
                    preBackgroundOffsetY,
                    preBackgroundRotation
                )

            // If there is no pending foreground rectangle, or any of its corners falls outside
            // rect, nothing is committed and no redraw happens.
            preBackgroundlessRectangle?.takeIf {
                checkRectBelongToRect(
                    belongToRect = rect,
                    firstRect = it
                )
            }?.let {
                // Background and foreground values are committed together, so a rejected step
                // discards both, even though only one layer was being moved.
                backgroundlessRectangle = preBackgroundlessRectangle
                scaleFactor = preScaleFactor
                backgroundOffsetX = preBackgroundOffsetX
                backgroundOffsetY = preBackgroundOffsetY
                backgroundRotation = preBackgroundRotation

                foregroundScale = preForegroundScale
                foregroundOffsetX = preForegroundOffsetX
                foregroundOffsetY = preForegroundOffsetY
                foregroundRotation = preForegroundRotation

                invalidate()
            }
        }
    }

    /**
     * The listener is an inner class, so its callbacks read and write this view's fields directly.
     */
    private val multiTouchGestureDetector =
        MultiTouchGestureDetector(context, MultiTouchGestureDetectorListener())
    /**
     * basicScale and previewScale are set by setImages or setTransformationState. Together they
     * turn preview pixels back into original background pixels.
     */
    private var basicScale = 1f
    private var previewScale = 1f

    private val paint = Paint()
    /**
     * This Matrix is shared by both draw passes and is reset after each one.
     */
    private val transformBitmapMatrix = Matrix()
    /**
     * backgroundlessImage and originalBackground keep the full-size inputs for export, while
     * backgroundToTransform is the smaller preview copy that is drawn.
     */
    private var backgroundlessImage: Bitmap? = null
    private var originalBackground: Bitmap? = null
    private var backgroundToTransform: Bitmap? = null
    private var foregroundToTransform: Bitmap? = null
    private var waterMarkNeeded: Boolean = false
    private var isSkyApp: Boolean = false
    /**
     * backgroundlessRectangle is the last committed foreground rectangle (or the initial one in
     * the sky build); preBackgroundlessRectangle is the pending one built by check().
     */
    private var backgroundlessRectangle: RectangleWithVerticesCoords? = null
    private var preBackgroundlessRectangle: RectangleWithVerticesCoords? = null

    /**
     * The flag is read on each draw of the non-sky build; changing it does not trigger a redraw by
     * itself.
     */
    fun setWaterMarkNeeded(isWaterMarkNeeded: Boolean = false) {
        waterMarkNeeded = isWaterMarkNeeded
    }

    /**
     * Returns the four corners of a width-by-height rectangle centered at the view center plus the
     * offset and turned about that center, in the order A top-left, B top-right, C bottom-right, D
     * bottom-left before rotation.
     */
    private fun getRectangle(
        width: Int,
        height: Int,
        offsetX: Float,
        offsetY: Float,
        rotation: Float
    ): RectangleWithVerticesCoords {
        val centerX = measuredWidth / 2
        val centerY = measuredHeight / 2
        // The center is truncated to Int, and width / 2 uses integer division, so odd sizes lose a
        // pixel.
        val cx: Int = (centerX + offsetX).toInt()
        val cy: Int = (centerY + offsetY).toInt()
        val leftEnd: Int = cx - (width / 2)
        val rightEnd: Int = cx + (width / 2)
        val topEnd: Int = cy - (height / 2)
        val bottomEnd: Int = cy + (height / 2)
        // The corner offsets are rotated with x cos - y sin and x sin + y cos. Because y points
        // down, positive angles turn clockwise, the same way Matrix rotation does in onDraw.
        val angle = Math.toRadians(getNonGlobalAngle(rotation).toDouble())

        // vertex offsets relative to the rectangle center
        val left = (leftEnd - cx).toDouble()
        val right = (rightEnd - cx).toDouble()
        val top = (topEnd - cy).toDouble()
        val bottom = (bottomEnd - cy).toDouble()

        //xA
        val xA = left * cos(angle) - top * sin(angle) + cx
        val yA = left * sin(angle) + top * cos(angle) + cy

        //xD
        val xD = left * cos(angle) - bottom * sin(angle) + cx
        val yD = left * sin(angle) + bottom * cos(angle) + cy

        //xB
        val xB = right * cos(angle) - top * sin(angle) + cx
        val yB = right * sin(angle) + top * cos(angle) + cy

        //xC
        val xC = right * cos(angle) - bottom * sin(angle) + cx
        val yC = right * sin(angle) + bottom * cos(angle) + cy

        // Worked example: a 1080x1920 view, a 400x300 rectangle and an offset of (10, -20) give
        // the center (550, 940). At 0 degrees A is (350, 790) and C is (750, 1090); at 90 degrees
        // A moves to (700, 740).
        return RectangleWithVerticesCoords(height, width, xA, yA, xB, yB, xC, yC, xD, yD)
    }

    /**
     * Strips whole turns so the result lies in 0..360. Worked examples: 725 gives 5, -30 gives
     * 330, -390 gives 330, and -360 gives 360.
     */
    private fun getNonGlobalAngle(angle: Float): Float {
        var normalizedAngle = angle
        val globalAngle = angle.toInt()
        val fullTurns = abs(globalAngle / 360)

        if (angle >= 0) {
            if (fullTurns > 0) {
                normalizedAngle -= (fullTurns * 360).toFloat()
            }
        } else {
            if (fullTurns > 0) {
                normalizedAngle += fullTurns * 360
                normalizedAngle = abs(360 + normalizedAngle)
            } else {
                normalizedAngle = abs(360 + normalizedAngle)
            }
        }
        return normalizedAngle
    }

    /**
     * Adds up the four triangles the point forms with each edge, using the shoelace formula. The
     * total equals the rectangle's area when the point is inside or on an edge and exceeds it
     * outside. Rounding to Int absorbs floating-point noise.
     */
    private fun checkIsPointBelongToRect(
        x: Double,
        y: Double,
        rect: RectangleWithVerticesCoords
    ): Boolean {
        // Worked example: for a 400x300 rectangle the area is 120000. At the center, the four
        // triangles are 30000 each, summing to 120000, so the point counts as inside. For odd
        // sizes the corners span one pixel less than width times height, which leaves a small
        // slack.
        val rectArea = (rect.width * rect.height)
        val areaA = abs(rect.xA * (rect.yB - y) + rect.xB * (y - rect.yA) + (rect.yA - rect.yB) * x)
        val areaB = abs(rect.xB * (rect.yC - y) + rect.xC * (y - rect.yB) + (rect.yB - rect.yC) * x)
        val areaC = abs(rect.xC * (rect.yD - y) + rect.xD * (y - rect.yC) + (rect.yC - rect.yD) * x)
        val areaD = abs(rect.xD * (rect.yA - y) + rect.xA * (y - rect.yD) + (rect.yD - rect.yA) * x)
        return ((areaA * 0.5) + (areaB * 0.5) + (areaC * 0.5) + (areaD * 0.5)).roundToInt() <= rectArea
    }

    /**
     * A convex shape contains a rectangle exactly when it contains all four corners, so the four
     * point tests decide containment. The optional offsets shift the tested corners before the
     * tests.
     */
    private fun checkRectBelongToRect(
        firstRect: RectangleWithVerticesCoords,
        belongToRect: RectangleWithVerticesCoords,
        offsetX: Double = 0.0,
        offsetY: Double = 0.0
    ): Boolean {
        return listOf(
            checkIsPointBelongToRect(
                firstRect.xA + offsetX,
                firstRect.yA + offsetY,
                belongToRect
            ), //top left
            checkIsPointBelongToRect(
                firstRect.xD + offsetX,
                firstRect.yD + offsetY,
                belongToRect
            ), //bottom left
            checkIsPointBelongToRect(
                firstRect.xB + offsetX,
                firstRect.yB + offsetY,
                belongToRect
            ), //top right
            checkIsPointBelongToRect(
                firstRect.xC + offsetX,
                firstRect.yC + offsetY,
                belongToRect
            ) //bottom right
        ).contains(false).not()
    }
}
