/*
 * Builds the navigation actions that leave the choose-image screen: an argument-free action to
 * purchase, and an action to processing that packs the Uri array and source label into a Bundle
 * under the keys ImageProcessingFragmentArgs.fromBundle reads.
 */
package com.dranevio.presentation.screens.chooseimage

import android.net.Uri
import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.dranevio.R

/**
 * Factories for the actions leaving the choose-image screen; every Bundle key must match the
 * argument name the destination declares.
 */
class ChooseImageFragmentDirections private constructor() {
  companion object {
    fun toPurchaseFragment(): NavDirections = ActionOnlyNavDirections(R.id.to_purchase_fragment)
    fun toImageProcessingFragment(image: Array<Uri>, imageSource: String): NavDirections =
        ToImageProcessingFragment(image, imageSource)
  }

  private data class ToImageProcessingFragment(
      val image: Array<Uri>,
      val imageSource: String
  ) : NavDirections {
    override val arguments: Bundle
      get() {
        val result = Bundle()
        // A Uri is Parcelable, so the array is stored as is; the receiver casts each element back
        // to Uri.
        result.putParcelableArray("image", this.image)
        result.putString("imageSource", this.imageSource)
        return result
      }

    override val actionId: Int = R.id.to_image_processing_fragment
  }
}
