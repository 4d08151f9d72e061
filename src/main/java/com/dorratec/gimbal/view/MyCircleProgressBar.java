/*
 * Draws a determinate circular gauge from ProgressBar's progress: an optional filled disc, a ring
 * of lineCount radial ticks lit up to the progress, quarter labels and diagonal dots, an inner
 * circle with an arc and head dot, and centred text. Styled attributes are copied into fields once
 * and initPaints configures the paints from them. onSizeChanged sets the centre and radius and
 * rebuilds the gradient shader, so drawing depends on it having run. setProgressWithAnimation
 * animates progress over one second and records targetProgress, which steers the inner arc. Most
 * setters store a value, refresh the paint it feeds and request a redraw.
 */
package com.dorratec.gimbal.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.dorratec.gimbal.R;

import java.lang.reflect.Field;

public class MyCircleProgressBar extends ProgressBar {

    private final RectF arcBounds = new RectF();

    /**
     * Scratch rectangles reused on every draw to measure text; in drawTitles textBounds keeps the
     * progress text's bounds so the title can be placed from it.
     */
    private final Rect textBounds = new Rect();
    private final Rect tempBounds = new Rect();

    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint headPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int circleHeadColor;
    private int backgroundColor;
    private float progressStrokeWidth;
    private int progressStartColor;
    private int progressEndColor;
    private int progressTextColor;
    private int percentTextColor;
    private int titleTextColor;
    private int titleModeColor;
    private int circleColor;
    private int circleBackgroundColor;
    private int progressBackgroundColor;
    private int lineCount;
    /**
     * Value last passed to setProgressWithAnimation, 0 until then; drawRing compares progress
     * against it to size the inner arc.
     */
    private int targetProgress;
    private float lineWidth;
    private float centerX;
    private float centerY;
    private float radius;
    private float progressTextSize;
    private float percentTextSize;
    private float titleTextSize;
    private float titleModeSize;
    private boolean showProgressText;
    private String progressTextFormat;
    private String titleText;
    private String titleModeText;
    /**
     * Starts as an idle animator so setProgressWithAnimation can call isRunning before any real
     * animation exists.
     */
    private ValueAnimator progressAnimator = ValueAnimator.ofInt(0, 0);

