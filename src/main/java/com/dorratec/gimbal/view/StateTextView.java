package com.dorratec.gimbal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Text line for short state messages: setInforText shows a message, which hides itself again
 * after SHOW_TIME ms. A new message restarts that time.
 */
public class StateTextView extends TextView {

    private static final int SHOW_TIME = 1500;

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setText("");
            setVisibility(View.INVISIBLE);
        }
    };

    public StateTextView(Context context) {
        super(context);
    }

    public StateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInforText(String text) {
        removeCallbacks(hideRunnable);
        setText(text);
        setVisibility(View.VISIBLE);
        postDelayed(hideRunnable, SHOW_TIME);
    }
}
