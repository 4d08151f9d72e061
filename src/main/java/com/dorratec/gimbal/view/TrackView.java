package com.dorratec.gimbal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay that draws the tracking rectangle. showRect draws the given rectangle as it is given, so
 * the view has to lie over the area whose coordinates the callers pass, and makes the view
 * visible; the callers hide it with setVisibility.
 */
public class TrackView extends View {

    private Paint paint;
    private Rect rect = new Rect();

    public TrackView(Context context) {
        super(context);
        initView();
    }

    public TrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    public void showRect(Rect rect) {
        // Copied, because the callers keep changing their rectangle after the call.
        this.rect.set(rect);
        setVisibility(View.VISIBLE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(rect, paint);
    }
}
