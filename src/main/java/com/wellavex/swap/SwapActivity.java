/*
 * Base activity for the app's screens. onCreate sets up the window, orientation and analytics, and
 * onStart and onStop bracket each visible period with a Flurry session. For ShowActivity screens
 * it keeps the active show across recreation and listens for choose-location broadcasts. Such a
 * request downloads the show's locations, or falls back to cached ones, and shows either a warning
 * or the location chooser. The receiver unregisters itself while a request runs and is registered
 * again in onResume, when a warning closes, when a silent request shows nothing, or when the chooser
 * reports that it was dismissed.
 */
package com.wellavex.swap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Pair;
import android.view.MenuItem;
import android.view.Window;

import com.android.volley.Response;
import com.wellavex.swap.dialog.ChooseLocationDialogFragment;
import com.wellavex.swap.eventbit.EventBitPreferences;
import com.wellavex.utility.SwapFlurryAPI;
import com.flurry.android.FlurryAgent;

public class SwapActivity extends ActionBarActivity
		implements ChooseLocationDialogFragment.ChooseLocationDialogListener {

	/**
	 * Analytics wrapper built from the active show in onCreate.
	 */
	SwapFlurryAPI	mFlurry;
	/**
	 * Device flags read once in onCreate; setContentView depends on mIsAndroid.
	 */
	boolean 		mIsRT2000 = false;
	boolean			mIsTablet = false;
	boolean			mIsAndroid = false;
	static final String STATE_SHOW_CODE = "stateShowCode";


	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession( this );
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unRegisterChooseLocationReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerChooseLocationReceiver();
	}

	/**
	 * Unregistering first keeps a repeated call from registering the same receiver twice.
	 */
	private void registerChooseLocationReceiver() {
		if (this instanceof ShowActivity) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mChooseLocationReceiver);
			LocalBroadcastManager.getInstance(this).
					registerReceiver(mChooseLocationReceiver, new IntentFilter("com.wellavex.swap.ACTION_CHOOSE_LOCATION"));
		}
	}

	private void unRegisterChooseLocationReceiver() {
		if (this instanceof ShowActivity)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mChooseLocationReceiver);
	}

	private final BroadcastReceiver mChooseLocationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregistering at once means later location broadcasts are ignored until this
			// request's dialog flow ends.
			unRegisterChooseLocationReceiver();
			Show show = ShowDatabase.getActiveShow(getApplicationContext());
			boolean suppressNoLocationWarning = intent.getBooleanExtra("com.wellavex.swap.EXTRA_SUPPRESS_NO_LOCATION_WARNING", false);
			boolean silentMode = intent.getBooleanExtra("com.wellavex.swap.EXTRA_SILENT_MODE", false);
			downloadAndDisplayLocationDialog(show, silentMode, suppressNoLocationWarning);
		}
	};

	/**
	 * Downloads the show's locations behind a blocking progress spinner, shown only when not
	 * silent; the spinner is dismissed after the dialog decision is made.
	 */
	protected void downloadAndDisplayLocationDialog(final Show show, final boolean silentMode,
													final boolean suppressNoLocationWarning) {
		final ProgressDialog wait = new ProgressDialog(SwapActivity.this);
		wait.setMessage("Please wait...");
		wait.setCancelable(false);
		if (!silentMode)
			wait.show();
		API.downloadEventBitLocations(getApplicationContext(),
				show,
				new Response.Listener<Pair<Long, String>[]>() {
					@Override
					public void onResponse(Pair<Long, String>[] locations) {
						if (locations == null) { // in case of failure try to display cached locationsList
							// Cached locations are passed with cacheLocations false, so they are
							// not written back.
							Pair<Long, String>[] cachedLocations = new EventBitPreferences(SwapActivity.this, show.showCode).getLocations();
							displayLocationDialog(show, cachedLocations, silentMode, suppressNoLocationWarning, false);
						} else {
							displayLocationDialog(show, locations, silentMode, suppressNoLocationWarning, true);
						}
						wait.dismiss();
					}
				});
	}

	private void displayLocationDialog(Show show, Pair<Long, String>[] locations, boolean silentMode,
									   boolean suppressNoLocationWarning, boolean cacheLocations) {
		EventBitPreferences eventBitPreferences = new EventBitPreferences(this, show.showCode);

		// An empty list either re-registers quietly or shows a warning, and the warning text
		// depends on whether a location id is already stored.
		if (locations.length == 0) {
			if (suppressNoLocationWarning) {
				registerChooseLocationReceiver();
			} else {
				// Id 0 means none is stored, so the first-time message is shown and the ask is
				// recorded; otherwise the try-again message is shown.
				if (eventBitPreferences.getLocationId() == 0) {
					new AlertDialog.Builder(SwapActivity.this)
							.setMessage(getString(R.string.dialog_no_location))
							.setPositiveButton("OK", null)
							.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									registerChooseLocationReceiver();
								}
							})
							.show();
					eventBitPreferences.setDidAskForLocation(true);
				} else {
					new AlertDialog.Builder(SwapActivity.this)
							.setMessage(getString(R.string.dialog_no_location_try_again))
							.setPositiveButton("OK", null)
							.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									registerChooseLocationReceiver();
								}
							})
							.show();
				}
			}
		} else {
			if (silentMode) {
				// Silent requests open the chooser only when no location is stored, or a positive
				// id is stored and there are at least two choices; e.g. stored id 7 with one
				// location shows nothing and listens for requests again.
				if (eventBitPreferences.getLocationId() == 0 || (eventBitPreferences.getLocationId() > 0
						&& locations.length > 1))
					ChooseLocationDialogFragment.newInstance(show, locations, true).
							show(getFragmentManager(), "ChooseLocation");
				else
					registerChooseLocationReceiver();
			} else {
				ChooseLocationDialogFragment.newInstance(show, locations, true).
						show(getFragmentManager(), "ChooseLocation");
			}
			// Only freshly downloaded lists are cached.
			if (cacheLocations)
				eventBitPreferences.setLocations(locations);
			eventBitPreferences.setDidAskForLocation(true);
		}
	}

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

		// Window features must be requested before super.onCreate and before any content is set.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		// A ShowActivity needs an active show, so without one the show list is started with
		// CLEAR_TOP. The show saved by onSaveInstanceState is also looked up by its code and made
		// active again. MoreActivations opened from ActivateShow (no "more" source) comes before any show.
		if ( this instanceof ShowActivity && ShowDatabase.getActiveShow( this ) == null
				&& !( this instanceof MoreActivations && !MoreActivations.FROM_MORE_SWAP.equals( getIntent().getStringExtra( MoreActivations.EXTRA_SOURCE ) ) ) ) {
			startActivity( new Intent( this, ShowsList.class ){{
				addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			}} );
			if( savedInstanceState != null) {
				String showCode = savedInstanceState.getString(STATE_SHOW_CODE);
				for ( Show show: ShowDatabase.getShows(this) ) {
					if ( show.showCode.equals(showCode) ) {
						ShowDatabase.setActiveShow( this, show );
						break;
					}
				}
			}
		}

		mIsRT2000 = Utils.isRT2000();
		mIsTablet = Utils.isTablet();
		mIsAndroid = Utils.isAndroid();
		mFlurry = new SwapFlurryAPI( ShowDatabase.getActiveShow( this ) );
		
		if ( mIsRT2000 )
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		
		super.onCreate(savedInstanceState);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (this instanceof ShowActivity) {
			Show show = ShowDatabase.getActiveShow(this);
			if (show != null) {
				outState.putString(STATE_SHOW_CODE, show.showCode);
			}
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		getSupportActionBar().setDisplayHomeAsUpEnabled(mIsAndroid);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void OnChooseLocationDialogDismissed() {
		registerChooseLocationReceiver();
	}
}
