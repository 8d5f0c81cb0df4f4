/*
 * Displays a fixed list of crop options, each with a name, an image and selected styling. Taps are
 * forwarded to a CellClickListener with the item and its position. The list is passed in once at
 * construction, and the adapter has no update method. Any change to the list shows only after the
 * caller makes a notify call.
 */
package com.dranevio.presentation.adapters

import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.github.greennick.properties.android.onClick
import com.dranevio.R
import com.dranevio.data.crop.CropOptionItem
import com.dranevio.databinding.CropOptionItemBinding

class CropOptionAdapter(
    val uri: Uri,
    private val cropOptionList: ArrayList<CropOptionItem>,
    private val cellClickListener: CellClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Returns the concrete holder type even though the adapter is typed on
     * RecyclerView.ViewHolder, which is why onBindViewHolder casts it back.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CropOptionViewHolder {
        return CropOptionViewHolder(CropOptionItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        (holder as CropOptionViewHolder).bind(cropOptionList[position], position)

    override fun getItemCount(): Int = cropOptionList.size

    interface CellClickListener {
        fun onCellClickListener(cropOptionItem: CropOptionItem, pos: Int)
    }

    inner class CropOptionViewHolder(private val b: CropOptionItemBinding) :
        RecyclerView.ViewHolder(b.root) {

        fun bind(cropOptionItem: CropOptionItem, position: Int) {
            with(b) {
                tvOption.text = cropOptionItem.optionName
                // Selected options use black text on the selected drawable, and unselected ones
                // use transparent_white_3 on the unselected drawable.
                if (cropOptionItem.isSelected) {
                    tvOption.setTextColor(itemView.context.getColor(R.color.black))
                    tvOption.setBackgroundDrawable(
                        ContextCompat.getDrawable(root.context, R.drawable.bg_theme_selected))
                } else {
                    tvOption.setTextColor(itemView.context.getColor(R.color.transparent_white_3))
                    tvOption.setBackgroundDrawable(
                        ContextCompat.getDrawable(root.context, R.drawable.bg_theme_unselected))
                }
                ivOption.setImageDrawable(cropOptionItem.optionImage)

                // The position reported is the one captured at bind time, not the one current when
                // the tap happens.
                root.onClick { cellClickListener.onCellClickListener(cropOptionItem, position) }
            }
        }
    }
}
