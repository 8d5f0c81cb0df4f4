package com.dranevio.presentation

/**
 * A width×height box by its four corners: before rotation A is top-left, B top-right, C
 * bottom-right and D bottom-left.
 */
data class RectangleWithVerticesCoords(
    val height: Int,
    val width: Int,
    val xA: Double,
    val yA: Double,
    val xB: Double,
    val yB: Double,
    val xC: Double,
    val yC: Double,
    val xD: Double,
    val yD: Double
)
