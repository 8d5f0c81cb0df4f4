/*
 * Binds the views of fragment_share to typed fields, so callers reach them without repeated
 * lookups. inflate reads the layout without attaching it, adds it to the parent by hand when
 * asked, then hands the root to bind. bind looks up each required child by ID in a fixed order and
 * either builds the binding or throws naming the first ID it could not find. getRoot returns the
 * ConstraintLayout that roots the layout.
 */
package com.dranevio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranevio.R;
import com.dranevio.presentation.PreviewCircleImageView;
import com.dranevio.presentation.SaveButtonView;

/**
 * Holds the fourteen child views of fragment_share; each is non-null once bind returns.
 */
public final class FragmentShareBinding implements ViewBinding {
  /**
   * The layout's own root, returned by getRoot; bind casts the view it receives to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView adBanner;

  @NonNull
  public final TextView backButton;

  /**
   * Declared as PreviewCircleImageView, so the view under backgroundless_preview must be of that
   * class or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final PreviewCircleImageView backgroundlessPreview;

  @NonNull
  public final TextView bglessSavedMessage;

  /**
   * Same rule as backgroundlessPreview: the view under blended_preivew must be a
   * PreviewCircleImageView.
   */
  @NonNull
  public final PreviewCircleImageView blendedPreivew;

  @NonNull
  public final TextView blendedSavedMessage;

  /**
   * Typed FrameLayout, unlike the TextView fields around it; bind expects that class under
   * blocking_overlay.
   */
  @NonNull
  public final FrameLayout blockingOverlay;

  @NonNull
  public final TextView feedbackButton;

  @NonNull
  public final TextView purchaseBtn;

  /**
   * Declared as SaveButtonView, so save_locally_button must be of that class in the layout.
   */
  @NonNull
  public final SaveButtonView saveLocallyButton;

  @NonNull
  public final TextView settingsImgBtn;

  @NonNull
  public final TextView shareButton;

  @NonNull
  public final TextView startOverButton;

  @NonNull
  public final TextView startSameImageButton;

  /**
   * Private; instances come only from bind.
   */
  private FragmentShareBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView adBanner,
      @NonNull TextView backButton,
      @NonNull PreviewCircleImageView backgroundlessPreview,
      @NonNull TextView bglessSavedMessage,
      @NonNull PreviewCircleImageView blendedPreivew,
      @NonNull TextView blendedSavedMessage,
      @NonNull FrameLayout blockingOverlay,
      @NonNull TextView feedbackButton,
      @NonNull TextView purchaseBtn,
      @NonNull SaveButtonView saveLocallyButton,
      @NonNull TextView settingsImgBtn,
      @NonNull TextView shareButton,
      @NonNull TextView startOverButton,
      @NonNull TextView startSameImageButton) {
    // Only stores references; no view is inspected or changed here.
    this.rootView = rootView;
    this.adBanner = adBanner;
    this.backButton = backButton;
    this.backgroundlessPreview = backgroundlessPreview;
    this.bglessSavedMessage = bglessSavedMessage;
    this.blendedPreivew = blendedPreivew;
    this.blendedSavedMessage = blendedSavedMessage;
    this.blockingOverlay = blockingOverlay;
    this.feedbackButton = feedbackButton;
    this.purchaseBtn = purchaseBtn;
    this.saveLocallyButton = saveLocallyButton;
    this.settingsImgBtn = settingsImgBtn;
    this.shareButton = shareButton;
    this.startOverButton = startOverButton;
    this.startSameImageButton = startSameImageButton;
  }

  /**
   * Returns the same view bind received, already cast to ConstraintLayout.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentShareBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the result is never attached to anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False here, even when the caller asked to attach, makes inflate return the layout's own root
    // rather than parent, which is what bind must receive.
    View root = inflater.inflate(R.layout.fragment_share, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentShareBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view, with its ID kept in id.
    int id;
    missingId: {
      // findChildViewById searches the subtree under rootView. Lookups run in field order and only
      // the first absent ID is reported, so a layout missing both ad_banner and back_button
      // reports ad_banner.
      id = R.id.ad_banner;
      TextView adBanner = ViewBindings.findChildViewById(rootView, id);
      if (adBanner == null) {
        break missingId;
      }

      id = R.id.back_button;
      TextView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.backgroundless_preview;
      // The result is cast to the declared type on assignment, so a view of another class here
      // throws ClassCastException rather than breaking out.
      PreviewCircleImageView backgroundlessPreview = ViewBindings.findChildViewById(rootView, id);
      if (backgroundlessPreview == null) {
        break missingId;
      }

      id = R.id.bgless_saved_message;
      TextView bglessSavedMessage = ViewBindings.findChildViewById(rootView, id);
      if (bglessSavedMessage == null) {
        break missingId;
      }

      id = R.id.blended_preivew;
      PreviewCircleImageView blendedPreivew = ViewBindings.findChildViewById(rootView, id);
      if (blendedPreivew == null) {
        break missingId;
      }

      id = R.id.blended_saved_message;
      TextView blendedSavedMessage = ViewBindings.findChildViewById(rootView, id);
      if (blendedSavedMessage == null) {
        break missingId;
      }

      id = R.id.blocking_overlay;
      FrameLayout blockingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (blockingOverlay == null) {
        break missingId;
      }

      id = R.id.feedback_button;
      TextView feedbackButton = ViewBindings.findChildViewById(rootView, id);
      if (feedbackButton == null) {
        break missingId;
      }

      id = R.id.purchase_btn;
      TextView purchaseBtn = ViewBindings.findChildViewById(rootView, id);
      if (purchaseBtn == null) {
        break missingId;
      }

      id = R.id.save_locally_button;
      SaveButtonView saveLocallyButton = ViewBindings.findChildViewById(rootView, id);
      if (saveLocallyButton == null) {
        break missingId;
      }

      id = R.id.settings_img_btn;
      TextView settingsImgBtn = ViewBindings.findChildViewById(rootView, id);
      if (settingsImgBtn == null) {
        break missingId;
      }

      id = R.id.share_button;
      TextView shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.start_over_button;
      TextView startOverButton = ViewBindings.findChildViewById(rootView, id);
      if (startOverButton == null) {
        break missingId;
      }

      id = R.id.start_same_image_button;
      TextView startSameImageButton = ViewBindings.findChildViewById(rootView, id);
      if (startSameImageButton == null) {
        break missingId;
      }

      // Reached only after all fourteen lookups succeed; the cast throws ClassCastException if the
      // root is not a ConstraintLayout.
      return new FragmentShareBinding((ConstraintLayout) rootView, adBanner, backButton,
          backgroundlessPreview, bglessSavedMessage, blendedPreivew, blendedSavedMessage,
          blockingOverlay, feedbackButton, purchaseBtn, saveLocallyButton, settingsImgBtn,
          shareButton, startOverButton, startSameImageButton);
    }
    // getResourceName turns the int ID into its package:type/name form, e.g.
    // com.dranevio:id/share_button, so the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
