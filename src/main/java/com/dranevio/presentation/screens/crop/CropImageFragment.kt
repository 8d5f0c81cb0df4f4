/*
 * Shows the pictures passed under the "image" argument, offers four crop ratios and returns the
 * cropped files to the previous screen. The fragment builds the option strip and a full-size
 * preview, then calls onInitViewFinished. The ViewModel decodes the pictures and publishes
 * croppedImagesProperty, which drives the preview, the batch strip and the blocking overlay. A tap
 * on an option re-marks the list here and asks the ViewModel to crop again. Accept ends in
 * cachedCroppedImagesProperty, whose Uris are put on the previous back stack entry just before the
 * pop.
 */
package com.dranevio.presentation.screens.crop

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.greennick.properties.android.BoundAdapter
import com.github.greennick.properties.android.onClick
import com.github.greennick.properties.androidx.bind
import com.github.greennick.properties.androidx.bindAdapter
import com.github.greennick.properties.androidx.bindNonNull
import com.dranevio.R
import com.dranevio.data.billing.SubscriptionPlan
import com.dranevio.data.crop.CropOptionItem
import com.dranevio.databinding.FragmentCropImageBinding
import com.dranevio.presentation.adapters.CropOptionAdapter
import com.dranevio.presentation.hide
import com.dranevio.presentation.screens.chooseimage.ChooseImageFragmentDirections
import com.dranevio.presentation.show
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Crops the given pictures to one ratio around their centre. Accept hands one Uri per picture,
 * in order, back as "CROPPED_FG"; close goes back with nothing.
 */
class CropImageFragment : Fragment(), CropOptionAdapter.CellClickListener {

    /**
     * Set only between onCreateView and onDestroyView; reading binding outside that span throws
     * from the !!.
     */
    private var _binding: FragmentCropImageBinding? = null
    private val binding get() = _binding!!

    private val viewModel: CropImageFragmentViewModel by viewModel()

    /**
     * The adapter holds this same list instance, so selection flags changed here show up after a
     * notify.
     */
    private val cropOptionList = arrayListOf<CropOptionItem>()
    private var cropOptionAdapter: CropOptionAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentCropImageBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The argument must be present and each element is cast to Uri; an empty array then fails
        // at images[0].
        val images = requireArguments().getParcelableArray("image")!!.map { it as Uri }

        // Positions must match CROP_RATIOS in the ViewModel, because the tapped index picks the
        // ratio there; names and icons are paired by index.
        val names = listOf(getString(R.string.crop_option_original), "1:1", "4:5", "16:9")
        val icons = listOf(R.drawable.ic_crop_original, R.drawable.ic_crop_1_1, R.drawable.ic_crop_4_5, R.drawable.ic_crop_16_9)
        // The list outlives the view, so without clearing, a re-created view would append a second
        // set of four options.
        cropOptionList.clear()
        // The mark comes from the ViewModel, so the chosen ratio survives the view being
        // re-created.
        names.forEachIndexed { index, name ->
            cropOptionList.add(CropOptionItem(name, ContextCompat.getDrawable(requireContext(), icons[index]), index == viewModel.selectedOption))
        }
        // The adapter always gets the first picture, whatever the batch size.
        cropOptionAdapter = CropOptionAdapter(images[0], cropOptionList, this)
        binding.optionView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        binding.optionView.adapter = cropOptionAdapter

        // Built in code to fill fragmentContainer; FIT_CENTER shows the whole cropped picture
        // without distortion.
        val preview = ImageView(requireContext())
        preview.scaleType = ImageView.ScaleType.FIT_CENTER
        binding.fragmentContainer.addView(
            preview,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        // The strip with every cropped picture appears only for more than one picture.
        if (images.size > 1) {
            binding.resizeLayout.show()
            binding.resizeImageList.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
            val croppedImageAdapter = CroppedImageAdapter()
            binding.resizeImageList.adapter = croppedImageAdapter
            // bindAdapter hands each new list to CroppedImageAdapter.update.
            bindAdapter(viewModel.croppedImagesProperty, croppedImageAdapter)
        } else {
            binding.resizeLayout.hide()
        }

        // The overlay stays up until the first non-empty list arrives. An unreadable first picture
        // arrives as null, which still hides the overlay and leaves the preview blank.
        binding.blocking.show()
        bind(viewModel.croppedImagesProperty) {
            if (it.isNotEmpty()) {
                preview.setImageBitmap(it[0])
                binding.blocking.hide()
            }
        }
        // Fires once the accepted pictures are cached; the list is in argument order and keeps
        // null where a picture had no bitmap.
        bindNonNull(viewModel.cachedCroppedImagesProperty) {
            findNavController().previousBackStackEntry?.savedStateHandle?.set("CROPPED_FG", it)
            findNavController().popBackStack()
        }
        // The purchase button shows for every plan except PRO.
        bind(viewModel.subscriptionPlanProperty) {
            if (it == SubscriptionPlan.PRO) binding.purchaseBtn.hide() else binding.purchaseBtn.show()
        }

        binding.closeButton.onClick { findNavController().popBackStack() }
        // The overlay is not hidden here; it stays up until the cached result pops the screen.
        binding.acceptButton.onClick {
            binding.blocking.show()
            viewModel.onAcceptClicked()
        }
        binding.purchaseBtn.onClick {
            findNavController().navigate(ChooseImageFragmentDirections.toPurchaseFragment())
        }

        // Runs after all binds are in place and on every view creation, so the pictures are
        // decoded again each time.
        viewModel.onInitViewFinished(images)
    }

    /**
     * Marks only the item at pos and redraws the whole list; the ViewModel then re-crops every
     * original to the ratio at pos.
     */
    override fun onCellClickListener(cropOptionItem: CropOptionItem, pos: Int) {
        cropOptionList.forEachIndexed { index, item -> item.isSelected = index == pos }
        cropOptionAdapter?.notifyDataSetChanged()
        viewModel.onOptionSelected(pos)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is no longer held.
        _binding = null
    }

    /**
     * Every cropped picture of a batch, side by side.
     */
    private class CroppedImageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), BoundAdapter<Bitmap?> {

        /**
         * Replaced as a whole by update, with no diffing.
         */
        private var items: List<Bitmap?> = emptyList()

        override fun update(newItems: List<Bitmap?>) {
            items = newItems
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Each cell is a square whose side is crop_batch_item_size.
            val size = parent.resources.getDimensionPixelSize(R.dimen.crop_batch_item_size)
            val imageView = ImageView(parent.context)
            imageView.layoutParams = RecyclerView.LayoutParams(size, size)
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            // A bare holder; the ImageView is reached through itemView.
            return object : RecyclerView.ViewHolder(imageView) {}
        }

        /**
         * The cast holds because onCreateViewHolder only makes ImageViews; a null entry leaves the
         * cell empty.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as ImageView).setImageBitmap(items[position])
        }

        override fun getItemCount(): Int = items.size
    }
}
