/*
 * Stores the user's own background pictures as PNG files in a folder under filesDir and lists them
 * back as absolute paths. addCustomBackground writes one file and returns its path, and
 * getCustomBackgrounds returns every stored path in name order.
 */
package com.dranevio.data.local.repos

import android.content.Context
import android.graphics.Bitmap
import com.dranevio.domain.repos.CustomBackgroundRepo
import java.io.File

/**
 * File names carry a zero-padded sequence number, so name order is the order of adding.
 */
class CustomBackgroundRepoImpl(
    private val context: Context
) : CustomBackgroundRepo {

    private val directory get() = File(context.filesDir, "custom_backgrounds")

    override fun addCustomBackground(bitmap: Bitmap): String {
        val dir = directory.apply { mkdirs() }
        // Starts at the file count and steps past taken names: with custom_000000 and
        // custom_000002 present, the count 2 hits 000002, so 000003 is used.
        var number = (dir.list()?.size ?: 0)
        var file: File
        do {
            file = File(dir, "custom_%06d.png".format(number++))
        } while (file.exists())
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }

    /**
     * Empty list when the folder has never been created.
     */
    override fun getCustomBackgrounds(): List<String> =
        directory.listFiles()?.sortedBy { it.name }?.map { it.absolutePath } ?: emptyList()
}
