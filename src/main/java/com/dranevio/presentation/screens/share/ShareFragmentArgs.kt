/*
 * Carries the share screen's three arguments as a Bundle. toBundle writes each field under its own
 * name, and fromBundle reads the same keys back into a typed instance. fromBundle throws
 * IllegalArgumentException for any missing key, and for a null value in the two non-null arrays.
 * Only blendedImageUri may come back as null.
 */
package com.dranevio.presentation.screens.share

import android.net.Uri
import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * Navigation arguments for the share screen, under the keys ImageProcessingFragmentDirections
 * writes. blendedImageUri is nullable: its key is always written, possibly with null.
 */
data class ShareFragmentArgs(
    val backgroundlessImageUri: Array<Uri>,
    val blendedImageUri: Array<Uri>?,
    val personality: Array<String>
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putParcelableArray("backgroundlessImageUri", this.backgroundlessImageUri)
        result.putParcelableArray("blendedImageUri", this.blendedImageUri)
        result.putStringArray("personality", this.personality)
        return result
    }
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ShareFragmentArgs {
            // The class loader is set before reading so that the Uri elements inside the
            // parcelable array can be unparcelled.
            bundle.classLoader = ShareFragmentArgs::class.java.classLoader
            val backgroundlessImageUri: Array<Uri>?
            if (bundle.containsKey("backgroundlessImageUri")) {
                // getParcelableArray returns a Parcelable array: each element is cast and copied
                // into a typed array.
                backgroundlessImageUri = bundle.getParcelableArray("backgroundlessImageUri")
                    ?.map { it as Uri }?.toTypedArray()
                // A key that is present but holds null, or holds no parcelable array, ends up here
                // and is rejected.
                if (backgroundlessImageUri == null) {
                    throw IllegalArgumentException("Argument \"backgroundlessImageUri\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"backgroundlessImageUri\" is missing and does not have an android:defaultValue")
            }
            val blendedImageUri: Array<Uri>?
            if (bundle.containsKey("blendedImageUri")) {
                // Unlike the other two arguments, null is accepted here, but the key itself must
                // still be present.
                blendedImageUri = bundle.getParcelableArray("blendedImageUri")
                    ?.map { it as Uri }?.toTypedArray()
            } else {
                throw IllegalArgumentException("Required argument \"blendedImageUri\" is missing and does not have an android:defaultValue")
            }
            val personality: Array<String>?
            if (bundle.containsKey("personality")) {
                personality = bundle.getStringArray("personality")
                if (personality == null) {
                    throw IllegalArgumentException("Argument \"personality\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"personality\" is missing and does not have an android:defaultValue")
            }
            // The null checks above let the compiler treat backgroundlessImageUri and personality
            // as non-null at this point.
            return ShareFragmentArgs(backgroundlessImageUri, blendedImageUri, personality)
        }
    }
}
