/*
 * Draws a circular joystick and turns finger drags into pan and tilt values for a registered
 * listener. Layout attributes decide whether the vertical and horizontal arrow pairs are drawn and
 * whether each axis may move, and setters can change both later and request a redraw. onMeasure
 * must run before drawing or touch handling, since it fills in the center, radii and arrow paths
 * that both read. During a drag onTouchEvent moves the knob, limits it to the travel circle and
 * reports values scaled to about -1..1. On release it returns the knob to the center and reports
 * zero.
 */
package com.dorratec.gimbal.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorratec.gimbal.R;

public class MyJoyStick extends View
{

    public interface JoyStickListener
    {
        /**
         * Pan is the horizontal axis and tilt the vertical one, each clamped to -1..1. Positive
         * tilt means the knob is below the center, since screen y grows downward, and both are 0
         * after the finger lifts or the gesture is cancelled.
         */
        void onJoyStickChanged(float pan, float tilt);
    }

    // Properties
    private Paint paint;

    /**
     * Both points are in view pixels; centerPoint is recomputed on every measure pass and
     * knobPosition is reset to it there, so a relayout recenters the knob.
     */
    private Point centerPoint;
    private Point knobPosition;

    /**
     * travelRadius limits how far the knob center may move from centerPoint; knobRadius is the
     * drawn knob size, chosen so the knob plus its travel fits inside the view.
     */
    private int travelRadius;
    private int knobRadius;

    /**
     * The shown flags only decide whether an arrow pair is painted; the enabled flags decide
     * whether the knob may move along that axis and whether its arrows are orange or gray.
     */
    private boolean verticalShown;
    private boolean horizontalShown;
    private boolean verticalEnabled;
    private boolean horizontalEnabled;

    private Path upArrow = new Path();
    private Path downArrow = new Path();
    private Path leftArrow = new Path();
    private Path rightArrow = new Path();

    /**
     * Stays null until setMyJoyStickListener is called; each notification checks for null first.
     */
    private JoyStickListener listener = null;

    public MyJoyStick(Context context)
    {
        this(context, null);
    }

