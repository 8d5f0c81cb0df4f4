/*
 * Binds crop_option_item's image and label to typed fields. inflate reads the layout unattached,
 * attaches it by hand when asked, and passes the root to bind. bind looks up both children by ID
 * and either returns the binding or throws naming the first missing ID.
 */
package com.dranevio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranevio.R;

/**
 * Holds the two child views of crop_option_item; both are non-null once bind returns.
 */
public final class CropOptionItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivOption;

  @NonNull
  public final TextView tvOption;

  private CropOptionItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivOption,
      @NonNull TextView tvOption) {
    this.rootView = rootView;
    this.ivOption = ivOption;
    this.tvOption = tvOption;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CropOptionItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CropOptionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the layout's own root rather than parent.
    View root = inflater.inflate(R.layout.crop_option_item, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CropOptionItemBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view, with its ID kept in id.
    int id;
    missingId: {
      // Checks iv_option before tv_option, so with both absent the error names iv_option.
      id = R.id.iv_option;
      ImageView ivOption = ViewBindings.findChildViewById(rootView, id);
      if (ivOption == null) {
        break missingId;
      }

      id = R.id.tv_option;
      TextView tvOption = ViewBindings.findChildViewById(rootView, id);
      if (tvOption == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a LinearLayout.
      return new CropOptionItemBinding((LinearLayout) rootView, ivOption, tvOption);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName gives the package:type/name form, e.g. com.dranevio:id/tv_option, so the
    // message names the view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
