/*
 * Puts eight views of an UpdateCheckFragment into its fields and sends clicks on button_start to
 * onClickStart. button_start is both a field and a click target, so it is looked up once, cast to
 * Button, and also kept in startButtonView for unbind. unbind nulls every field, removes the
 * listener, and throws on a second call.
 */
package com.dorratec.gimbal.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorratec.gimbal.R;

public class UpdateCheckFragment_ViewBinding<T extends UpdateCheckFragment> implements Unbinder {
  protected T target;

  /**
   * Kept so that unbind can remove the click listener after the fragment's own field is nulled.
   */
  private View startButtonView;

  @UiThread
  public UpdateCheckFragment_ViewBinding(final T target, View source) {
    this.target = target;

    // Each findRequiredViewAsType throws if its id is missing or has the wrong view type, and the
    // message names the field.
    target.mLayoutLoading = Utils.findRequiredViewAsType(source, R.id.linear_loading, "field 'mLayoutLoading'", LinearLayout.class);
    target.mTextFwVersion = Utils.findRequiredViewAsType(source, R.id.text_fw_version, "field 'mTextFwVersion'", TextView.class);
    target.mTextFwLog = Utils.findRequiredViewAsType(source, R.id.text_fw_log, "field 'mTextFwLog'", TextView.class);
    target.mTextOtaVersion = Utils.findRequiredViewAsType(source, R.id.text_ota_version, "field 'mTextOtaVersion'", TextView.class);
    target.mTextOtaLog = Utils.findRequiredViewAsType(source, R.id.text_ota_log, "field 'mTextOtaLog'", TextView.class);
    View view;
    // findRequiredView throws if button_start is missing, and castView then throws if the view is
    // not a Button; both messages name the field.
    target.mButtonStart = Utils.castView(view = Utils.findRequiredView(source, R.id.button_start, "field 'mButtonStart' and method 'onClickStart'"), R.id.button_start, "field 'mButtonStart'", Button.class);
    startButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickStart();
      }
    });
    target.mTextFwTip = Utils.findRequiredViewAsType(source, R.id.text_fw_tip, "field 'mTextFwTip'", TextView.class);
    target.mTextOtaTip = Utils.findRequiredViewAsType(source, R.id.text_ota_tip, "field 'mTextOtaTip'", TextView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // The check runs before anything is cleared, so a second call leaves everything as it was.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mLayoutLoading = null;
    target.mTextFwVersion = null;
    target.mTextFwLog = null;
    target.mTextOtaVersion = null;
    target.mTextOtaLog = null;
    target.mButtonStart = null;
    target.mTextFwTip = null;
    target.mTextOtaTip = null;

    // Removing the listener drops the reference to target that the anonymous listener captured.
    startButtonView.setOnClickListener(null);
    startButtonView = null;

    this.target = null;
  }
}
