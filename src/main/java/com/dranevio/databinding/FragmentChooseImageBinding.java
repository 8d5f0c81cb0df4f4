/*
 * Collects the choose-image screen's root ConstraintLayout and twelve views below it into final
 * fields. inflate builds the view tree from the layout resource and hands the root to bind, which
 * finds every view by ID in a fixed order. All twelve must exist, and the first one missing aborts
 * with a NullPointerException that names its ID. Callers then read the public fields instead of
 * searching the tree.
 */
package com.dranevio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranevio.R;

public final class FragmentChooseImageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView adBanner;

  @NonNull
  public final ConstraintLayout batchModeLayout;

  @NonNull
  public final ConstraintLayout blockingOverlay;

  @NonNull
  public final TextView cameraBtn;

  @NonNull
  public final TextView galleryBtn;

  @NonNull
  public final ImageView ivBatch;

  @NonNull
  public final ImageView ivBatchCrown;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView purchaseBtn;

  @NonNull
  public final ImageButton settingsImgBtn;

  @NonNull
  public final ConstraintLayout toolbar;

  /**
   * Declared as AppCompatTextView, narrower than the TextView type used for the other text fields,
   * so the layout must supply that class or a subclass.
   */
  @NonNull
  public final AppCompatTextView tvBatch;

  /**
   * Private; bind is the only caller and passes the views in field order.
   */
  private FragmentChooseImageBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView adBanner, @NonNull ConstraintLayout batchModeLayout,
      @NonNull ConstraintLayout blockingOverlay, @NonNull TextView cameraBtn,
      @NonNull TextView galleryBtn, @NonNull ImageView ivBatch, @NonNull ImageView ivBatchCrown,
      @NonNull ProgressBar progressBar, @NonNull TextView purchaseBtn,
      @NonNull ImageButton settingsImgBtn, @NonNull ConstraintLayout toolbar,
      @NonNull AppCompatTextView tvBatch) {
    this.rootView = rootView;
    this.adBanner = adBanner;
    this.batchModeLayout = batchModeLayout;
    this.blockingOverlay = blockingOverlay;
    this.cameraBtn = cameraBtn;
    this.galleryBtn = galleryBtn;
    this.ivBatch = ivBatch;
    this.ivBatchCrown = ivBatchCrown;
    this.progressBar = progressBar;
    this.purchaseBtn = purchaseBtn;
    this.settingsImgBtn = settingsImgBtn;
    this.toolbar = toolbar;
    this.tvBatch = tvBatch;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChooseImageBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, leaving placement to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChooseImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the result is the layout root that bind expects; the
    // attachToParent flag is honoured by the addView call below.
    View root = inflater.inflate(R.layout.fragment_choose_image, parent, false);
    // attachToParent true needs a non-null parent, otherwise addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChooseImageBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view, with its ID kept in id.
    int id;
    // Lookups follow the order written, so when several views are absent the error names the
    // earliest, for example ad_banner before toolbar.
    missingId: {
      id = R.id.ad_banner;
      TextView adBanner = ViewBindings.findChildViewById(rootView, id);
      if (adBanner == null) {
        break missingId;
      }

      id = R.id.batch_mode_layout;
      ConstraintLayout batchModeLayout = ViewBindings.findChildViewById(rootView, id);
      if (batchModeLayout == null) {
        break missingId;
      }

      id = R.id.blocking_overlay;
      ConstraintLayout blockingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (blockingOverlay == null) {
        break missingId;
      }

      id = R.id.camera_btn;
      TextView cameraBtn = ViewBindings.findChildViewById(rootView, id);
      if (cameraBtn == null) {
        break missingId;
      }

      id = R.id.gallery_btn;
      TextView galleryBtn = ViewBindings.findChildViewById(rootView, id);
      if (galleryBtn == null) {
        break missingId;
      }

      // This ID is written ivBatch, unlike the snake_case IDs around it, so the error message for
      // it would end in id/ivBatch.
      id = R.id.ivBatch;
      ImageView ivBatch = ViewBindings.findChildViewById(rootView, id);
      if (ivBatch == null) {
        break missingId;
      }

      id = R.id.iv_batch_crown;
      ImageView ivBatchCrown = ViewBindings.findChildViewById(rootView, id);
      if (ivBatchCrown == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.purchase_btn;
      TextView purchaseBtn = ViewBindings.findChildViewById(rootView, id);
      if (purchaseBtn == null) {
        break missingId;
      }

      id = R.id.settings_img_btn;
      ImageButton settingsImgBtn = ViewBindings.findChildViewById(rootView, id);
      if (settingsImgBtn == null) {
        break missingId;
      }

      // toolbar is an ID shared with other layouts, but the search stays under this rootView, so
      // only this layout's toolbar can match.
      id = R.id.toolbar;
      ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvBatch;
      AppCompatTextView tvBatch = ViewBindings.findChildViewById(rootView, id);
      if (tvBatch == null) {
        break missingId;
      }

      // The root cast fails with ClassCastException if the layout's top element is not a
      // ConstraintLayout.
      return new FragmentChooseImageBinding((ConstraintLayout) rootView, adBanner,
          batchModeLayout, blockingOverlay, cameraBtn, galleryBtn, ivBatch, ivBatchCrown,
          progressBar, purchaseBtn, settingsImgBtn, toolbar, tvBatch);
    }
    // Only reached after a break; id still holds the ID that failed, which getResourceName turns
    // into its package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
