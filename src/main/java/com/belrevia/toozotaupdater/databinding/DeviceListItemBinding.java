/*
 * Binds the device_list_item layout, whose root is itself the single TextView, so no child lookup
 * is needed.
 */
package com.belrevia.toozotaupdater.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.belrevia.toozotaupdater.R;

public final class DeviceListItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView deviceListItem;

  private DeviceListItemBinding(@NonNull TextView rootView, @NonNull TextView deviceListItem) {
    this.rootView = rootView;
    // Both fields hold the same TextView, the layout root.
    this.deviceListItem = deviceListItem;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.device_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceListItemBinding bind(@NonNull View rootView) {
    // The @NonNull annotation does not stop a null argument at run time, so this check reports it
    // under the name rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The view passed in must be a TextView, or this cast throws ClassCastException; binding a
    // LinearLayout, for example, fails here.
    TextView deviceListItem = (TextView) rootView;

    return new DeviceListItemBinding((TextView) rootView, deviceListItem);
  }
}
