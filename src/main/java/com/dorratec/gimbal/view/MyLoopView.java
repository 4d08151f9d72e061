package com.dorratec.gimbal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel of strings. VISIBLE_COUNT items are shown, the selected one in the middle and darker.
 * Dragging up or down moves the selection by one item for each item height dragged; the wheel
 * stops at the first and the last item. Call prepare before the other setters.
 */
public class MyLoopView extends View {

    private static final int VISIBLE_COUNT = 5;

    private Paint selectedPaint;
    private Paint otherPaint;
    private List<String> items;
    private int selectedIndex;
    private int itemPaddingTop;
    private int itemPaddingBottom;
    /**
     * Distance dragged since the selection last moved; the items are drawn shifted by it.
     */
    private float offsetY;
    private float lastY;

    public MyLoopView(Context context) {
        super(context);
    }

    public MyLoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void prepare() {
        selectedPaint = new Paint();
        selectedPaint.setAntiAlias(true);
        selectedPaint.setColor(Color.BLACK);
        selectedPaint.setTextAlign(Paint.Align.CENTER);
        otherPaint = new Paint();
        otherPaint.setAntiAlias(true);
        otherPaint.setColor(Color.LTGRAY);
        otherPaint.setTextAlign(Paint.Align.CENTER);
        setTextSize(16);
        items = new ArrayList<>();
        selectedIndex = 0;
        offsetY = 0;
    }

    /**
     * @param size text size in sp
     */
    public void setTextSize(float size) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
        selectedPaint.setTextSize(px);
        otherPaint.setTextSize(px);
        requestLayout();
        invalidate();
    }

    public void setItems(List<String> items) {
        this.items = items;
        requestLayout();
        invalidate();
    }

    public void setInitPosition(int position) {
        selectedIndex = position;
        invalidate();
    }

    /**
     * @param top    space in px above each item's text
     * @param bottom space in px below each item's text
     */
    public void setItemPadding(int top, int bottom) {
        itemPaddingTop = top;
        itemPaddingBottom = bottom;
        requestLayout();
        invalidate();
    }

    public String getSelectedItemText() {
        return items.get(selectedIndex);
    }

    private float getItemHeight() {
        Paint.FontMetrics metrics = selectedPaint.getFontMetrics();
        return metrics.bottom - metrics.top + itemPaddingTop + itemPaddingBottom;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textWidth = 0;
        for (String item : items) {
            textWidth = Math.max(textWidth, selectedPaint.measureText(item));
        }
        int width = resolveSize((int) textWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize((int) (getItemHeight() * VISIBLE_COUNT), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = getItemHeight();
        Paint.FontMetrics metrics = selectedPaint.getFontMetrics();
        // Baseline that centres a line of text on y = 0.
        float baseline = -(metrics.top + metrics.bottom) / 2;
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f + offsetY;
        int half = VISIBLE_COUNT / 2;
        for (int i = -half - 1; i <= half + 1; i++) {
            int index = selectedIndex + i;
            if (index < 0 || index >= items.size()) {
                continue;
            }
            Paint paint = i == 0 ? selectedPaint : otherPaint;
            canvas.drawText(items.get(index), centerX, centerY + i * itemHeight + baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float itemHeight = getItemHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                offsetY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                offsetY += event.getY() - lastY;
                lastY = event.getY();
                // Dragging down brings the items above into the middle.
                while (offsetY > itemHeight / 2 && selectedIndex > 0) {
                    selectedIndex--;
                    offsetY -= itemHeight;
                }
                while (offsetY < -itemHeight / 2 && selectedIndex < items.size() - 1) {
                    selectedIndex++;
                    offsetY += itemHeight;
                }
                if ((selectedIndex == 0 && offsetY > 0) || (selectedIndex == items.size() - 1 && offsetY < 0)) {
                    offsetY = 0;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The selection snaps to the middle.
                offsetY = 0;
                invalidate();
                break;
        }
        return true;
    }
}
