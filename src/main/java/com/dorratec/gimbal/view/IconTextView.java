/*
 * TextView that loads the asset font menu.ttf in each constructor and sets it as its typeface, so
 * all its text is drawn in that font.
 */
package com.dorratec.gimbal.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class IconTextView extends TextView {
	
	private Context context;
	
	public IconTextView(Context context) {
		super(context);
		this.context = context;
		applyIconFont();
	}
	
	public IconTextView(Context context,AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		applyIconFont();
	}
	
	
	private void applyIconFont() {
		Typeface face = Typeface.createFromAsset(context.getAssets(),"menu.ttf");
		this.setTypeface(face);
	}
}
