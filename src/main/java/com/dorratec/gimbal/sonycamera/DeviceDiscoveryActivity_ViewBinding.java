/*
 * ButterKnife binding that looks up DeviceDiscoveryActivity's list view and routes its back and QR
 * buttons to onClick, then undoes all of it in unbind.
 */
package com.dorratec.gimbal.sonycamera;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorratec.gimbal.R;

public class DeviceDiscoveryActivity_ViewBinding<T extends DeviceDiscoveryActivity> implements Unbinder {
    protected T target;

    /**
     * The button views are held only so unbind can clear their listeners.
     */
    private View backView;
    private View qrcView;

    @UiThread
    public DeviceDiscoveryActivity_ViewBinding(final T target, View source) {
        this.target = target;

        // The findRequired* calls throw when the id is missing from the layout, using the quoted
        // field or method text in the error.
        target.mListViewWifi = Utils.findRequiredViewAsType(source, R.id.list_wifi, "field 'mListViewWifi'", ListView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.linear_back, "method 'onClick'");
        backView = view;
        // DebouncingOnClickListener drops rapid repeat clicks before calling onClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.bt_qrc, "method 'onClick'");
        qrcView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // target is nulled at the end of unbind, so a second call reaches this check and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mListViewWifi = null;

        // Clearing the listeners drops the anonymous classes that capture target, so the views no
        // longer reference the activity.
        backView.setOnClickListener(null);
        backView = null;
        qrcView.setOnClickListener(null);
        qrcView = null;

        this.target = null;
    }
}
