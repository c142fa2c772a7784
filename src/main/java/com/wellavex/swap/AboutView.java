/*
 * Shows the about text, taking the active show's message or, when it has none, a stored or
 * built-in default, rendered from HTML.
 */
package com.wellavex.swap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.widget.TextView;

public class AboutView extends DrawerActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		TextView about = (TextView)this.findViewById(R.id.textViewAbout);
		Show show = ShowDatabase.getActiveShow(this);
		
		String aboutmsg = show.getAboutSwapMsg();
		// A show without its own message falls back to the "Swap" preferences, stored under a key
		// that is itself a string resource, and then to the built-in about text.
		if (aboutmsg == null){
			SharedPreferences prefs = this.getSharedPreferences("Swap",Context.MODE_PRIVATE);
			aboutmsg = prefs.getString(getResources().getString(R.string.about_swap_msg), getResources().getString(R.string.about_swap));
		}
		about.setText(Html.fromHtml(aboutmsg));
		
		// Links are only added when not running on an RT2000 or a tablet.
		if (!mIsRT2000 && !mIsTablet)
			Linkify.addLinks(about,Linkify.ALL);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		mFlurry.logAboutViewEvent();
	}
}
