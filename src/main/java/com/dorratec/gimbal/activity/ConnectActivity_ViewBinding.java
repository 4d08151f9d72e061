/*
 * Connects ConnectActivity's fields and event methods to views found under a root view. The
 * constructor looks up each required view by id, stores it in the target's field, and adds touch
 * and click listeners that call the target's onTouch and onClick. unbind undoes all of this and
 * may be called only once.
 */
package com.dorratec.gimbal.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorratec.gimbal.R;

/**
 * T is bound as a subtype of ConnectActivity, so a subclass of the activity can use the same
 * binding.
 */
public class ConnectActivity_ViewBinding<T extends ConnectActivity> implements Unbinder {
    protected T target;

    /**
     * The two views that have listeners are kept so unbind can detach those listeners later.
     */
    private View viewLinearBack;

    private View viewButtonSwitch;

    @UiThread
    public ConnectActivity_ViewBinding(final T target, View source) {
        this.target = target;

        target.mRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh, "field 'mRefreshLayout'", SwipeRefreshLayout.class);
        target.mBluetoothState = Utils.findRequiredViewAsType(source, R.id.bluetooth_state, "field 'mBluetoothState'", TextView.class);
        // The description string is what appears in the error if the view is missing, and it names
        // both the field and the method that depend on this view.
        viewButtonSwitch = Utils.findRequiredView(source, R.id.button_switch, "field 'mBluetoothSwitchButton' and method 'onTouch'");
        target.mBluetoothSwitchButton = Utils.castView(viewButtonSwitch, R.id.button_switch, "field 'mBluetoothSwitchButton'", ImageButton.class);
        viewButtonSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return target.onTouch(motionEvent);
            }
        });
        target.mListView = Utils.findRequiredViewAsType(source, R.id.list_disconnected, "field 'mListView'", ListView.class);
        viewLinearBack = Utils.findRequiredView(source, R.id.linear_back, "method 'onClick'");
        // Butter Knife's DebouncingOnClickListener ignores clicks that come right after one it has
        // already passed on.
        viewLinearBack.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        // A second call to unbind throws, because the target was set to null by the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mRefreshLayout = null;
        target.mBluetoothState = null;
        target.mBluetoothSwitchButton = null;
        target.mListView = null;

        viewButtonSwitch.setOnTouchListener(null);
        viewButtonSwitch = null;
        viewLinearBack.setOnClickListener(null);
        viewLinearBack = null;

        this.target = null;
    }
}
