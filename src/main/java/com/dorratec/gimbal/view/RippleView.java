package com.dorratec.gimbal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Clickable row that answers a tap with a ripple spreading from the touched point. When the ripple
 * has run for DURATION ms, the OnRippleCompleteListener is called. Ordinary click listeners are
 * called at once, as for any view. A tap while a ripple runs starts no second ripple.
 */
public class RippleView extends RelativeLayout {

    private static final int DURATION = 200;
    private static final int FRAME_TIME = 10;

    private Paint paint;
    private float touchX;
    private float touchY;
    private long startTime;
    private boolean rippleRunning = false;
    private OnRippleCompleteListener onRippleCompleteListener;

    private Runnable completeRunnable = new Runnable() {
        @Override
        public void run() {
            rippleRunning = false;
            invalidate();
            if (onRippleCompleteListener != null) {
                onRippleCompleteListener.onRippleComplete(RippleView.this);
            }
        }
    };

    public RippleView(Context context) {
        super(context);
        initView();
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(40, 0, 0, 0));
        // A layout draws nothing by default; the ripple is drawn in draw().
        setWillNotDraw(false);
        setClickable(true);
    }

    public void setOnRippleCompleteListener(OnRippleCompleteListener listener) {
        onRippleCompleteListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    /**
     * A tap ends here, and so does a click made in code; the latter ripples from the last touch
     * point, or from the corner if there was none.
     */
    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (!rippleRunning) {
            rippleRunning = true;
            startTime = SystemClock.uptimeMillis();
            invalidate();
            postDelayed(completeRunnable, DURATION);
        }
        return handled;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (rippleRunning) {
            float progress = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) DURATION);
            float maxRadius = (float) Math.hypot(Math.max(touchX, getWidth() - touchX),
                    Math.max(touchY, getHeight() - touchY));
            canvas.drawCircle(touchX, touchY, maxRadius * progress, paint);
            postInvalidateDelayed(FRAME_TIME);
        }
    }

    public interface OnRippleCompleteListener {
        void onRippleComplete(RippleView rippleView);
    }
}
