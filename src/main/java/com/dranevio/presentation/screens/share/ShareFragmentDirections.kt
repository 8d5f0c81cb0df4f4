/*
 * Builds the NavDirections for the actions leaving the share screen. Each one pairs an action id
 * with a Bundle that is built fresh on every read of arguments. The two actions without arguments
 * use ActionOnlyNavDirections, which carries an empty Bundle.
 */
package com.dranevio.presentation.screens.share

import android.net.Uri
import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.dranevio.R

/**
 * Factories for the actions leaving the share screen; every Bundle key must match the argument
 * name the destination declares.
 */
class ShareFragmentDirections private constructor() {
  companion object {
    fun toImageChooserFragment(image: Array<Uri>): NavDirections = ToImageChooserFragment(image)
    fun toImageProcessingFragment(image: Array<Uri>, imageSource: String): NavDirections =
        ToImageProcessingFragment(image, imageSource)
    /**
     * Neither the feedback action nor the purchase action passes arguments, so only the action id
     * is needed.
     */
    fun toFeedbackFragment(): NavDirections = ActionOnlyNavDirections(R.id.to_feedback_fragment)
    fun toPurchaseFragment(): NavDirections = ActionOnlyNavDirections(R.id.to_purchase_fragment)
  }

  private data class ToImageChooserFragment(
      val image: Array<Uri>
  ) : NavDirections {
    override val arguments: Bundle get() {
      val result = Bundle()
      // Both the chooser action and the processing action store the URIs under the same "image"
      // key.
      result.putParcelableArray("image", this.image)
      return result
    }

    override val actionId: Int get() = R.id.to_image_chooser_fragment
  }

  private data class ToImageProcessingFragment(
      val image: Array<Uri>,
      val imageSource: String
  ) : NavDirections {
    override val arguments: Bundle get() {
      val result = Bundle()
      result.putParcelableArray("image", this.image)
      result.putString("imageSource", this.imageSource)
      return result
    }

    override val actionId: Int get() = R.id.to_image_processing_fragment
  }
}
