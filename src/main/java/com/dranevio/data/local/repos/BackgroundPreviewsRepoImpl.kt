/*
 * Builds the background theme tabs, pairing each fixed key with a label read from string resources
 * through the Context kept here and also handed to the superclass. Only the "color" entry is
 * created with its third argument set to true, and the "custom" key is labelled with the user's
 * own images string.
 */
package com.dranevio.data.local.repos

import android.content.Context
import androidx.annotation.StringRes
import com.dranevio.R
import com.dranevio.data.local.models.BackgroundThemeModel
import com.dranevio.domain.repos.BackgroundPreviewsRepo
import com.dranevio.domain.repos.CustomBackgroundRepo

class BackgroundPreviewsRepoImpl constructor(
    private val context: Context,
    customBackgroundRepo: CustomBackgroundRepo
) : BackgroundPreviewsRepo(context, customBackgroundRepo) {

    /**
     * A new list is built on every call, so labels are resolved against the context's current
     * resources each time.
     */
    override fun getBackgroundThemesList() = listOf(
        BackgroundThemeModel("color", getStringById(R.string.color), true),
        BackgroundThemeModel("nature", getStringById(R.string.nature)),
        BackgroundThemeModel("landscape", getStringById(R.string.landscape)),
        BackgroundThemeModel("abstract", getStringById(R.string.abstract_tab)),
        BackgroundThemeModel("woods", getStringById(R.string.woods)),
        BackgroundThemeModel("summer", getStringById(R.string.summer)),
        BackgroundThemeModel("modern_art", getStringById(R.string.modern_art)),
        BackgroundThemeModel("love", getStringById(R.string.love)),
        BackgroundThemeModel("custom", getStringById(R.string.my_images))
    )

    private fun getStringById(@StringRes stringId: Int) = context.getString(stringId)

}
