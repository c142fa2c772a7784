/*
 * Builds one white, horizontal row that shows an answer's text with a checkbox after it. Callers
 * set the text through setMainText and reach the checkbox directly through the package-visible cb
 * field.
 */
package com.wellavex.swap;

import android.content.Context;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PossibleAnswerRowItem extends LinearLayout {

	TextView mainText;
	/**
	 * Package-visible so that code in the same package can read or change the checked state.
	 */
	CheckBox cb;
	
	public PossibleAnswerRowItem(Context ctx) {
		super(ctx);
		setOrientation(LinearLayout.HORIZONTAL);
		setBackgroundColor(getResources().getColor(android.R.color.white));
		
		LinearLayout textLayout = new LinearLayout(ctx);
		
		mainText = new TextView(ctx);
		textLayout.addView(mainText);
		
		LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT,1);
		addView(textLayout, textLayoutParams);
		
		// Added after the text container, so it sits at the end of the row.
		cb = new CheckBox(ctx);
		LinearLayout.LayoutParams cbLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
		addView(cb, cbLayoutParams);
		
		cb.setGravity(Gravity.RIGHT);
	}
	
	public void setMainText(String answer) {
		mainText.setText(answer);
	}
}
