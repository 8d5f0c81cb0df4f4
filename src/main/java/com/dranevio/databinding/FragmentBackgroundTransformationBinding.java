/*
 * Holds direct references to the background-transformation screen's root ConstraintLayout and the
 * eighteen views below it, each required and non-null. inflate turns the layout resource into a
 * view tree and passes its root to bind. bind looks up each view by ID, one after another, and
 * builds the binding only when every lookup succeeds. The first failed lookup ends the search and
 * becomes a NullPointerException naming that ID, so a layout that drops or renames any of these
 * views fails at bind time rather than later at use.
 */
package com.dranevio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranevio.R;
import com.dranevio.presentation.BackgroundTransformationView;

/**
 * Every field is public final and set once in the private constructor, so a binding's references
 * never change after bind returns.
 */
public final class FragmentBackgroundTransformationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton acceptButton;

  @NonNull
  public final TextView adBanner;

  @NonNull
  public final AppCompatRadioButton background;

  /**
   * Typed as BackgroundTransformationView, so the view with this ID in the layout must be that
   * class or a subclass.
   */
  @NonNull
  public final BackgroundTransformationView backgroundImageView;

  @NonNull
  public final ImageView bglessImageView;

  @NonNull
  public final ConstraintLayout blocking;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final AppCompatRadioButton foreground;

  @NonNull
  public final ImageView ivBgLeft;

  @NonNull
  public final ImageView ivBgRight;

  @NonNull
  public final ProgressBar processingBar;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RadioGroup rgObjectChoose;

  @NonNull
  public final TextView saveProgressText;

  @NonNull
  public final ConstraintLayout toolbar;

  @NonNull
  public final TextView toolbarTitle;

  @NonNull
  public final TextView waitText;

  @NonNull
  public final FrameLayout watermarkClickPlace;

  /**
   * Parameters follow the same order as the fields and as the lookups in bind; adding a view means
   * adding a field, a parameter here and a lookup there.
   */
  private FragmentBackgroundTransformationBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton acceptButton, @NonNull TextView adBanner,
      @NonNull AppCompatRadioButton background,
      @NonNull BackgroundTransformationView backgroundImageView, @NonNull ImageView bglessImageView,
      @NonNull ConstraintLayout blocking, @NonNull ImageButton closeButton,
      @NonNull AppCompatRadioButton foreground, @NonNull ImageView ivBgLeft,
      @NonNull ImageView ivBgRight, @NonNull ProgressBar processingBar,
      @NonNull ProgressBar progressBar, @NonNull RadioGroup rgObjectChoose,
      @NonNull TextView saveProgressText, @NonNull ConstraintLayout toolbar,
      @NonNull TextView toolbarTitle, @NonNull TextView waitText,
      @NonNull FrameLayout watermarkClickPlace) {
    this.rootView = rootView;
    this.acceptButton = acceptButton;
    this.adBanner = adBanner;
    this.background = background;
    this.backgroundImageView = backgroundImageView;
    this.bglessImageView = bglessImageView;
    this.blocking = blocking;
    this.closeButton = closeButton;
    this.foreground = foreground;
    this.ivBgLeft = ivBgLeft;
    this.ivBgRight = ivBgRight;
    this.processingBar = processingBar;
    this.progressBar = progressBar;
    this.rgObjectChoose = rgObjectChoose;
    this.saveProgressText = saveProgressText;
    this.toolbar = toolbar;
    this.toolbarTitle = toolbarTitle;
    this.waitText = waitText;
    this.watermarkClickPlace = watermarkClickPlace;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBackgroundTransformationBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with no parent, so the root gets no layout parameters from a
    // container and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBackgroundTransformationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the layout's root rather than the parent, which
    // bind needs; the parent, when given, only supplies layout parameters.
    View root = inflater.inflate(R.layout.fragment_background_transformation, parent, false);
    // Passing true with a null parent throws NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBackgroundTransformationBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view, with its ID kept in id.
    int id;
    // Lookups run in alphabetical order of ID, from accept_button to watermark_click_place; if
    // both blocking and wait_text were missing, id would hold R.id.blocking when the block is left
    // and the error would name blocking.
    missingId: {
      id = R.id.accept_button;
      ImageButton acceptButton = ViewBindings.findChildViewById(rootView, id);
      if (acceptButton == null) {
        break missingId;
      }

      id = R.id.ad_banner;
      TextView adBanner = ViewBindings.findChildViewById(rootView, id);
      if (adBanner == null) {
        break missingId;
      }

      id = R.id.background;
      AppCompatRadioButton background = ViewBindings.findChildViewById(rootView, id);
      if (background == null) {
        break missingId;
      }

      // findChildViewById is generic, so a view with this ID of another class fails here with
      // ClassCastException instead of returning null.
      id = R.id.background_image_view;
      BackgroundTransformationView backgroundImageView = ViewBindings.findChildViewById(rootView,
          id);
      if (backgroundImageView == null) {
        break missingId;
      }

      id = R.id.bgless_image_view;
      ImageView bglessImageView = ViewBindings.findChildViewById(rootView, id);
      if (bglessImageView == null) {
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

      id = R.id.foreground;
      AppCompatRadioButton foreground = ViewBindings.findChildViewById(rootView, id);
      if (foreground == null) {
        break missingId;
      }

      id = R.id.iv_bg_left;
      ImageView ivBgLeft = ViewBindings.findChildViewById(rootView, id);
      if (ivBgLeft == null) {
        break missingId;
      }

      id = R.id.iv_bg_right;
      ImageView ivBgRight = ViewBindings.findChildViewById(rootView, id);
      if (ivBgRight == null) {
        break missingId;
      }

      // processing_bar and progress_bar are separate IDs that become separate fields; swapping
      // them in the layout would still bind without error, since both are ProgressBars.
      id = R.id.processing_bar;
      ProgressBar processingBar = ViewBindings.findChildViewById(rootView, id);
      if (processingBar == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rg_object_choose;
      RadioGroup rgObjectChoose = ViewBindings.findChildViewById(rootView, id);
      if (rgObjectChoose == null) {
        break missingId;
      }

      id = R.id.save_progress_text;
      TextView saveProgressText = ViewBindings.findChildViewById(rootView, id);
      if (saveProgressText == null) {
        break missingId;
      }

      // toolbar also appears in other layouts, but each lookup searches only under this rootView,
      // so shared ID values do not clash.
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

      id = R.id.wait_text;
      TextView waitText = ViewBindings.findChildViewById(rootView, id);
      if (waitText == null) {
        break missingId;
      }

      id = R.id.watermark_click_place;
      FrameLayout watermarkClickPlace = ViewBindings.findChildViewById(rootView, id);
      if (watermarkClickPlace == null) {
        break missingId;
      }

      // The cast assumes the inflated root is a ConstraintLayout; any other root class throws
      // ClassCastException here.
      return new FragmentBackgroundTransformationBinding((ConstraintLayout) rootView, acceptButton,
          adBanner, background, backgroundImageView, bglessImageView, blocking, closeButton,
          foreground, ivBgLeft, ivBgRight, processingBar, progressBar, rgObjectChoose,
          saveProgressText, toolbar, toolbarTitle, waitText, watermarkClickPlace);
    }
    // Reached only by a break, when id holds the ID of the missing view; getResourceName turns it
    // into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
