/*
 * Custom view that animates a green outlined rectangle growing from its top-left corner toward the
 * lower right, then notifies a listener. Attaching the view to a window starts a ValueAnimator
 * from 0 to 1. Each update stores the animated value in progress and redraws, and onDraw scales
 * the rectangle by it. A listener set before the animation ends gets showButton; one set later is
 * not called.
 */
package com.dorratec.gimbal.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows how a tracking frame is drawn: once the view is attached, a rectangle is dragged open from
 * its top-left corner over DURATION ms. When that ends, the ShowButtonClickListener's showButton
 * is called.
 */
public class PaintFrameAnimatorView extends View {

    private static final int DURATION = 2000;

    private Paint paint;
    /**
     * Fraction of the frame drawn, from 0 to 1; the animator writes it and onDraw reads it.
     */
    private float progress = 0f;
    private ShowButtonClickListener showButtonClickListener;

    public PaintFrameAnimatorView(Context context) {
        super(context);
        initView();
    }

    public PaintFrameAnimatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width is in pixels, not dp.
        paint.setStrokeWidth(4);
    }

    public void setShowButtonClickListener(ShowButtonClickListener listener) {
        showButtonClickListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new animator starts on every attach, so the frame is drawn again each time the view is
        // re-attached.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener is optional; without one the animation simply ends.
                if (showButtonClickListener != null) {
                    showButtonClickListener.showButton();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The frame spans from 20% to at most 80% of the view on both axes.
        float left = getWidth() * 0.2f;
        float top = getHeight() * 0.2f;
        // For example, a 500 by 300 view at progress 0.5 draws from (100, 60) to (250, 150).
        float right = left + getWidth() * 0.6f * progress;
        float bottom = top + getHeight() * 0.6f * progress;
        canvas.drawRect(left, top, right, bottom, paint);
    }

    public interface ShowButtonClickListener {
        void showButton();
    }
}
