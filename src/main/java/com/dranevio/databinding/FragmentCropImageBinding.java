/*
 * Gives typed access to the crop screen's root ConstraintLayout and twelve views inside it,
 * including two RecyclerViews and a FrameLayout container. inflate creates the view tree from the
 * layout resource and passes the root to bind. bind looks up each view by ID and only constructs
 * the binding when all twelve are present. A missing view stops the search and becomes a
 * NullPointerException naming that ID.
 */
package com.dranevio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranevio.R;

public final class FragmentCropImageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton acceptButton;

  @NonNull
  public final ConstraintLayout blocking;

  @NonNull
  public final ImageButton closeButton;

  /**
   * Only the container view is bound here; whatever is later placed inside it is not reachable
   * through this binding.
   */
  @NonNull
  public final FrameLayout fragmentContainer;

  /**
   * optionView and resizeImageList are both RecyclerViews, so bind cannot tell them apart by type;
   * only their IDs keep them from being swapped.
   */
  @NonNull
  public final RecyclerView optionView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView purchaseBtn;

  @NonNull
  public final RecyclerView resizeImageList;

  @NonNull
  public final ConstraintLayout resizeLayout;

  @NonNull
  public final TextView saveProgressText;

  @NonNull
  public final ConstraintLayout toolbar;

  @NonNull
  public final TextView toolbarTitle;

  /**
   * Private, so bind is the only way to create one, and every argument it passes has already been
   * checked for null.
   */
  private FragmentCropImageBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton acceptButton, @NonNull ConstraintLayout blocking,
      @NonNull ImageButton closeButton, @NonNull FrameLayout fragmentContainer,
      @NonNull RecyclerView optionView, @NonNull ProgressBar progressBar,
      @NonNull TextView purchaseBtn, @NonNull RecyclerView resizeImageList,
      @NonNull ConstraintLayout resizeLayout, @NonNull TextView saveProgressText,
      @NonNull ConstraintLayout toolbar, @NonNull TextView toolbarTitle) {
    this.rootView = rootView;
    this.acceptButton = acceptButton;
    this.blocking = blocking;
    this.closeButton = closeButton;
    this.fragmentContainer = fragmentContainer;
    this.optionView = optionView;
    this.progressBar = progressBar;
    this.purchaseBtn = purchaseBtn;
    this.resizeImageList = resizeImageList;
    this.resizeLayout = resizeLayout;
    this.saveProgressText = saveProgressText;
    this.toolbar = toolbar;
    this.toolbarTitle = toolbarTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCropImageBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCropImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false because inflate would otherwise return the parent, not the layout root
    // that bind needs.
    View root = inflater.inflate(R.layout.fragment_crop_image, parent, false);
    // When attachToParent is true, parent must be non-null or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCropImageBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view, with its ID kept in id.
    int id;
    // The twelve lookups run from accept_button to toolbar_title; if resize_layout is the only one
    // missing, the first eight succeed, then id holds R.id.resize_layout as the block is left.
    missingId: {
      id = R.id.accept_button;
      ImageButton acceptButton = ViewBindings.findChildViewById(rootView, id);
      if (acceptButton == null) {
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

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      // This ID is camelCase (optionView) while the others are snake_case, so the missing-view
      // message would show id/optionView.
      id = R.id.optionView;
      RecyclerView optionView = ViewBindings.findChildViewById(rootView, id);
      if (optionView == null) {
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

      id = R.id.resize_image_list;
      RecyclerView resizeImageList = ViewBindings.findChildViewById(rootView, id);
      if (resizeImageList == null) {
        break missingId;
      }

      id = R.id.resize_layout;
      ConstraintLayout resizeLayout = ViewBindings.findChildViewById(rootView, id);
      if (resizeLayout == null) {
        break missingId;
      }

      id = R.id.save_progress_text;
      TextView saveProgressText = ViewBindings.findChildViewById(rootView, id);
      if (saveProgressText == null) {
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

      // Throws ClassCastException if the layout root is not a ConstraintLayout.
      return new FragmentCropImageBinding((ConstraintLayout) rootView, acceptButton, blocking,
          closeButton, fragmentContainer, optionView, progressBar, purchaseBtn, resizeImageList,
          resizeLayout, saveProgressText, toolbar, toolbarTitle);
    }
    // Reached only by a break, with id naming the failed lookup; getResourceName turns it into a
    // package:id/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
