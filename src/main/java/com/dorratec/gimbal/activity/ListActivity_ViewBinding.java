/*
 * Fills ListActivity's title and list fields from the inflated layout and routes debounced clicks
 * on the back row to onClickBack. unbind reverses this and throws on a second call.
 */
package com.dorratec.gimbal.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorratec.gimbal.R;
import com.dorratec.gimbal.view.MyListView;

public class ListActivity_ViewBinding<T extends ListActivity> implements Unbinder {
  protected T target;

  private View viewLinearBack;

  @UiThread
  public ListActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mTextTitle = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'mTextTitle'", TextView.class);
    target.mMyListView = Utils.findRequiredViewAsType(source, R.id.size_list, "field 'mMyListView'", MyListView.class);
    // Only the back row is kept, since it alone carries a listener that unbind has to remove.
    view = Utils.findRequiredView(source, R.id.linear_back, "method 'onClickBack'");
    viewLinearBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBack();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // target is nulled at the end of unbind, which trips this check on a repeat call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTextTitle = null;
    target.mMyListView = null;

    viewLinearBack.setOnClickListener(null);
    viewLinearBack = null;

    this.target = null;
  }
}