    public MyJoyStick(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        paint = new Paint();
        paint.setAntiAlias(true);

        centerPoint = new Point();
        knobPosition = new Point();

        setFocusable(true);
        setFocusableInTouchMode(true);

        // Every flag defaults to true when absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.JoyStick);

        verticalShown = typedArray.getBoolean(R.styleable.JoyStick_js_vertical_shown, true);
        horizontalShown = typedArray.getBoolean(R.styleable.JoyStick_js_horizontal_shown, true);
        verticalEnabled = typedArray.getBoolean(R.styleable.JoyStick_js_vertical_enabled, true);
        horizontalEnabled = typedArray.getBoolean(R.styleable.JoyStick_js_horizontal_enabled, true);


        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only the width is used, so every size comes from a width-by-width square starting at the
        // view's top-left corner, whatever height the layout gives.
        int d = MeasureSpec.getSize(widthMeasureSpec);

        centerPoint.x = d/2;
        centerPoint.y = d/2;

        knobPosition.x = centerPoint.x;
        knobPosition.y = centerPoint.y;

        // Example at width 400 and density 2: centerPoint is (200, 200), travelRadius is (int)(197
        // * 0.7) = 137 and knobRadius is 200 - 137 - 4 = 59. The outer ring, drawn with radius 137
        // + 59 = 196, then stays just inside the 200-pixel half width.
        travelRadius = (int)((centerPoint.x - 3) * 0.7);
        knobRadius = centerPoint.x - travelRadius - dipToPx(getContext(), 2);

        // Paths are reset first, so each extra measure pass draws every arrow once, at the new
        // size.
        upArrow.reset();
        downArrow.reset();
        leftArrow.reset();
        rightArrow.reset();
        // Each arrow is a triangle with its tip 12 dp from an edge and its 16 dp wide base 22 dp
        // from it, so the tips point outward; the down and right arrows mirror the others using 2
        // * centerPoint.x as the far edge.
        upArrow.moveTo(centerPoint.x, dipToPx(getContext(), 12));
        upArrow.lineTo(centerPoint.x - dipToPx(getContext(), 8), dipToPx(getContext(), 22));
        upArrow.lineTo(centerPoint.x + dipToPx(getContext(), 8), dipToPx(getContext(), 22));
        upArrow.close();

        downArrow.moveTo(centerPoint.x, 2 * centerPoint.x - dipToPx(getContext(), 12));
        downArrow.lineTo(centerPoint.x - dipToPx(getContext(), 8), 2 * centerPoint.x - dipToPx(getContext(), 22));
        downArrow.lineTo(centerPoint.x + dipToPx(getContext(), 8), 2 * centerPoint.x - dipToPx(getContext(), 22));
        downArrow.close();

        leftArrow.moveTo(dipToPx(getContext(), 12), centerPoint.x);
        leftArrow.lineTo(dipToPx(getContext(), 22), centerPoint.x - dipToPx(getContext(), 8));
        leftArrow.lineTo(dipToPx(getContext(), 22), centerPoint.x + dipToPx(getContext(), 8));
        leftArrow.close();

        rightArrow.moveTo(2 * centerPoint.x - dipToPx(getContext(), 12), centerPoint.x);
        rightArrow.lineTo(2 * centerPoint.x - dipToPx(getContext(), 22), centerPoint.x - dipToPx(getContext(), 8));
        rightArrow.lineTo(2 * centerPoint.x - dipToPx(getContext(), 22), centerPoint.x + dipToPx(getContext(), 8));
        rightArrow.close();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Two gray rings are stroked: the outer one marks the farthest reach of the knob's edge,
        // the inner one is 20 dp wider than the knob at rest.
        paint.setColor(getResources().getColor(R.color.gray_item));
        paint.setStrokeWidth(5.0f);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(centerPoint.x, centerPoint.y, travelRadius + knobRadius, paint);

        paint.setColor(getResources().getColor(R.color.gray_item));
        canvas.drawCircle(centerPoint.x, centerPoint.y, knobRadius + dipToPx(getContext(), 20), paint);

        // FILL_AND_STROKE applies to the arrows and the knob; an axis that is shown but disabled
        // still draws its arrows, in gray.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        if (verticalShown) {
            if (verticalEnabled) {
                paint.setColor(getResources().getColor(R.color.orange));
                canvas.drawPath(upArrow, paint);
                canvas.drawPath(downArrow, paint);
            } else {
                paint.setColor(getResources().getColor(R.color.gray_item));
                canvas.drawPath(upArrow, paint);
                canvas.drawPath(downArrow, paint);
            }
        }

        if (horizontalShown) {
            if (horizontalEnabled) {
                paint.setColor(getResources().getColor(R.color.orange));
                canvas.drawPath(leftArrow, paint);
                canvas.drawPath(rightArrow, paint);
            } else {
                paint.setColor(getResources().getColor(R.color.gray_item));
                canvas.drawPath(leftArrow, paint);
                canvas.drawPath(rightArrow, paint);
            }
        }

        //Knob
        paint.setColor(getResources().getColor(R.color.orange));
        // The knob is drawn last so it covers the rings and arrows it passes over.
        canvas.drawCircle(knobPosition.x, knobPosition.y, knobRadius, paint);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // distance truncates to whole pixels, e.g. a touch 3 px right of and 4 px below the center
        // gives 5.
        int distance = distance(centerPoint.x, centerPoint.y, event.getX(), event.getY());

        // A press that starts outside the travel circle is consumed without moving the knob, but
        // the gesture's later move events are still handled below. A press inside only redraws,
        // and the knob first moves on ACTION_MOVE.
        if (event.getAction() == MotionEvent.ACTION_DOWN && distance > travelRadius) {
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE)

