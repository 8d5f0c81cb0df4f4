/*
 * Lists background themes by title and reports the tapped theme model through clickCallback.
 * update diffs the incoming list against the current one before replacing it. Selection lives
 * entirely in each model's isSelected flag, and a tap changes nothing here. A new highlight
 * therefore appears only when the caller pushes a new list.
 */
package com.dranevio.presentation.adapters

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.github.greennick.properties.android.BoundAdapter
import com.github.greennick.properties.android.onClick
import com.dranevio.R
import com.dranevio.data.local.models.BackgroundThemeModel
import com.dranevio.databinding.BackgroundThemeItemBinding

class BackgroundThemeAdapter(val clickCallback : (BackgroundThemeModel) -> Unit) : RecyclerView.Adapter<BackgroundThemeAdapter.BackgroundThemeViewHolder>(), BoundAdapter<BackgroundThemeModel> {

    private var themes = listOf<BackgroundThemeModel>()

    /**
     * Same order as the preview adapter: the diff runs against the old themes first, and the new
     * list is stored after that.
     */
    override fun update(newItems: List<BackgroundThemeModel>) {
        val diffCallback = BackgroundThemeDiffCallback(themes, newItems)
        DiffUtil.calculateDiff(diffCallback).dispatchUpdatesTo(this)
        themes = newItems
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BackgroundThemeViewHolder {
        val b = BackgroundThemeItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return BackgroundThemeViewHolder(b)
    }

    override fun onBindViewHolder(holder: BackgroundThemeViewHolder, position: Int) =
        holder.bind(themes[position])

    override fun getItemCount(): Int = themes.size

    inner class BackgroundThemeViewHolder(private val b: BackgroundThemeItemBinding) : RecyclerView.ViewHolder(b.root) {

        fun bind(backgroundThemeModel: BackgroundThemeModel) {
            with(b) {
                title.text = backgroundThemeModel.title

                val textColor: Int
                val background: Drawable?

                if (backgroundThemeModel.isSelected) {
                    textColor = root.context.getColor(R.color.black)
                    background = ContextCompat.getDrawable(root.context, R.drawable.bg_theme_selected)
                } else {
                    textColor = root.context.getColor(R.color.transparent_white_3)
                    background = ContextCompat.getDrawable(root.context, R.drawable.bg_theme_unselected)
                }

                title.setTextColor(textColor)
                title.setBackgroundDrawable(background)

                // Only the model is passed on a click; no position is reported.
                root.onClick { clickCallback(backgroundThemeModel) }
            }
        }
    }
}
