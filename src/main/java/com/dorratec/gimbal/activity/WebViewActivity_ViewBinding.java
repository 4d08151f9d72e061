/*
 * Fills WebViewActivity's title TextView and WebView from the source view and sends debounced
 * back-row clicks to onClickBack. unbind clears those fields, removes the listener and nulls
 * target, so it can run only once.
 */
package com.dorratec.gimbal.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorratec.gimbal.R;

public class WebViewActivity_ViewBinding<T extends WebViewActivity> implements Unbinder {
  protected T target;

  private View viewLinearBack;

  @UiThread
  public WebViewActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // Both lookups throw IllegalStateException if the id is missing or the view has the wrong
    // type.
    target.mTextTitle = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'mTextTitle'", TextView.class);
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.web, "field 'mWebView'", WebView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.linear_back, "method 'onClickBack'");
    viewLinearBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBack();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTextTitle = null;
    target.mWebView = null;

    // The listener is removed before the reference is dropped, otherwise the back row would keep
    // forwarding clicks to the activity.
    viewLinearBack.setOnClickListener(null);
    viewLinearBack = null;

    this.target = null;
  }
}
