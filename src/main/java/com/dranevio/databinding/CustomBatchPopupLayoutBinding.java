/*
 * Wraps the popup layout's root ConstraintLayout and three child views in final fields, so callers
 * can reach them without repeated lookups. inflate builds the view tree from the layout resource
 * and passes it to bind, which finds each child by ID and either returns a binding or throws
 * naming the first child it could not find.
 */
package com.dranevio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranevio.R;

public final class CustomBatchPopupLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView applyText;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final TextView tvApply;

  /**
   * Private, so every instance comes from bind after all three views were found non-null.
   */
  private CustomBatchPopupLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView applyText, @NonNull ImageView ivClose, @NonNull TextView tvApply) {
    this.rootView = rootView;
    this.applyText = applyText;
    this.ivClose = ivClose;
    this.tvApply = tvApply;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomBatchPopupLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomBatchPopupLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the returned view is the layout's own root; attaching is
    // done by hand below.
    View root = inflater.inflate(R.layout.custom_batch_popup_layout, parent, false);
    // A true flag with a null parent makes addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomBatchPopupLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view, with its ID kept in id.
    int id;
    missingId: {
      id = R.id.apply_text;
      TextView applyText = ViewBindings.findChildViewById(rootView, id);
      if (applyText == null) {
        break missingId;
      }

      id = R.id.iv_close;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.tv_apply;
      TextView tvApply = ViewBindings.findChildViewById(rootView, id);
      if (tvApply == null) {
        break missingId;
      }

      return new CustomBatchPopupLayoutBinding((ConstraintLayout) rootView, applyText, ivClose,
          tvApply);
    }
    // If only iv_close is missing, id still holds R.id.iv_close, and the message ends with its
    // full name in package:id/iv_close form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
