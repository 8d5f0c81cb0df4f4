/*
 * Renders background previews as circular thumbnails, plus a "custom_bg" entry whose taps go to
 * addCustomBGPreviewCallback. New lists arrive through update, which diffs them against the
 * current list so that RecyclerView is told only what changed. Each item's path and free flag pick
 * one of four view types. Regular previews report the tapped model and its adapter position at
 * click time through clickCallback. The custom entry, in either its free or paid layout, only
 * fires the add callback.
 */
package com.dranevio.presentation.adapters

import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import coil.load
import coil.transform.CircleCropTransformation
import com.github.greennick.properties.android.BoundAdapter
import com.github.greennick.properties.android.onClick
import com.dranevio.R
import com.dranevio.data.local.models.BackgroundPreviewModel
import com.dranevio.databinding.AddCustomBackgroundItemBinding
import com.dranevio.databinding.AddCustomBackgroundVipItemBinding
import com.dranevio.databinding.BackgroundPreviewItemBinding
import com.dranevio.presentation.hide
import com.dranevio.presentation.show
import java.io.File

class BackgroundPreviewAdapter(val clickCallback : (BackgroundPreviewModel, Int) -> Unit, val addCustomBGPreviewCallback : () -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), BoundAdapter<BackgroundPreviewModel> {

    /**
     * Snapshot read by every bind and by the item count. It starts empty, so nothing shows until
     * the first update, and only update replaces it.
     */
    private var previews = listOf<BackgroundPreviewModel>()

    override fun update(newItems: List<BackgroundPreviewModel>) {
        // The diff needs the old list, so previews must still hold it here. It is swapped only
        // after the updates are dispatched.
        val diffCallback = BackgroundPreviewDiffCallback(previews, newItems)
        DiffUtil.calculateDiff(diffCallback).dispatchUpdatesTo(this)
        previews = newItems
    }

    /**
     * A free custom entry maps to 1, a paid custom entry to 3, a free regular preview to 2 and a
     * paid regular preview to 0. For example, a paid image gives 0, which onCreateViewHolder sends
     * to the shared preview layout. Types 0 and 2 use the same layout but remain separate types.
     */
    override fun getItemViewType(position: Int): Int {
        return if (previews[position].path == "custom_bg") {
            if (previews[position].isFree) 1 else 3
        } else {
            if (previews[position].isFree) 2 else 0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> {
                val b = AddCustomBackgroundItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                BackgroundCustomPreviewViewHolder(b)
            }
            3 -> {
                val b = AddCustomBackgroundVipItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                BackgroundCustomVipPreviewViewHolder(b)
            }
            else -> {
                val b = BackgroundPreviewItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                BackgroundPreviewViewHolder(b)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Switches on the holder's own view type, so each cast matches the holder class that
        // onCreateViewHolder built for that type. The custom holders take no model.
        when (holder.itemViewType) {
            1 -> (holder as BackgroundCustomPreviewViewHolder).bind()
            3 -> (holder as BackgroundCustomVipPreviewViewHolder).bind()
            else -> (holder as BackgroundPreviewViewHolder).bind(previews[position], position)
        }
    }

    override fun getItemCount(): Int = previews.size

    inner class BackgroundPreviewViewHolder(private val b : BackgroundPreviewItemBinding) : RecyclerView.ViewHolder(b.root) {

        fun bind(backgroundPreview: BackgroundPreviewModel, position: Int) {
            with (b) {
                // The extra border is shown only on paid previews.
                if(backgroundPreview.isFree) {
                    freeImageBorder.hide()
                } else {
                    freeImageBorder.show()
                }

                // path is treated as a local file path and loaded by Coil, cropped to a circle.
                preview.load(Uri.fromFile(File(backgroundPreview.path))) {
                    transformations(CircleCropTransformation())
                }

                // Two flags choose the border. Free and selected gets the big border, free and
                // unselected the small one, paid and selected the paid big border, and paid and
                // unselected the VIP image border.
                if (backgroundPreview.isFree) {
                    if(backgroundPreview.isSelected) {
                        border.background = AppCompatResources.getDrawable(root.context, R.drawable.bg_preview_big_border)
                    } else {
                        border.background = AppCompatResources.getDrawable(root.context, R.drawable.bg_preview_small_border)
                    }
                } else {
                    if(backgroundPreview.isSelected) {
                        border.background = AppCompatResources.getDrawable(root.context, R.drawable.bg_paid_preview_big_border)
                    } else {
                        border.background = AppCompatResources.getDrawable(root.context, R.drawable.bg_preview_vip_image_border)
                    }
                }

                // The position is read at click time: the diff does not rebind an unchanged item
                // that has moved.
                root.onClick { clickCallback(backgroundPreview, bindingAdapterPosition) }
            }
        }
    }

    /**
     * Both custom holders bind no data and report no position. A tap only calls
     * addCustomBGPreviewCallback.
     */
    inner class BackgroundCustomPreviewViewHolder(private val b: AddCustomBackgroundItemBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind() {
            with (b) {
                root.onClick { addCustomBGPreviewCallback() }
            }
        }
    }

    inner class BackgroundCustomVipPreviewViewHolder(private val b: AddCustomBackgroundVipItemBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind() {
            with (b) {
                root.onClick { addCustomBGPreviewCallback() }
            }
        }
    }
}
