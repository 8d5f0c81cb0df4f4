package com.dranevio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dranevio.R;

/**
 * Holds the root of add_custom_background_item, the tile that adds a custom background.
 */
public final class AddCustomBackgroundItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private AddCustomBackgroundItemBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AddCustomBackgroundItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AddCustomBackgroundItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so that bind receives the layout's own root, not parent; attaching is
    // done by hand below.
    View root = inflater.inflate(R.layout.add_custom_background_item, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddCustomBackgroundItemBinding bind(@NonNull View rootView) {
    // The layout has no views with IDs; only the root is kept.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    return new AddCustomBackgroundItemBinding((FrameLayout) rootView);
  }
}
