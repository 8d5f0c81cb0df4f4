package com.dranevio.data.crop

import android.graphics.drawable.Drawable

/**
 * One crop ratio choice; isSelected is changed in place when another option is chosen.
 */
data class CropOptionItem(
    val optionName: String,
    val optionImage: Drawable?,
    var isSelected: Boolean
)
