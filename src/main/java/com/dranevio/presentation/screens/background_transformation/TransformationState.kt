package com.dranevio.presentation.screens.background_transformation

/**
 * The committed background transformation of BackgroundTransformationView, in the order
 * getTransformationState builds it.
 */
data class TransformationState(
    val scaleFactor: Float,
    val basicScale: Float,
    val previewScale: Float,
    val globalOffsetX: Float,
    val globalOffsetY: Float,
    val globalRotation: Float
)
