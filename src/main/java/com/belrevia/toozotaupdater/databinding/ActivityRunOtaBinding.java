/*
 * Gives typed access to the views of the activity_run_ota layout: two buttons, a full-flash
 * checkbox, status and data text, a scroll view and two progress bars. inflate creates the layout
 * and passes it to bind, and bind can also be called on a view inflated elsewhere. bind looks up
 * all nine children in a fixed order and returns a binding only when each one is found, so every
 * public field is non-null.
 */
package com.belrevia.toozotaupdater.databinding;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belrevia.toozotaupdater.R;

public final class ActivityRunOtaBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnFlashAnyway;

  @NonNull
  public final Button btnRunOta;

  @NonNull
  public final CheckBox checkboxDoFullFlash;

  @NonNull
  public final TextView communicationData;

  @NonNull
  public final TextView connectedStatus;

  @NonNull
  public final ScrollView dataScroller;

  @NonNull
  public final TextView deviceName;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ProgressBar progressOngoing;

  /**
   * Private, so a binding can only come from bind, which has already checked every argument.
   */
  private ActivityRunOtaBinding(@NonNull LinearLayout rootView, @NonNull Button btnFlashAnyway,
      @NonNull Button btnRunOta, @NonNull CheckBox checkboxDoFullFlash,
      @NonNull TextView communicationData, @NonNull TextView connectedStatus,
      @NonNull ScrollView dataScroller, @NonNull TextView deviceName,
      @NonNull ProgressBar progressBar, @NonNull ProgressBar progressOngoing) {
    this.rootView = rootView;
    this.btnFlashAnyway = btnFlashAnyway;
    this.btnRunOta = btnRunOta;
    this.checkboxDoFullFlash = checkboxDoFullFlash;
    this.communicationData = communicationData;
    this.connectedStatus = connectedStatus;
    this.dataScroller = dataScroller;
    this.deviceName = deviceName;
    this.progressBar = progressBar;
    this.progressOngoing = progressOngoing;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRunOtaBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root is left detached, and the caller adds getRoot() to a view tree
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRunOtaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the layout root; with true, inflate would return the
    // parent and bind would receive the parent instead.
    View root = inflater.inflate(R.layout.activity_run_ota, parent, false);
    // parent must not be null when attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @SuppressLint("ResourceType")
  @NonNull
  public static ActivityRunOtaBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Lookups run in declaration order, from btn_flash_anyway to progress_ongoing; the first that
    // returns null breaks out with id naming it, and later views are not checked.
    missingId: {
      id = R.id.btn_flash_anyway;
      Button btnFlashAnyway = ViewBindings.findChildViewById(rootView, id);
      if (btnFlashAnyway == null) {
        break missingId;
      }

      id = R.id.btn_run_ota;
      Button btnRunOta = ViewBindings.findChildViewById(rootView, id);
      if (btnRunOta == null) {
        break missingId;
      }

      id = R.id.checkbox_do_full_flash;
      CheckBox checkboxDoFullFlash = ViewBindings.findChildViewById(rootView, id);
      if (checkboxDoFullFlash == null) {
        break missingId;
      }

      id = R.id.communication_data;
      TextView communicationData = ViewBindings.findChildViewById(rootView, id);
      if (communicationData == null) {
        break missingId;
      }

      id = R.id.connected_status;
      TextView connectedStatus = ViewBindings.findChildViewById(rootView, id);
      if (connectedStatus == null) {
        break missingId;
      }

      id = R.id.data_scroller;
      ScrollView dataScroller = ViewBindings.findChildViewById(rootView, id);
      if (dataScroller == null) {
        break missingId;
      }

      id = R.id.device_name;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_ongoing;
      ProgressBar progressOngoing = ViewBindings.findChildViewById(rootView, id);
      if (progressOngoing == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout whose root has another type throws
      // ClassCastException here.
      return new ActivityRunOtaBinding((LinearLayout) rootView, btnFlashAnyway, btnRunOta,
          checkboxDoFullFlash, communicationData, connectedStatus, dataScroller, deviceName,
          progressBar, progressOngoing);
    }
    // getResourceName turns the integer id into its full resource name for the message, so a
    // missing progress_bar, for example, is reported by that name rather than by a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
