/*
 * Dialog that shows a PaintFrameAnimatorView with a confirm button that starts hidden. The dialog
 * registers itself as the frame view's listener, its showButton makes the button visible, and a
 * tap on the button dismisses the dialog.
 */
package com.dorratec.gimbal.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.dorratec.gimbal.R;
import com.dorratec.gimbal.view.PaintFrameAnimatorView;

/**
 * 画面框的视图
 */
public class FrameDialog extends Dialog implements PaintFrameAnimatorView.ShowButtonClickListener {

	private Button ensureButton;
	private View rootView;
	private PaintFrameAnimatorView frameView;

	
	public FrameDialog(Context context, int theme) {
		super(context, theme);
		
		rootView = LayoutInflater.from(context).inflate(R.layout.dialog_strack, null);
		ensureButton = rootView.findViewById(R.id.dialog_ensure);
		// Hidden at first so the button cannot be tapped before showButton runs.
		ensureButton.setVisibility(View.INVISIBLE);
		frameView = rootView.findViewById(R.id.paint_frame);
		frameView.setShowButtonClickListener(this);
		
		setContentView(rootView);

	}
	
	@Override
	public void show() {
		// Set again on each show, replacing the previous listener, so repeated shows do not stack
		// handlers.
		ensureButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		super.show();
	}

	@Override
	public void showButton() {
		
		//更改按钮可见
		ensureButton.setVisibility(View.VISIBLE);
	}
}