    public MyCircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableIndeterminate();
        readAttributes(context, attrs);
        initPaints();
    }

    public MyCircleProgressBar(Context context) {
        // With null attributes every default in readAttributes applies.
        this(context, null);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);
        backgroundColor = typedArray.getColor(R.styleable.CircleProgressBar_cpb_background_color, Color.TRANSPARENT);
        showProgressText = typedArray.getBoolean(R.styleable.CircleProgressBar_cpb_show_progress_text, true);
        lineCount = typedArray.getInt(R.styleable.CircleProgressBar_cpb_line_count, 45);
        // drawTitles passes this pattern one int, the progress, through String.format; the default
        // "%d" turns 42 into "42".
        progressTextFormat = typedArray.hasValue(R.styleable.CircleProgressBar_cpb_progress_text_format) ?
                typedArray.getString(R.styleable.CircleProgressBar_cpb_progress_text_format) : "%d";
        // Dimensions come back in whole pixels; the defaults are dp values converted with dpToPx.
        lineWidth = typedArray.getDimensionPixelSize(R.styleable.CircleProgressBar_cpb_line_width, dpToPx(getContext(), 4));
        progressTextSize = typedArray.getDimensionPixelSize(R.styleable.CircleProgressBar_cpb_progress_text_size, dpToPx(getContext(), 14));
        progressStrokeWidth = typedArray.getDimensionPixelSize(R.styleable.CircleProgressBar_cpb_progress_stroke_width, dpToPx(getContext(), 1));
        percentTextColor = typedArray.getColor(R.styleable.CircleProgressBar_cpb_percent_text_color, Color.parseColor("#fff2a670"));
        percentTextSize = typedArray.getDimensionPixelSize(R.styleable.CircleProgressBar_cpb_percent_text_size, dpToPx(getContext(), 14));
        titleTextColor = typedArray.getColor(R.styleable.CircleProgressBar_cpb_title_text_color, Color.parseColor("#fff2a670"));
        titleTextSize = typedArray.getDimensionPixelSize(R.styleable.CircleProgressBar_cpb_title_text_size, dpToPx(getContext(), 14));
        titleText = typedArray.hasValue(R.styleable.CircleProgressBar_cpb_title_text) ?
                typedArray.getString(R.styleable.CircleProgressBar_cpb_title_text) : "";
        titleModeColor = typedArray.getColor(R.styleable.CircleProgressBar_cpb_title_mode_color, Color.parseColor("#fff2a670"));
        titleModeSize = typedArray.getDimensionPixelSize(R.styleable.CircleProgressBar_cpb_title_mode_size, dpToPx(getContext(), 21));
        titleModeText = typedArray.hasValue(R.styleable.CircleProgressBar_cpb_title_mode_text) ?
                typedArray.getString(R.styleable.CircleProgressBar_cpb_title_mode_text) : "";
        circleColor = typedArray.getColor(R.styleable.CircleProgressBar_cpb_circle_color, Color.parseColor("#fff2a670"));
        circleHeadColor = typedArray.getColor(R.styleable.CircleProgressBar_cpb_circle_head_color, Color.parseColor("#fff2a670"));
        circleBackgroundColor = typedArray.getColor(R.styleable.CircleProgressBar_cpb_circle_background_color, Color.parseColor("#fff2a670"));

        progressStartColor = typedArray.getColor(R.styleable.CircleProgressBar_cpb_progress_start_color, Color.parseColor("#fff2a670"));
        progressEndColor = typedArray.getColor(R.styleable.CircleProgressBar_cpb_progress_end_color, Color.parseColor("#fff2a670"));
        progressTextColor = typedArray.getColor(R.styleable.CircleProgressBar_cpb_progress_text_color, Color.parseColor("#fff2a670"));
        progressBackgroundColor = typedArray.getColor(R.styleable.CircleProgressBar_cpb_progress_background_color, Color.parseColor("#ffe3e3e5"));
        // All values are already copied into fields, so the array can be released.
        typedArray.recycle();
    }

    private int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 14 dp at density 2.75 is 38.5, plus 0.5 gives 39.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private int spToPx(Context context, float sp) {
        // scaledDensity includes the user's font scale, so the ring labels follow the system text
        // size.
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    private void initPaints() {
        // With centre alignment the x given to drawText is the text's middle, so every label is
        // centred on that x.
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(progressTextSize);

        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(progressStrokeWidth);
        progressPaint.setColor(progressStartColor);

        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(progressStrokeWidth);
        backgroundPaint.setColor(progressBackgroundColor);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(backgroundColor);

        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(progressStrokeWidth);

        headPaint.setStyle(Paint.Style.FILL);
        headPaint.setStrokeWidth(progressStrokeWidth);
    }

    private void updateShader() {
        // Needs the centre and radius, so it is rerun from onSizeChanged and from each setter that
        // changes the progress colours or the stroke width.
        if (progressStartColor != progressEndColor) {
            // 开始的颜色到结束颜色的过渡值 (angle)
            float startAngle = (float) (-90 - Math.toDegrees((float) (progressStrokeWidth / Math.PI * 2.0 / radius)));
            // 创建规则，进行颜色过渡
            Shader shader = new SweepGradient(centerX, centerY,
                    new int[]{progressStartColor, progressEndColor},
                    new float[]{0, 1});
            // 通过矩阵（matrix）重置过渡的颜色到开始点
            Matrix matrix = new Matrix();
            // SweepGradient starts at 3 o'clock and runs clockwise, like the ticks that start at
            // 12 o'clock; rotating by about -90° puts the start colour at the top. The extra
            // offset is stroke width / π × 2 / radius in radians: stroke 3 and radius 150 give
            // 0.0127 rad, about 0.73°, so startAngle ≈ -90.73.
            matrix.postRotate(startAngle, centerX, centerY);
            shader.setLocalMatrix(matrix);
            // 绘制
            progressPaint.setShader(shader);
        } else {
            progressPaint.setShader(null);
            progressPaint.setColor(progressStartColor);
        }
    }

    /**
     * Turns off ProgressBar's indeterminate mode through its private fields, since setProgress
     * does nothing while the bar is indeterminate. Any reflection failure is caught and printed,
     * and construction goes on.
     */
    private void disableIndeterminate() {
        try {
            Field indeterminateField = ProgressBar.class.getDeclaredField("mOnlyIndeterminate");
            indeterminateField.setAccessible(true);
            indeterminateField.set(this, false);
            indeterminateField = ProgressBar.class.getDeclaredField("mIndeterminate");
            indeterminateField.setAccessible(true);
            indeterminateField.set(this, false);
            indeterminateField = ProgressBar.class.getDeclaredField("mCurrentDrawable");
            indeterminateField.setAccessible(true);
            indeterminateField.set(this, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        drawFill(canvas);//背景色
        drawRing(canvas);//圈
        drawTitles(canvas);//文本框
    }

    private void drawFill(Canvas canvas) {
        if (backgroundColor != Color.TRANSPARENT) {
            canvas.drawCircle(centerX, centerY, radius, fillPaint);
        }
    }

    private void drawTitles(Canvas canvas) {
        if (showProgressText) {
            String text = String.format(progressTextFormat, getProgress());
            textPaint.setTextSize(progressTextSize);
            textPaint.setColor(progressTextColor);

            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            // Putting the baseline a third of the text height below the centre roughly centres the
            // digits: a 30-pixel-tall text sits at centerY + 10.
            canvas.drawText(text, centerX, centerY + textBounds.height() / 3, textPaint);

            textPaint.setTextSize(percentTextSize);
            textPaint.setColor(percentTextColor);
            // Measures the progress text again at the percent size; the % sign goes right of
            // centre by half the progress width plus three quarters of this width, so widths 40
            // and 40 give centerX + 50.
            textPaint.getTextBounds(text, 0, text.length(), tempBounds);
            canvas.drawText("%", centerX + textBounds.width() / 2 + (tempBounds.width() * 3) / 4, centerY + textBounds.height() / 3, textPaint);

            textPaint.setTextSize(titleTextSize);
            textPaint.setColor(titleTextColor);
            textPaint.getTextBounds(titleText, 0, titleText.length(), tempBounds);
            // The title sits above the centre by four fifths of the progress text height, still
            // held in textBounds.
            canvas.drawText(titleText, centerX, centerY - (textBounds.height() * 4) / 5, textPaint);


            textPaint.setTextSize(titleModeSize);
            textPaint.setColor(titleModeColor);
            // Overwrites textBounds, so the mode text sits its own height plus 30 dp below the
            // centre.
            textPaint.getTextBounds(titleModeText, 0, titleModeText.length(), textBounds);
            canvas.drawText(titleModeText, centerX, centerY + textBounds.height() + dpToPx(getContext(),30), textPaint);
        }
    }

    private void drawRing(Canvas canvas) {
        // textPaint is borrowed here for the ring labels at 14 sp; drawTitles sets its own size
        // and colour for each text, so running after this is harmless.
        textPaint.setTextSize(spToPx(getContext(),14));
        textPaint.setColor(progressBackgroundColor);
        // The width of "75%" is the margin kept for the labels. At density 2.75 with radius 300,
        // label width 60 and lineWidth 11, the ticks span radius 218 to 229 and the inner circle
        // has radius 300 - 60 - 11 - 33 = 196.
        textPaint.getTextBounds("75%", 0, "75%".length(), tempBounds);
        float arcRadius = radius - tempBounds.width() - lineWidth - dpToPx(getContext(), 12);
        // calculate the needed angle for each mark
        float needRad = (float) (Math.PI * 2d / lineCount);
        float outRad = radius - tempBounds.width() - dpToPx(getContext(), 4);
        float inRad = radius - tempBounds.width() - dpToPx(getContext(), 4) - lineWidth;

        RectF rectF = new RectF(centerX - arcRadius, centerY - arcRadius, centerX + arcRadius, centerY + arcRadius);
        int max = getMax();
        int progress = getProgress();
        //将需要点亮的线划分出来
        int sweepLine = (int) ((progress / (float) max) * lineCount);

        // draw mark
        canvas.drawText("0",centerX,centerY - radius + tempBounds.width(),textPaint);
        canvas.drawText("25%",centerX+ radius - tempBounds.width()/2,centerY,textPaint);
        canvas.drawText("75%",centerX - radius + tempBounds.width()/2,centerY,textPaint);
        canvas.drawText("50%",centerX,centerY + radius - tempBounds.width()/2,textPaint);

        //绘制四个斜向的刻度点
        headPaint.setColor(progressBackgroundColor);
        // Dots at 45°, 315°, 135° and 225° from 12 o'clock, 4 dp outside the ticks, each with
        // radius twice the stroke width.
        canvas.drawCircle(centerX+ (float) Math.sin(Math.PI/4)*(outRad+dpToPx(getContext(),4)) , centerY-(float) Math.cos(Math.PI/4)*(outRad+dpToPx(getContext(),4)), 2*progressStrokeWidth, headPaint);
        canvas.drawCircle(centerX+ (float) Math.sin(-Math.PI/4)*(outRad+dpToPx(getContext(),4)) , centerY-(float) Math.cos(-Math.PI/4)*(outRad+dpToPx(getContext(),4)), 2*progressStrokeWidth, headPaint);
        canvas.drawCircle(centerX+ (float) Math.sin((Math.PI*3)/4)*(outRad+dpToPx(getContext(),4)) , centerY-(float) Math.cos((Math.PI*3)/4)*(outRad+dpToPx(getContext(),4)), 2*progressStrokeWidth, headPaint);
        canvas.drawCircle(centerX+ (float) Math.sin(-(Math.PI*3)/4)*(outRad+dpToPx(getContext(),4)) , centerY-(float) Math.cos(-(Math.PI*3)/4)*(outRad+dpToPx(getContext(),4)), 2*progressStrokeWidth, headPaint);

        // draw lines
        for (int i = 0; i < lineCount; i++) {
            // Angles run clockwise from 12 o'clock: x adds sin·r and y subtracts cos·r.
            float rad = needRad * i;
            //x+sin(rad)*r
            float sX = centerX + (float) Math.sin(rad) * inRad;
            //y-cos(rad)*r
            float sY = centerY - (float) Math.cos(rad) * inRad;
            float eX = centerX + (float) Math.sin(rad) * outRad;
            float eY = centerY - (float) Math.cos(rad) * outRad;
            if (i <= sweepLine) {
                canvas.drawLine(sX, sY, eX, eY, progressPaint);
            } else {
                canvas.drawLine(sX, sY, eX, eY, backgroundPaint);
            }
        }
        // draw arc circle
        arcPaint.setColor(circleBackgroundColor);
        // A full circle in the background colour is the track the arc is drawn over.
        canvas.drawCircle(centerX, centerY, arcRadius, arcPaint);
        arcPaint.setColor(circleColor);
        // When progress is below the target by more than the 1.2 factor, the arc leads it; when
        // above by more, the arc lags; in between it shows the target. Animating 0 to 80 of 100:
        // at 40, 48 < 80 gives 144 × 1.2 = 172.8°; at 70 neither test holds and the angle is 288°.
        // The product is divided as ints first, so progress 7 gives 25°, not 25.2°.
        if (getProgress()*1.2 < targetProgress) {
            float angle = ((getProgress() * 360) / max)*1.2f;
            // drawArc measures from 3 o'clock, so -90 starts the arc at the top; the head dot uses
            // the sin/cos form and lands on the arc's end.
            canvas.drawArc(rectF, -90, angle, false, arcPaint);
            headPaint.setColor(circleHeadColor);
            canvas.drawCircle(centerX+(float)Math.sin(Math.toRadians(angle))*arcRadius,centerY-(float)Math.cos(Math.toRadians(angle))*arcRadius,3*progressStrokeWidth,headPaint);
        } else if(getProgress()/1.2 > targetProgress)
        {
            // Animating 80 down to 10: at 60, 60/1.2 = 50 > 10, so the angle is 216 / 1.2 = 180°.
            float angle = ((getProgress() * 360) / max)/1.2f;
            canvas.drawArc(rectF, -90, angle, false, arcPaint);
            headPaint.setColor(circleHeadColor);
            canvas.drawCircle(centerX+(float)Math.sin(Math.toRadians(angle))*arcRadius,centerY-(float)Math.cos(Math.toRadians(angle))*arcRadius,3*progressStrokeWidth,headPaint);
        }else
        {
            float angle = ((targetProgress * 360) / max);
            canvas.drawArc(rectF, -90, angle, false, arcPaint);
            headPaint.setColor(circleHeadColor);
            canvas.drawCircle(centerX+(float)Math.sin(Math.toRadians(angle))*arcRadius,centerY-(float)Math.cos(Math.toRadians(angle))*arcRadius,3*progressStrokeWidth,headPaint);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // Halves are taken in ints, so a 301-pixel width gives a centre of 150.
        centerX = width / 2;
        centerY = height / 2;
        // The smaller half-side keeps the whole dial inside a non-square view.
        radius = Math.min(centerX, centerY);

        arcBounds.top = centerY - radius;
        arcBounds.bottom = centerY + radius;
        arcBounds.left = centerX - radius;
        arcBounds.right = centerX + radius;
        // Must follow the centre and radius lines, since the shader's centre and rotation use
        // them.
        updateShader();
        // Inset by half the stroke so a stroke drawn on these bounds stays inside the view;
        // setProgressStrokeWidth relies on this half-width inset.
        arcBounds.inset(progressStrokeWidth / 2f, progressStrokeWidth / 2f);
    }

    public void setProgressWithAnimation(int progress) {
        int curProgress = getProgress();
        // Calls made while an animation runs are dropped, not queued, so targetProgress keeps the
        // earlier value.
        if(curProgress == progress || progressAnimator.isRunning()) return;

        // Set before the animation starts so the first frame already compares against the new
        // target.
        targetProgress = progress;
        progressAnimator = ValueAnimator.ofInt(curProgress, progress);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (Integer) progressAnimator.getAnimatedValue();
                // Each frame writes the animated value through ProgressBar's setProgress; the next
                // draw reads it back with getProgress.
                MyCircleProgressBar.super.setProgress(animatedValue);
            }
        });
        progressAnimator.setDuration(1000);
        progressAnimator.start();
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        fillPaint.setColor(color);
        invalidate();
    }

    public void setProgressTextFormatPattern(String pattern) {
        progressTextFormat = pattern;
        invalidate();
    }

    public String getProgressTextFormatPattern() {
        return progressTextFormat;
    }

    public void setProgressStrokeWidth(float width) {
        // The bounds are already inset by half the old width, so only the difference is added.
        arcBounds.inset((width - progressStrokeWidth) / 2f, (width - progressStrokeWidth) / 2f);
        progressStrokeWidth = width;
        progressPaint.setStrokeWidth(progressStrokeWidth);
        backgroundPaint.setStrokeWidth(progressStrokeWidth);
        arcPaint.setStrokeWidth(progressStrokeWidth);
        headPaint.setStrokeWidth(progressStrokeWidth);
        // The gradient's start offset depends on the stroke width.
        updateShader();
        invalidate();
    }

    public float getProgressStrokeWidth() {
        return progressStrokeWidth;
    }

    public void setProgressTextSize(float textSize) {
        progressTextSize = textSize;
        invalidate();
    }

    public float getProgressTextSize() {
        return progressTextSize;
    }

    public void setProgressStartColor(int startColor) {
        progressStartColor = startColor;
        // May switch between gradient and solid colour.
        updateShader();
        invalidate();
    }

    public int getProgressStartColor() {
        return progressStartColor;
    }

    public void setProgressEndColor(int endColor) {
        progressEndColor = endColor;
        updateShader();
        invalidate();
    }

    public int getProgressEndColor() {
        return progressEndColor;
    }

    public void setProgressTextColor(int textColor) {
        progressTextColor = textColor;
        invalidate();
    }

    public int getProgressTextColor() {
        return progressTextColor;
    }

    public void setProgressBackgroundColor(int color) {
        progressBackgroundColor = color;
        // Also used for the unlit ticks; the ring labels and diagonal dots read the field at draw
        // time.
        backgroundPaint.setColor(progressBackgroundColor);
        invalidate();
    }

    public int getProgressBackgroundColor() {
        return progressBackgroundColor;
    }

    public int getLineCount() {
        return lineCount;
    }

    public void setLineCount(int lineCount) {
        // Changes both the tick spacing and how many ticks the progress lights.
        this.lineCount = lineCount;
        invalidate();
    }

    public float getLineWidth() {
        return lineWidth;
    }

    /**
     * Also moves the inner circle, whose radius subtracts this width.
     */
    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
        invalidate();
    }

    public int getProgressPercentTextColor() {
        return percentTextColor;
    }

    public void setProgressPercentTextColor(int percentColor) {
        this.percentTextColor = percentColor;
        invalidate();
    }

    public float getProgressPercentTextSize() {
        return percentTextSize;
    }

    public void setProgressPercentTextSize(float percentTextSize) {
        this.percentTextSize = percentTextSize;
        invalidate();
    }

    public int getProgressTitleTextColor() {
        return titleTextColor;
    }

    public void setProgressTitleTextColor(int titleColor) {
        this.titleTextColor = titleColor;
        invalidate();
    }

    public float getProgressTitleTextSize() {
        return titleTextSize;
    }

    public void setProgressTitleTextSize(float titleTextSize) {
        this.titleTextSize = titleTextSize;
        invalidate();
    }

    public String getProgressTitleText() {
        return titleText;
    }

    public void setProgressTitleText(String text) {
        // Drawn above the centre only while showProgressText is true.
        this.titleText = text;
        invalidate();
    }

    public int getProgressCircleColor() {
        return circleColor;
    }

    public void setProgressCircleColor(int color) {
        this.circleColor = color;
        invalidate();
    }

    public int getProgressCircleHeadColor() {
        return circleHeadColor;
    }

    public void setProgressCircleHeadColor(int color) {
        this.circleHeadColor = color;
        invalidate();
    }

    public int getProgressCircleBackgroundColor() {
        return circleBackgroundColor;
    }

    public void setProgressCircleBackgroundColor(int color) {
        this.circleBackgroundColor = color;
        invalidate();
    }

    public void setProgressTitleModeText(String text) {
        // Drawn below the centre under the same showProgressText switch.
        this.titleModeText = text;
        invalidate();
    }

    public String getProgressTitleModeText() {
        return titleModeText;
    }

    public int getProgressTitleModeColor() {
        return titleModeColor;
    }

    public void setProgressTitleModeColor(int color) {
        this.titleModeColor = color;
        invalidate();
    }

    public void setProgressTitleModeSize(float size) {
        this.titleModeSize = size;
    }

    public float getProgressTitleModeSize() {
        return this.titleModeSize;
    }
}
