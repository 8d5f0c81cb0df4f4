/*
 * Builds the navigation actions that lead away from the image processing screen, each pairing an
 * action ID with the arguments its destination reads. Callers use only the companion factories,
 * which return the NavDirections interface. The purchase route carries no arguments and uses
 * ActionOnlyNavDirections, while every other route is a private data class. Each arguments getter
 * builds a new Bundle on every read, so the keys written there must match the argument names the
 * destination expects exactly.
 */
package com.dranevio.presentation.screens.imageprocessing

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.dranevio.R
import com.dranevio.presentation.local.models.ProcessingImageItem
import java.io.Serializable

/**
 * The private constructor leaves the companion factories as the only entry point.
 */
class ImageProcessingFragmentDirections private constructor() {
  companion object {
    fun toPurchaseFragment(): NavDirections = ActionOnlyNavDirections(R.id.to_purchase_fragment)
    fun toImageChooserFragment(image: Array<Uri>): NavDirections = ToImageChooserFragment(image)
    fun toCropImageFragment(image: Array<Uri>): NavDirections = ToCropImageFragment(image)
    /**
     * Elements of backgroundlessImageUri may be null and blendedImageUri itself may be null; both
     * are passed through to the bundle unchanged.
     */
    fun toShareFragment(
        backgroundlessImageUri: Array<Uri?>,
        blendedImageUri: Array<Uri>?,
        personality: Array<String>
    ): NavDirections = ToShareFragment(backgroundlessImageUri, blendedImageUri, personality)

    fun toBackgroundTransformationFragment(
        processingImageList: Array<ProcessingImageItem>,
        backgroundlessImageUri: Uri,
        backgroundImagePath: String,
        backgroundImageCount: Int,
        isBatchMode: Boolean,
        isWatermarkNeeded: Boolean,
        isBlackBgSelected: Boolean
    ): NavDirections = ToBackgroundTransformationFragment(
        processingImageList,
        backgroundlessImageUri,
        backgroundImagePath,
        backgroundImageCount,
        isBatchMode,
        isWatermarkNeeded,
        isBlackBgSelected
    )
  }

  /**
   * As a data class holding an array, its equality and hashing compare the array by reference, not
   * by contents.
   */
  private data class ToImageChooserFragment(
      val image: Array<Uri>
  ) : NavDirections {
    override val arguments: Bundle get() {
      val result = Bundle()
      result.putParcelableArray("image", this.image)
      return result
    }

    override val actionId: Int get() = R.id.to_image_chooser_fragment
  }

  private data class ToCropImageFragment(
      val image: Array<Uri>
  ) : NavDirections {
    override val arguments: Bundle get() {
      val result = Bundle()
      result.putParcelableArray("image", this.image)
      return result
    }

    override val actionId: Int get() = R.id.to_crop_image_fragment
  }

  private data class ToShareFragment(
      val backgroundlessImageUri: Array<Uri?>,
      val blendedImageUri: Array<out Uri>?,
      val personality: Array<String>
  ) : NavDirections {
    /**
     * A null blendedImageUri is stored as a null entry under its key rather than being left out.
     */
    override val arguments: Bundle get() {
      val result = Bundle()
      result.putParcelableArray("backgroundlessImageUri", this.backgroundlessImageUri)
      result.putParcelableArray("blendedImageUri", this.blendedImageUri)
      result.putStringArray("personality", this.personality)
      return result
    }

    override val actionId: Int get() = R.id.to_share_fragment
  }

  private data class ToBackgroundTransformationFragment(
      val processingImageList: Array<ProcessingImageItem>,
      val backgroundlessImageUri: Uri,
      val backgroundImagePath: String,
      val backgroundImageCount: Int,
      val isBatchMode: Boolean,
      val isWatermarkNeeded: Boolean,
      val isBlackBgSelected: Boolean
  ) : NavDirections {
    override val arguments: Bundle get() {
      val result = Bundle()
      // Keys mix snake_case and camelCase; each must match the destination's declared argument
      // name, not the Kotlin property name.
      result.putParcelableArray("processing_image_list", this.processingImageList)
      // Uri implements Parcelable, so the first branch stores the value with putParcelable.
      if (Parcelable::class.java.isAssignableFrom(Uri::class.java)) {
        result.putParcelable("backgroundless_image_uri", this.backgroundlessImageUri)
      } else if (Serializable::class.java.isAssignableFrom(Uri::class.java)) {
        result.putSerializable("backgroundless_image_uri", this.backgroundlessImageUri as
            Serializable)
      } else {
        throw UnsupportedOperationException(Uri::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      result.putString("background_image_path", this.backgroundImagePath)
      // The count is written as given; the only shown caller passes 0.
      result.putInt("background_image_count", this.backgroundImageCount)
      result.putBoolean("isBatchMode", this.isBatchMode)
      result.putBoolean("isWatermarkNeeded", this.isWatermarkNeeded)
      result.putBoolean("isBlackBgSelected", this.isBlackBgSelected)
      return result
    }

    override val actionId: Int get() = R.id.to_background_transformation_fragment
  }
}
