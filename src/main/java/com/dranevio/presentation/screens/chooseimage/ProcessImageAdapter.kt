package com.dranevio.presentation.screens.chooseimage

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.github.greennick.properties.android.onClick
import com.dranevio.databinding.ProcessImageItemBinding
import com.dranevio.presentation.hide
import com.dranevio.presentation.show
import com.dranevio.presentation.local.models.ProcessingImageItem

/**
 * The batch grid: each cell shows its item's latest picture (transformed blend, else blend, else
 * image: the original until the cut-out replaces it) and an indicator while it is processed. The
 * list is shared with the caller, which notifies the changes.
 */
class ProcessImageAdapter(
    private val list: ArrayList<ProcessingImageItem>,
    private val activity: Activity,
    private val listener: CellClickListener
) : RecyclerView.Adapter<ProcessImageAdapter.ProcessImageViewHolder>() {

    interface CellClickListener {
        fun onCellClickListener(pos: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProcessImageViewHolder =
        ProcessImageViewHolder(ProcessImageItemBinding.inflate(LayoutInflater.from(activity), parent, false))

    override fun onBindViewHolder(holder: ProcessImageViewHolder, position: Int) = holder.bind(list[position])

    override fun getItemCount(): Int = list.size

    // Items are never reordered or removed, so the position is a stable id.
    override fun getItemId(position: Int): Long = position.toLong()

    inner class ProcessImageViewHolder(private val b: ProcessImageItemBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(item: ProcessingImageItem) {
            val picture = item.transformBlendedImage ?: item.blendedImage ?: item.image
            if (picture != null) b.image.setImageBitmap(picture) else b.image.setImageDrawable(null)
            if (item.processing) b.progress.show() else b.progress.hide()
            b.root.onClick { listener.onCellClickListener(bindingAdapterPosition) }
        }
    }
}
