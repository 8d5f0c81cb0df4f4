package com.dranevio.presentation.local.models

import android.graphics.Bitmap
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

/**
 * One image of the processing screen: the cut-out, its blend and transformed blend, and the cached
 * cut-out Uri with the background path handed to the transformation screen.
 */
class ProcessingImageItem(
    var image: Bitmap?,
    var blendedImage: Bitmap?,
    var transformBlendedImage: Bitmap?,
    var imageUri: Uri?,
    var imagePath: String?,
    var processing: Boolean
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * The bitmaps are left out: navigation arguments are saved with the back stack, and a few
     * full-size bitmaps would pass the binder's size limit. The receiver reads imageUri and
     * imagePath.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(imageUri, flags)
        dest.writeString(imagePath)
        dest.writeInt(if (processing) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<ProcessingImageItem> {
        override fun createFromParcel(source: Parcel): ProcessingImageItem = ProcessingImageItem(
            null,
            null,
            null,
            source.readParcelable(Uri::class.java.classLoader),
            source.readString(),
            source.readInt() == 1
        )

        override fun newArray(size: Int): Array<ProcessingImageItem?> = arrayOfNulls(size)
    }
}
