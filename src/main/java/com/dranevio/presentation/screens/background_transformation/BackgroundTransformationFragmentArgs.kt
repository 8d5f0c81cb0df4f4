/*
 * Carries the seven values the background-transformation screen needs across navigation, writing
 * them into a Bundle under fixed string keys and rebuilding them from one. toBundle writes every
 * field, and fromBundle in the companion reads each key back in the same order. fromBundle throws
 * IllegalArgumentException as soon as a key is absent or an object-valued entry is null, so a
 * round trip works only while both methods use identical key strings.
 */
package com.dranevio.presentation.screens.background_transformation

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.dranevio.presentation.local.models.ProcessingImageItem
import java.io.Serializable

data class BackgroundTransformationFragmentArgs(
    val processingImageList: Array<ProcessingImageItem>,
    val backgroundlessImageUri: Uri,
    val backgroundImagePath: String,
    val backgroundImageCount: Int,
    val isBatchMode: Boolean,
    val isWatermarkNeeded: Boolean,
    val isBlackBgSelected: Boolean
) : NavArgs {
    /**
     * Keys mix snake_case and camelCase ("background_image_count" versus "isBatchMode"), and
     * fromBundle must use exactly the same spelling or it will report the argument as missing.
     */
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putParcelableArray("processing_image_list", this.processingImageList)
        // Uri implements Parcelable on Android, so this first branch is the one taken, and the
        // Serializable branch and the exception are reached only if that type check fails.
        if (Parcelable::class.java.isAssignableFrom(Uri::class.java)) {
            result.putParcelable("backgroundless_image_uri", this.backgroundlessImageUri)
        } else if (Serializable::class.java.isAssignableFrom(Uri::class.java)) {
            result.putSerializable("backgroundless_image_uri", this.backgroundlessImageUri as Serializable?)
        } else {
            throw UnsupportedOperationException(Uri::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
        }
        result.putString("background_image_path", this.backgroundImagePath)
        result.putInt("background_image_count", this.backgroundImageCount)
        result.putBoolean("isBatchMode", this.isBatchMode)
        result.putBoolean("isWatermarkNeeded", this.isWatermarkNeeded)
        result.putBoolean("isBlackBgSelected", this.isBlackBgSelected)
        return result
    }
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): BackgroundTransformationFragmentArgs {
            // The class loader is set before any read so the bundle can unparcel
            // ProcessingImageItem objects, which belong to the app rather than to the framework.
            bundle.classLoader = BackgroundTransformationFragmentArgs::class.java.classLoader
            val processingImageList: Array<ProcessingImageItem>?
            if (bundle.containsKey("processing_image_list")) {
                // getParcelableArray yields an array of Parcelable, so each element is cast, and
                // any element of another type throws ClassCastException. An empty array passes and
                // gives an empty list.
                processingImageList = bundle.getParcelableArray("processing_image_list")
                    ?.map { it as ProcessingImageItem }?.toTypedArray()
                if (processingImageList == null) {
                    throw IllegalArgumentException("Argument \"processing_image_list\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"processing_image_list\" is missing and does not have an android:defaultValue")
            }
            val backgroundlessImageUri: Uri?
            if (bundle.containsKey("backgroundless_image_uri")) {
                // This repeats the type guard from toBundle, so reading fails the same way writing
                // would.
                if (!Parcelable::class.java.isAssignableFrom(Uri::class.java) && !Serializable::class.java.isAssignableFrom(Uri::class.java)) {
                    throw UnsupportedOperationException(Uri::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
                }
                // The generic get returns whatever was stored, whether Parcelable or Serializable,
                // and the result is then cast to Uri.
                backgroundlessImageUri = bundle.get("backgroundless_image_uri") as Uri?
                if (backgroundlessImageUri == null) {
                    throw IllegalArgumentException("Argument \"backgroundless_image_uri\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"backgroundless_image_uri\" is missing and does not have an android:defaultValue")
            }
            val backgroundImagePath: String?
            if (bundle.containsKey("background_image_path")) {
                backgroundImagePath = bundle.getString("background_image_path")
                if (backgroundImagePath == null) {
                    throw IllegalArgumentException("Argument \"background_image_path\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"background_image_path\" is missing and does not have an android:defaultValue")
            }
            // For the primitive keys only presence is checked, because getInt and getBoolean never
            // return null. A stored 0 is accepted as a real count, while a missing key throws
            // instead of defaulting to 0.
            val backgroundImageCount: Int
            if (bundle.containsKey("background_image_count")) {
                backgroundImageCount = bundle.getInt("background_image_count")
            } else {
                throw IllegalArgumentException("Required argument \"background_image_count\" is missing and does not have an android:defaultValue")
            }
            val isBatchMode: Boolean
            if (bundle.containsKey("isBatchMode")) {
                isBatchMode = bundle.getBoolean("isBatchMode")
            } else {
                throw IllegalArgumentException("Required argument \"isBatchMode\" is missing and does not have an android:defaultValue")
            }
            val isWatermarkNeeded: Boolean
            if (bundle.containsKey("isWatermarkNeeded")) {
                isWatermarkNeeded = bundle.getBoolean("isWatermarkNeeded")
            } else {
                throw IllegalArgumentException("Required argument \"isWatermarkNeeded\" is missing and does not have an android:defaultValue")
            }
            val isBlackBgSelected: Boolean
            if (bundle.containsKey("isBlackBgSelected")) {
                isBlackBgSelected = bundle.getBoolean("isBlackBgSelected")
            } else {
                throw IllegalArgumentException("Required argument \"isBlackBgSelected\" is missing and does not have an android:defaultValue")
            }
            // The arguments are passed positionally in the same order the properties are declared,
            // so reordering the constructor would silently swap the values.
            return BackgroundTransformationFragmentArgs(processingImageList, backgroundlessImageUri, backgroundImagePath, backgroundImageCount, isBatchMode, isWatermarkNeeded, isBlackBgSelected)
        }
    }
}
