package com.dranevio.presentation.adapters

import androidx.recyclerview.widget.DiffUtil
import com.dranevio.data.local.models.BackgroundThemeModel

/** A theme is the same item when its key is; its contents when title and selection are too. */
class BackgroundThemeDiffCallback(
    private val oldList: List<BackgroundThemeModel>,
    private val newList: List<BackgroundThemeModel>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldList.size
    override fun getNewListSize(): Int = newList.size
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList[oldItemPosition].key == newList[newItemPosition].key
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList[oldItemPosition] == newList[newItemPosition]
}
