/*
 * Shows a square focus frame centred on a given point and hides it again when idle. showAt moves
 * it through RelativeLayout margins, picks green with a fade or plain white, shows it and resets
 * countdown. While the view is attached, a Timer thread runs CountdownTask, which lowers countdown
 * under the view's lock. Once countdown is zero, the task sends a message to HideHandler, which
 * sets the view GONE on the looper of the thread that built the view.
 */
package com.dorratec.gimbal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorratec.gimbal.R;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class FocusView extends ImageView {

     private Paint paint;
     private int viewSize;
     private HideHandler hideHandler = new HideHandler(this);
     /**
      * Shared by the Timer thread and the UI thread; outside initView every access is inside a
      * synchronized block on this view.
      */
     private int countdown;
     private Timer timer;

     public FocusView(Context context) {
          super(context);
          initView();
     }

     public FocusView(Context context, AttributeSet attrs) {
          super(context, attrs);
          initView();
     }

     private void initView() {
          paint = new Paint();
          paint.setColor(getResources().getColor(R.color.white));
          paint.setAntiAlias(true);
          paint.setStyle(Paint.Style.STROKE);
          paint.setStrokeWidth(3);
          // Starts hidden; only showAt makes it visible.
          setVisibility(View.GONE);
          // 设置倒计时总数，每1表示500毫秒
          countdown = 2;
     }

     @Override
     protected void onAttachedToWindow() {
          super.onAttachedToWindow();
          // 初始化一个倒计时，用来定时更新倒计时
          // 每500毫秒倒计时减1
          timer = new Timer();
          // Ticks every 500 ms while the view is attached to a window. Once countdown reaches 0,
          // every tick posts another hide message.
          timer.schedule(new CountdownTask(), 0, 500);
     }

     @Override
     protected void onDetachedFromWindow() {
          // The Timer thread ends here, so it no longer holds the view and its context.
          timer.cancel();
          super.onDetachedFromWindow();
     }

     @Override
     protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          // Takes the spec's size, not the measured width, and ignores height; onDraw treats this
          // as the side of a square.
          viewSize = MeasureSpec.getSize(widthMeasureSpec);
     }

     /**
      * 绘制对焦框四个角的边框
      *
      * @param canvas
      */
     @Override
     protected void onDraw(Canvas canvas) {
          // 边框偏移量
          int offset = 6;
          // 半边长的0.7
          int lineSize = (int) (viewSize / 2 * .7);
          // Each four values form one segment (x0, y0, x1, y1), two per corner. With viewSize 100,
          // lineSize is 100/2=50, ×0.7=35, so the top-left corner gets (6,6)-(35,6) and
          // (6,6)-(6,35), and the top-right gets (65,6)-(94,6) and (94,6)-(94,35).
          canvas.drawLines(new float[] { offset, offset, lineSize, offset, offset, offset, offset, lineSize,
                    viewSize - lineSize, offset, viewSize - offset, offset, viewSize - offset, offset, viewSize - offset, lineSize,
                    offset, viewSize - lineSize, offset, viewSize - offset, offset, viewSize - offset, lineSize,
                    viewSize - offset, viewSize - lineSize, viewSize - offset, viewSize - offset, viewSize - offset,
                    viewSize - offset, viewSize - lineSize, viewSize - offset, viewSize - offset }, paint);
          // The image drawable is drawn after the lines, on top of them.
          super.onDraw(canvas);
     }

     /**
      * 动态修改位置显示并开启动画
      *
      * @param x
      * @param y
      */
     public void showAt(boolean isAutoFocus, int x, int y) {
          // 这里必须使用RelativeLayout.LayoutParams获取布局参数
          // 否则获取不到Margin属性，设置不了布局参数
          RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
          // Centres the view on (x, y): a 120-pixel view at point (300, 400) gets top 340 and left
          // 240. Before the first measure both sizes are 0, so the top-left corner lands on the
          // point.
          layoutParams.topMargin = y - getMeasuredHeight() / 2;
          layoutParams.leftMargin = x - getMeasuredWidth() / 2;
          setLayoutParams(layoutParams);
          if (isAutoFocus) {// 如果自动聚焦完成就改变对焦时边框的颜色为绿色
               paint.setColor(getResources().getColor(R.color.green));
               Animation alphaAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.focus_show);
               startAnimation(alphaAnimation);
          } else {
               paint.setColor(getResources().getColor(R.color.white));
               clearAnimation();
          }
          setVisibility(View.VISIBLE);
          // Restarting at 2 means two ticks decrement (2→1→0) and the third hides the view, so it
          // stays visible 1000–1500 ms after the last call. The lock keeps a tick from undoing it.
          synchronized (this) {
               countdown = 2;
          }
     }

     /**
      * 利用handler隐藏焦点焦距
      */
     static class HideHandler extends Handler {
          WeakReference<FocusView> viewRef;

          public HideHandler(FocusView view) {
               viewRef = new WeakReference<FocusView>(view);
          }

          @Override
          public void handleMessage(Message msg) {
               viewRef.get().setVisibility(View.GONE);
          }
     }

     /**
      * Runs on the Timer's own thread, so it only sends a message and leaves the view itself to
      * the handler.
      */
     class CountdownTask extends TimerTask {
          @Override
          public void run() {
               // Same lock as showAt, so a reset to 2 and a decrement never interleave.
               synchronized (FocusView.this) {
                    if (countdown <= 0) // 倒计时结束后，隐藏View
                         hideHandler.sendEmptyMessage(0);
                    else
                         countdown--;
               }
          }
     }
}
