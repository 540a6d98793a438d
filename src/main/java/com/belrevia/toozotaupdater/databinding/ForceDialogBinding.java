/*
 * Gives typed access to the cancel button and the three type buttons of the force_dialog layout.
 * inflate creates the layout and passes it to bind. bind checks the four buttons in order,
 * cancelButton first, and builds the binding only when all are found.
 */
package com.belrevia.toozotaupdater.databinding;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belrevia.toozotaupdater.R;

public final class ForceDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final Button type0Button;

  @NonNull
  public final Button type1Button;

  @NonNull
  public final Button type2Button;

  private ForceDialogBinding(@NonNull LinearLayout rootView, @NonNull Button cancelButton,
      @NonNull Button type0Button, @NonNull Button type1Button, @NonNull Button type2Button) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.type0Button = type0Button;
    this.type1Button = type1Button;
    this.type2Button = type2Button;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ForceDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When a parent is given without attaching, it can still shape the root's layout params, since
   * LayoutInflater uses a non-null root for that.
   */
  @NonNull
  public static ForceDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view the dialog root itself; attaching, if asked for, is done by
    // hand next.
    View root = inflater.inflate(R.layout.force_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @SuppressLint("ResourceType")
  @NonNull
  public static ForceDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Breaking here skips the constructor with id left on the button that was not found; if
    // type1Button and type2Button are both absent, only type1Button is named.
    missingId: {
      id = R.id.cancelButton;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.type0Button;
      Button type0Button = ViewBindings.findChildViewById(rootView, id);
      if (type0Button == null) {
        break missingId;
      }

      id = R.id.type1Button;
      Button type1Button = ViewBindings.findChildViewById(rootView, id);
      if (type1Button == null) {
        break missingId;
      }

      id = R.id.type2Button;
      Button type2Button = ViewBindings.findChildViewById(rootView, id);
      if (type2Button == null) {
        break missingId;
      }

      // The layout root must be a LinearLayout for this cast to succeed.
      return new ForceDialogBinding((LinearLayout) rootView, cancelButton, type0Button, type1Button,
          type2Button);
    }
    // The name is looked up only on failure, so a successful bind costs no resource lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
