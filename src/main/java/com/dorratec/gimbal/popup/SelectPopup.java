/*
 * Shows a picker of one to three scroll wheels over a dimmed activity and reports the picked value
 * to a caller's Handler when it closes. The constructor chooses a layout by the number of initial
 * positions, fills the wheels from the item lists and shows the info text. The dismiss listener
 * restores the activity's brightness and joins the selected items into a string sent as a
 * SELECT_VALUE message.
 */
package com.dorratec.gimbal.popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorratec.gimbal.R;
import com.dorratec.gimbal.util.BleConstants;
import com.dorratec.gimbal.view.MyLoopView;

import java.util.ArrayList;

public class SelectPopup extends PopupWindow {
	private MyLoopView firstWheel, secondWheel, thirdWheel;
	private TextView infoText;
	/**
	 * Inflated content; the init methods look up their wheels in it, so it must be set before they
	 * run.
	 */
	private View view;
	private Handler handler;

	/**
	 * The caller must pass as many initial positions as item lists: the layout is picked from
	 * initValue.length, while the wheels filled and read back are picked from the number of lists.
	 */
	@SuppressWarnings("deprecation")
	public SelectPopup(final Activity act, final Handler handler, String infoString, int[] initValue,
					   final ArrayList<String>... arrays) {
		super(act);
		this.handler = handler;

		if (initValue.length == 1) {
			view = View.inflate(act, R.layout.window_select, null);
		} else if (initValue.length == 2){
			view = View.inflate(act, R.layout.window_select_two, null);
		} else {
			view = View.inflate(act, R.layout.window_select_three, null);
		}
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setAnimationStyle(R.style.PopupAnimation);
		setOutsideTouchable(true);
		setFocusable(true);

		// Runs on every dismissal, so the current selection is sent even when the user closes the
		// popup by touching outside it.
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams params = act.getWindow().getAttributes();
				params.alpha = 1f;
				act.getWindow().setAttributes(params);

				Message message = Message.obtain();
				message.what = BleConstants.MessageType.SELECT_VALUE.ordinal();
				// Joined as "first.second" for two wheels, so "1" and "5" give "1.5"; with three
				// wheels the third is appended straight after the second, so "1", "2" and "3" give
				// "1.23".
				if (arrays.length == 1) {
					message.obj = firstWheel.getSelectedItemText();
				} else if (arrays.length == 2){
					message.obj = firstWheel.getSelectedItemText() + "." + secondWheel.getSelectedItemText();
				} else {
					message.obj = firstWheel.getSelectedItemText() + "." + secondWheel.getSelectedItemText() +
							thirdWheel.getSelectedItemText();
				}

				handler.sendMessage(message);
			}
		});

		// Dim the activity while the popup is shown
		WindowManager.LayoutParams params = act.getWindow().getAttributes();
		// Undone in the dismiss listener, which sets alpha back to 1.
		params.alpha = 0.7f;
		act.getWindow().setAttributes(params);

		if (arrays.length == 1) {
			initWheel(initValue, arrays[0]);
		} else if (arrays.length == 2) {
			initTwoWheels(initValue, arrays[0], arrays[1]);
		} else {
			initThreeWheels(initValue, arrays[0], arrays[1], arrays[2]);
		}

		infoText = view.findViewById(R.id.info);
		infoText.setText(infoString);
		// With empty info text the whole bubble is hidden, not just the text.
		if (infoString.length() == 0) {
			view.findViewById(R.id.bubble).setVisibility(View.GONE);
		}
	}

	/**
	 * Each init method gives its wheels the same setup: text size 20, the item list, a starting
	 * index from initValue and padding of 50; initValue[i] indexes into the matching list.
	 */
	private void initWheel(int[] initValue, ArrayList<String> items) {
		firstWheel = view.findViewById(R.id.wheel);
		firstWheel.prepare();
		firstWheel.setTextSize(20);
		firstWheel.setItems(items);
		firstWheel.setInitPosition(initValue[0]);
		firstWheel.setItemPadding(50, 50);
	}

	private void initTwoWheels(int[] initValue, ArrayList<String> firstItems, ArrayList<String> secondItems) {
		firstWheel = view.findViewById(R.id.wheel);
		firstWheel.prepare();
		firstWheel.setTextSize(20);
		firstWheel.setItems(firstItems);
		firstWheel.setInitPosition(initValue[0]);
		firstWheel.setItemPadding(50, 50);

		secondWheel = view.findViewById(R.id.wheel_two);
		secondWheel.prepare();
		secondWheel.setTextSize(20);
		secondWheel.setItems(secondItems);
		secondWheel.setInitPosition(initValue[1]);
		secondWheel.setItemPadding(50, 50);
	}

	private void initThreeWheels(int[] initValue, ArrayList<String> firstItems, ArrayList<String> secondItems,
								 ArrayList<String> thirdItems) {
		firstWheel = view.findViewById(R.id.wheel);
		firstWheel.prepare();
		firstWheel.setTextSize(20);
		firstWheel.setItems(firstItems);
		firstWheel.setInitPosition(initValue[0]);
		firstWheel.setItemPadding(50, 50);

		secondWheel = view.findViewById(R.id.wheel_two);
		secondWheel.prepare();
		secondWheel.setTextSize(20);
		secondWheel.setItems(secondItems);
		secondWheel.setInitPosition(initValue[1]);
		secondWheel.setItemPadding(50, 50);

		thirdWheel = view.findViewById(R.id.wheel_three);
		thirdWheel.prepare();
		thirdWheel.setTextSize(20);
		thirdWheel.setItems(thirdItems);
		thirdWheel.setInitPosition(initValue[2]);
		thirdWheel.setItemPadding(50, 50);
	}
}
