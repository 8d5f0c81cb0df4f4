package com.dranevio.presentation.adapters

import androidx.recyclerview.widget.DiffUtil
import com.dranevio.data.local.models.BackgroundPreviewModel

/** A preview is the same item when its path is; its contents when everything else is too. */
class BackgroundPreviewDiffCallback(
    private val oldList: List<BackgroundPreviewModel>,
    private val newList: List<BackgroundPreviewModel>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldList.size
    override fun getNewListSize(): Int = newList.size
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList[oldItemPosition].path == newList[newItemPosition].path
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList[oldItemPosition] == newList[newItemPosition]
}
