/*
 * Gives typed access to the views of the fragment_image_processing layout, so callers avoid
 * repeated id lookups. Both inflate overloads build the view tree and pass its root to bind. bind
 * resolves 28 child views by id, in field order, and throws as soon as one is absent. Only a fully
 * resolved set reaches the private constructor, which stores each reference in a final field.
 * getRoot then returns the tree's root as a ConstraintLayout.
 */
package com.dranevio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranevio.R;
import com.dranevio.presentation.PreviewCircleImageView;

/**
 * Implementing ViewBinding commits the class to getRoot, which returns the top view of the tree
 * that the other fields were found in.
 */
public final class FragmentImageProcessingBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot. bind casts it to ConstraintLayout, so a layout
   * with another root type cannot be bound.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout animationContainer;

  @NonNull
  public final RecyclerView backgrounds;

  @NonNull
  public final LinearLayoutCompat batchModeLayout;

  /**
   * A ConstraintLayout found by id inside the tree, separate from rootView even though both have
   * the same type.
   */
  @NonNull
  public final ConstraintLayout blocking;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final LinearLayoutCompat cropDimensionLayout;

  @NonNull
  public final ImageButton cropRotateBtn;

  @NonNull
  public final RecyclerView imageList;

  /**
   * Declared with the project's own view class. The layout must declare this view with that class
   * or a subclass, or the typed lookup in bind fails on assignment.
   */
  @NonNull
  public final PreviewCircleImageView initialPreview;

  @NonNull
  public final ImageView ivBatchPremium;

  @NonNull
  public final ImageView ivCropPremium;

  @NonNull
  public final ImageView ivNoBg;

  @NonNull
  public final FrameLayout opacityPattern;

  @NonNull
  public final ProgressBar processingBar;

  @NonNull
  public final ImageView processingImage;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ImageView progressLine;

  @NonNull
  public final TextView purchaseBtn;

  @NonNull
  public final TextView saveProgressText;

  @NonNull
  public final ImageButton shareButton;

  @NonNull
  public final TextView stopProgressBtn;

  @NonNull
  public final FrameLayout swipeContainer;

  /**
   * Typed as AppCompatTextView rather than TextView, so the layout entry for swipe_message must
   * produce that class.
   */
  @NonNull
  public final AppCompatTextView swipeMessage;

  @NonNull
  public final RecyclerView themesList;

  /**
   * A plain ConstraintLayout and not a toolbar widget, so only ViewGroup behaviour is available
   * through this field.
   */
  @NonNull
  public final ConstraintLayout toolbar;

  @NonNull
  public final TextView toolbarTitle;

  @NonNull
  public final FrameLayout watermarkClickPlace;

  @NonNull
  public final FrameLayout workArea;

  /**
   * Private so that bind is the only way in. Because bind reaches this call only after every
   * lookup returned a view, none of the 29 references stored here is null.
   */
  private FragmentImageProcessingBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout animationContainer, @NonNull RecyclerView backgrounds,
      @NonNull LinearLayoutCompat batchModeLayout, @NonNull ConstraintLayout blocking,
      @NonNull ImageButton closeButton, @NonNull LinearLayoutCompat cropDimensionLayout,
      @NonNull ImageButton cropRotateBtn, @NonNull RecyclerView imageList,
      @NonNull PreviewCircleImageView initialPreview, @NonNull ImageView ivBatchPremium,
      @NonNull ImageView ivCropPremium, @NonNull ImageView ivNoBg,
      @NonNull FrameLayout opacityPattern, @NonNull ProgressBar processingBar,
      @NonNull ImageView processingImage, @NonNull ProgressBar progressBar,
      @NonNull ImageView progressLine, @NonNull TextView purchaseBtn,
      @NonNull TextView saveProgressText, @NonNull ImageButton shareButton,
      @NonNull TextView stopProgressBtn, @NonNull FrameLayout swipeContainer,
      @NonNull AppCompatTextView swipeMessage, @NonNull RecyclerView themesList,
      @NonNull ConstraintLayout toolbar, @NonNull TextView toolbarTitle,
      @NonNull FrameLayout watermarkClickPlace, @NonNull FrameLayout workArea) {
    this.rootView = rootView;
    this.animationContainer = animationContainer;
    this.backgrounds = backgrounds;
    this.batchModeLayout = batchModeLayout;
    this.blocking = blocking;
    this.closeButton = closeButton;
    this.cropDimensionLayout = cropDimensionLayout;
    this.cropRotateBtn = cropRotateBtn;
    this.imageList = imageList;
    this.initialPreview = initialPreview;
    this.ivBatchPremium = ivBatchPremium;
    this.ivCropPremium = ivCropPremium;
    this.ivNoBg = ivNoBg;
    this.opacityPattern = opacityPattern;
    this.processingBar = processingBar;
    this.processingImage = processingImage;
    this.progressBar = progressBar;
    this.progressLine = progressLine;
    this.purchaseBtn = purchaseBtn;
    this.saveProgressText = saveProgressText;
    this.shareButton = shareButton;
    this.stopProgressBtn = stopProgressBtn;
    this.swipeContainer = swipeContainer;
    this.swipeMessage = swipeMessage;
    this.themesList = themesList;
    this.toolbar = toolbar;
    this.toolbarTitle = toolbarTitle;
    this.watermarkClickPlace = watermarkClickPlace;
    this.workArea = workArea;
  }

  /**
   * Returns the same rootView reference that bind received, not a fresh lookup.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and no attach. LayoutInflater then has no parent to create LayoutParams
   * from, so the root's layout_* attributes are not applied until the caller adds it to a
   * container.
   */
  @NonNull
  public static FragmentImageProcessingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because the method calls addView on it
   * directly.
   */
  @NonNull
  public static FragmentImageProcessingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when the caller asks to attach. With true,
    // LayoutInflater.inflate would return the parent instead of the inflated root, and bind needs
    // the root. The parent is still passed so that LayoutParams are generated from it before the
    // manual addView below.
    View root = inflater.inflate(R.layout.fragment_image_processing, parent, false);
    // With attachToParent true and a null parent, this step throws a NullPointerException from the
    // addView call rather than inflating unattached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any already inflated tree built from this layout. The lookups run first, and the
   * ConstraintLayout cast happens only after all 28 succeed.
   */
  @NonNull
  public static FragmentImageProcessingBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Labeled block used as an early exit. Any break skips the constructor call and lands on the
    // error path, with id still holding the id whose lookup failed.
    missingId: {
      id = R.id.animation_container;
      // findChildViewById returns null when no view below rootView has this id. Its generic return
      // is assigned to the declared type, so a view with this id but of an unrelated class causes
      // a ClassCastException here, not the missing-view error.
      FrameLayout animationContainer = ViewBindings.findChildViewById(rootView, id);
      if (animationContainer == null) {
        break missingId;
      }

      id = R.id.backgrounds;
      RecyclerView backgrounds = ViewBindings.findChildViewById(rootView, id);
      if (backgrounds == null) {
        break missingId;
      }

      id = R.id.batch_mode_layout;
      LinearLayoutCompat batchModeLayout = ViewBindings.findChildViewById(rootView, id);
      if (batchModeLayout == null) {
        break missingId;
      }

      id = R.id.blocking;
      ConstraintLayout blocking = ViewBindings.findChildViewById(rootView, id);
      if (blocking == null) {
        break missingId;
      }

      id = R.id.close_button;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.crop_dimension_layout;
      LinearLayoutCompat cropDimensionLayout = ViewBindings.findChildViewById(rootView, id);
      if (cropDimensionLayout == null) {
        break missingId;
      }

      id = R.id.crop_rotate_btn;
      ImageButton cropRotateBtn = ViewBindings.findChildViewById(rootView, id);
      if (cropRotateBtn == null) {
        break missingId;
      }

      id = R.id.image_list;
      RecyclerView imageList = ViewBindings.findChildViewById(rootView, id);
      if (imageList == null) {
        break missingId;
      }

      id = R.id.initial_preview;
      PreviewCircleImageView initialPreview = ViewBindings.findChildViewById(rootView, id);
      if (initialPreview == null) {
        break missingId;
      }

      id = R.id.iv_batch_premium;
      ImageView ivBatchPremium = ViewBindings.findChildViewById(rootView, id);
      if (ivBatchPremium == null) {
        break missingId;
      }

      id = R.id.iv_crop_premium;
      ImageView ivCropPremium = ViewBindings.findChildViewById(rootView, id);
      if (ivCropPremium == null) {
        break missingId;
      }

      id = R.id.iv_no_bg;
      ImageView ivNoBg = ViewBindings.findChildViewById(rootView, id);
      if (ivNoBg == null) {
        break missingId;
      }

      id = R.id.opacity_pattern;
      FrameLayout opacityPattern = ViewBindings.findChildViewById(rootView, id);
      if (opacityPattern == null) {
        break missingId;
      }

      id = R.id.processing_bar;
      ProgressBar processingBar = ViewBindings.findChildViewById(rootView, id);
      if (processingBar == null) {
        break missingId;
      }

      id = R.id.processing_image;
      ImageView processingImage = ViewBindings.findChildViewById(rootView, id);
      if (processingImage == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_line;
      ImageView progressLine = ViewBindings.findChildViewById(rootView, id);
      if (progressLine == null) {
        break missingId;
      }

      id = R.id.purchase_btn;
      TextView purchaseBtn = ViewBindings.findChildViewById(rootView, id);
      if (purchaseBtn == null) {
        break missingId;
      }

      id = R.id.save_progress_text;
      TextView saveProgressText = ViewBindings.findChildViewById(rootView, id);
      if (saveProgressText == null) {
        break missingId;
      }

      id = R.id.share_button;
      ImageButton shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.stop_progress_btn;
      TextView stopProgressBtn = ViewBindings.findChildViewById(rootView, id);
      if (stopProgressBtn == null) {
        break missingId;
      }

      id = R.id.swipe_container;
      FrameLayout swipeContainer = ViewBindings.findChildViewById(rootView, id);
      if (swipeContainer == null) {
        break missingId;
      }

      id = R.id.swipe_message;
      AppCompatTextView swipeMessage = ViewBindings.findChildViewById(rootView, id);
      if (swipeMessage == null) {
        break missingId;
      }

      id = R.id.themes_list;
      RecyclerView themesList = ViewBindings.findChildViewById(rootView, id);
      if (themesList == null) {
        break missingId;
      }

      id = R.id.toolbar;
      ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_title;
      TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      id = R.id.watermark_click_place;
      FrameLayout watermarkClickPlace = ViewBindings.findChildViewById(rootView, id);
      if (watermarkClickPlace == null) {
        break missingId;
      }

      // Last lookup. Because checks run in this fixed order and stop at the first miss, only one
      // id is reported. For example, if both backgrounds and toolbar were absent, the message
      // would name backgrounds.
      id = R.id.work_area;
      FrameLayout workArea = ViewBindings.findChildViewById(rootView, id);
      if (workArea == null) {
        break missingId;
      }

      // The cast to ConstraintLayout is unchecked until this point. A tree whose root is another
      // type throws a ClassCastException here even though all children were found.
      return new FragmentImageProcessingBinding((ConstraintLayout) rootView, animationContainer,
          backgrounds, batchModeLayout, blocking, closeButton, cropDimensionLayout, cropRotateBtn,
          imageList, initialPreview, ivBatchPremium, ivCropPremium, ivNoBg, opacityPattern,
          processingBar, processingImage, progressBar, progressLine, purchaseBtn, saveProgressText,
          shareButton, stopProgressBtn, swipeContainer, swipeMessage, themesList, toolbar,
          toolbarTitle, watermarkClickPlace, workArea);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // "package:id/name" form, for example ending in id/work_area if the final lookup failed. It
    // can itself throw if the id is not found in rootView's resources.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is reported as a NullPointerException carrying the readable resource name.
    // Callers that catch exceptions from bind or inflate should expect this type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