        {
            // Inside the circle the knob follows the finger on each enabled axis and keeps the
            // center coordinate on a disabled one.
            if (distance <= travelRadius)
            {
                if (this.verticalEnabled && this.horizontalEnabled)
                    knobPosition.set((int) event.getX(), (int) event.getY());
                else if (this.verticalEnabled)
                    knobPosition.set(centerPoint.x, (int) event.getY());
                else if (this.horizontalEnabled)
                    knobPosition.set((int) event.getX(), centerPoint.y);
                else
                    knobPosition.set(centerPoint.x, centerPoint.y);
            }
            else
            {
                // Outside the travel circle the knob is projected onto the circle edge in the
                // finger's direction, limiting travel to travelRadius. With one axis enabled only
                // the finger's offset along that axis counts, limited to travelRadius.
                if (verticalEnabled && horizontalEnabled)
                    knobPosition = pointAlongAngle(centerPoint, new Point((int) event.getX(), (int) event.getY()), travelRadius);
                else if (verticalEnabled)
                    knobPosition = pointAlongAngle(centerPoint, new Point(centerPoint.x, (int) event.getY()), Math.min(travelRadius, Math.abs((int) event.getY() - centerPoint.y)));
                else if (horizontalEnabled)
                    knobPosition = pointAlongAngle(centerPoint, new Point((int) event.getX(), centerPoint.y), Math.min(travelRadius, Math.abs((int) event.getX() - centerPoint.x)));
                else
                    knobPosition.set(centerPoint.x, centerPoint.y);
            }

            if (listener != null)
            {
                // Example at width 400 with travelRadius 137: the knob at full right travel has x
                // = 337, so pan = 137 * 1.2 / 200 = 0.822; the clamps below hold any result within
                // -1..1.
                float pan = (knobPosition.x - centerPoint.x) * 1.2f / centerPoint.x;
                float tilt = (knobPosition.y - centerPoint.y) * 1.2f / centerPoint.y;

                if (pan > 1.0f) pan = 1.0f;
                else if (pan < -1.0f) pan = -1.0f;
                if (tilt > 1.0f) tilt = 1.0f;
                else if (tilt < -1.0f) tilt = -1.0f;

                listener.onJoyStickChanged(pan, tilt);
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            // A fresh copy of centerPoint is used so later in-place knobPosition.set calls cannot
            // move the center itself, and the (0, 0) report tells the receiver to stop.
            knobPosition = new Point(centerPoint);
            if (listener != null) listener.onJoyStickChanged(0.0f, 0.0f);
        }

        // Returning true keeps the view receiving the rest of every gesture, and invalidate
        // redraws after each event, including ignored presses.
        invalidate();
        return true;
    }


    public void setMyJoyStickListener(JoyStickListener l)
    {
        this.listener = l;
    }

    /**
     * Each setter only stores its flag and redraws; an axis disabled mid-drag takes effect from
     * the next move event.
     */
    public void setVerticalShow(boolean isVerticalShow){
        this.verticalShown = isVerticalShow;
        invalidate();
    }

    public void setHorizontalShow(boolean isHorizontalShow){
        this.horizontalShown = isHorizontalShow;
        invalidate();
    }

    public void setVerticalEnable(boolean isVerticalEnable){
        this.verticalEnabled = isVerticalEnable;
        invalidate();
    }

    public void setHorizontalEnable(boolean isHorizontalEnable){
        this.horizontalEnabled = isHorizontalEnable;
        invalidate();
    }

    // Math helper methods

    private int distance(float x1, float y1, float x2, float y2)
    {
        // Euclidean distance between the two points, truncated toward zero to an int.
        return (int) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    /**
     * Returns the point length pixels from center in the direction of alongPoint. Example:
     * alongPoint straight above center gives angle -π/2, so cos is 0 and sin is -1, and the result
     * lies length pixels straight up.
     */
    private Point pointAlongAngle(Point center, Point alongPoint, int length)
    {
        float angle = angleBetween(center, alongPoint);

        int newX = center.x + (int) (length * Math.cos(angle));
        int newY = (int) (length * Math.sin(angle)) + center.x;

        return new Point(newX, newY);
    }

    /**
     * acos(a / c) gives 0..π from the x offset alone; negating it when p2 is above p1 extends the
     * range to -π..π in screen coordinates, where y grows downward. A p2 directly left of p1 gives
     * π.
     */
    private float angleBetween(Point p1, Point p2)
    {
        float a = p2.x - p1.x;
        float b = p2.y - p1.y;
        float c = (float) Math.sqrt(b * b + a * a);

        float angle = (float) Math.acos(a / c);
        return ((p2.y < p1.y) ? -1 : 1) * angle;
    }


    /**
     * 尺寸换算
     * @param context
     * @param dp 尺寸
     * @return  屏幕尺寸下的实际像素尺寸
     */
    private int dipToPx(Context context, float dp){
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 3 dp at density 1.5 gives
        // 4.5 + 0.5 = 5.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (scale * dp + 0.5f);
    }


}
