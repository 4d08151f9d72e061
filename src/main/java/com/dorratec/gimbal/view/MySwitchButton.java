/*
 * Extends the library SwitchButton so its back drawable follows the checked state. After each
 * drawable-state change it compares the current checked value with the last one it saw, and swaps
 * between two back drawables only when that value changed.
 */
package com.dorratec.gimbal.view;

import android.content.Context;
import android.util.AttributeSet;

import com.kyleduo.switchbutton.SwitchButton;
import com.dorratec.gimbal.R;

public class MySwitchButton extends SwitchButton {
    /**
     * Starts false, so an unchecked button keeps the back drawable it was created with until it is
     * first checked.
     */
    private boolean lastChecked = false;
    public MySwitchButton(Context context) {
        super(context);
    }

    public MySwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (lastChecked != super.isChecked()) {
            lastChecked = super.isChecked();
            if(super.isChecked()) {
                setSwitchBackground(lastChecked);
            }else {
                setSwitchBackground(lastChecked);
            }
        }
    }

    /**
     * Checked uses switch_back_drawable2, unchecked uses switch_back_drawable.
     */
    private void setSwitchBackground(boolean checked){
        if(checked){
            setBackDrawableRes(R.drawable.switch_back_drawable2);
        }else {
            setBackDrawableRes(R.drawable.switch_back_drawable);
        }
    }
}
