/*
 * Cursor adapter for the leads list that shows the date column as locale-formatted date and time
 * and hides empty text views. The constructor finds which view is bound to the "date" column;
 * getView overwrites that view's text after the superclass binds the row, then hides each direct
 * TextView child whose text is empty.
 */
package com.wellavex.swap;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

public class LeadsListAdapter extends SimpleAlphaCursorAdapter {

	private Context ctx;
	int dateColumn;
	int dateFieldId;

	public LeadsListAdapter(Context context, int layout, Cursor c,
			int dateColumn, int alphaColumn, String[] from, int[] to) {
		super(context, layout, c, alphaColumn, from, to);
		ctx = context;
		this.dateColumn = dateColumn;
		// dateFieldId stays 0 when from has no "date" entry, which turns formatting off in
		// getView.
		for (int ii = 0; ii < from.length; ii++) {
			if (from[ii].equals("date")) {
				dateFieldId = to[ii];
				break;
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		if (dateFieldId != 0) {
			TextView tv = (TextView) view.findViewById(dateFieldId);
			// Reads the value at dateColumn as milliseconds; this expects super.getView to have
			// moved the cursor to position.
			Date dt = new Date(getCursor().getLong(dateColumn));
			tv.setText(android.text.format.DateFormat.getDateFormat(ctx)
					.format(dt)
					+ " "
					+ android.text.format.DateFormat.getTimeFormat(ctx).format(
							dt));
		}

		for (int ii = 0; ii < ((ViewGroup) view).getChildCount(); ii++) {
			View child = ((ViewGroup) view).getChildAt(ii);
			if (child instanceof TextView) {
				if (((TextView) child).getText().length() == 0)
					child.setVisibility(View.GONE);
				else
					child.setVisibility(View.VISIBLE);
			}
		}
		return view;
	}
}
