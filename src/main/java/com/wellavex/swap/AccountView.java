/*
 * Shows the active show's account details as a label/value list, and offers buttons to open or
 * email the show's portal and to start a full sync. The list is rebuilt from the show and database
 * in onResume and again whenever a sync-finished or lead-captured broadcast arrives. The receiver
 * is registered in onResume and removed in onPause, so it only refreshes while the screen is in
 * front.
 */
package com.wellavex.swap;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellavex.swap.adapter.SimpleList1Adapter;
import com.wellavex.swap.model.SimpleList1Item;
import com.wellavex.swap.sync.SynchronizationService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AccountView extends DrawerActivity {

	/**
	 * The adapter holds this exact list, so it is refilled in place by LoadSimpleList1Items rather
	 * than replaced.
	 */
	ArrayList<SimpleList1Item> mSimpleList1Items = new ArrayList<SimpleList1Item>();
	ListView mListView;
	SimpleList1Adapter mSimpleList1Adapter;
	TextView mBackupStatus;

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_account);
		
		// Items for the list.
		mListView = (ListView)this.findViewById(android.R.id.list);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The footer is added before setAdapter is called below, which older platform versions
		// require for footer views.
		mListView.addFooterView(layoutInflater.inflate(R.layout.my_account_footer, null));
		
		Button myPortal = (Button)this.findViewById(R.id.buttonMyPortal);
		// The portal button appears only for a non-demo show with a non-empty sso value, which is
		// the URL opened in the web view.
		if (!mShow.isDemoShow() && mShow.sso != null && mShow.sso.length() > 0) {
			myPortal.setVisibility(View.VISIBLE);
			myPortal.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
					Uri myUri = Uri.parse(mShow.sso);
					startActivity(
							new Intent(AccountView.this,SimpleWebViewActivity.class)
								.putExtra("com.wellavex.swap.EXTRA_TITLE", "My Portal")
								.putExtra("com.wellavex.swap.EXTRA_URL", myUri.toString()));
				}
			});
		}else{	
			myPortal.setVisibility(View.GONE);
		}
		
		Button syncAllButton = (Button) this.findViewById(R.id.button_sync_all);
		syncAllButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sync runs in the service; the list refreshes when its finished broadcast reaches
				// mBroadcastReceiver.
				SynchronizationService.start(AccountView.this, "com.wellavex.swap.ACTION_SYNC_ALL_SYNC");
			}
		});
		
		// Share button will only be shown for Android, and like the portal button only for a portal to share.
		Button shareMyPortalButton = (Button) this.findViewById(R.id.buttonShareMyPortal);
		// Same portal condition as above, plus mIsAndroid; otherwise the button is removed from
		// the layout.
		if (mIsAndroid && !mShow.isDemoShow() && mShow.sso != null && mShow.sso.length() > 0){
			shareMyPortalButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					shareMyPortal();
				}
			});
		}else{
			shareMyPortalButton.setVisibility(View.GONE);
		}
		
		mSimpleList1Adapter = new SimpleList1Adapter(this,mSimpleList1Items);
		mListView.setAdapter(mSimpleList1Adapter);
	}

	private void shareMyPortal(){
		Intent i = new Intent(android.content.Intent.ACTION_SEND,Uri.parse("mailto:"));
	    i.setType("message/rfc822");
	    i.putExtra(android.content.Intent.EXTRA_SUBJECT, mShow.getShareMyPortalEmailSubject());
	    
	    Uri myUri = Uri.parse(mShow.sso);
	    // The email template's [{COMPANYNAME}] and [{URL}] placeholders are replaced with the
	    // show's company and portal URL before the HTML is converted.
	    String content = mShow.getShareMyPortalEmailContent().replace("[{COMPANYNAME}]", mShow.company).replace("[{URL}]", myUri.toString());
	    i.putExtra(android.content.Intent.EXTRA_TEXT   , Html.fromHtml(content));
	    try
	    {
	        // The share event is logged only after the chooser starts; with no app to take the
	        // intent, a toast is shown instead.
	        startActivity(Intent.createChooser(i,"Choose an email client..."));
	        mFlurry.logShareMyPortalEvent();
	    } catch (ActivityNotFoundException ex){
	        Toast.makeText(this, "No email client installed.", Toast.LENGTH_LONG).show();
	    }
	}
	
	/**
	 * Both sync-finished and lead-captured broadcasts lead to the same full rebuild of the list.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadListItemsAndNotifyChanges();
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Rebuilt here because broadcasts sent while paused are not received, so the data may have
		// changed since the last view.
		loadListItemsAndNotifyChanges();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.wellavex.swap.ACTION_SYNC_FINISHED");
		filter.addAction("ACTION_CAPTURED");

		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);
		
		mFlurry.logAccountViewEvent();
	}

	/**
	 * Rebuild and notify must run together, as the adapter only redraws after
	 * notifyDataSetChanged.
	 */
	private void loadListItemsAndNotifyChanges() {
		// Refresh list
		LoadSimpleList1Items();
		mSimpleList1Adapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
	}

	private void LoadSimpleList1Items() {
		ArrayList<SimpleList1Item> list = new ArrayList<SimpleList1Item>();
		list.add(new SimpleList1Item(mShow.showCode,mShow.showName));
		// Builds "first last / key", dropping an empty name part; firstName "A", lastName null and
		// key "K" give "A  / K", and both empty give " / K".
		list.add(new SimpleList1Item("User Name / Connect Key",(mShow.firstName != null && mShow.firstName.length() > 0 ? mShow.firstName + " " : "") + (mShow.lastName != null && mShow.lastName.length()>0 ? mShow.lastName : "") + " / " + mShow.connectKey));
		// Company is listed only when mIsAndroid is false and the company is non-empty.
		if (!mIsAndroid && mShow.company != null && mShow.company.length() > 0){
			list.add(new SimpleList1Item("Company",mShow.company));
		}
		
		String activationCode = ShowDatabase.getActiveShow(this).activationCode;
		// Codes longer than 12 characters are grouped in fours with the rest after the third dash:
		// "12345678901234567" becomes "1234-5678-9012-34567". A code of 12 or fewer characters is
		// shown unchanged.
		if (activationCode.length() > 12){
			activationCode = 	activationCode.substring(0, 4) + "-" +
								activationCode.substring(4, 8) + "-" +
								activationCode.substring(8, 12) + "-" +
								activationCode.substring(12);
		}
		
		list.add(new SimpleList1Item("Activation Code",activationCode));
		list.add(new SimpleList1Item("Activation Date",DateFormat.getDateTimeInstance().format(new Date(mShow.activationDate))));
		list.add(new SimpleList1Item("Leads Captured",Integer.toString(ShowDatabase.getActiveDatabase(this).leadsCount())));
		
		String lastSync = "Never Synced";
		// A lastSyncDate of zero or less is treated as never synced.
		if (mShow.lastSyncDate > 0){
			Date dt = new Date(mShow.lastSyncDate);
			lastSync = DateFormat.getDateTimeInstance().format(dt);
		}
		list.add(new SimpleList1Item("Last Sync",lastSync));
		// Cleared only after the new list is fully built, so the shared list is never left half
		// filled.
		mSimpleList1Items.clear();
		mSimpleList1Items.addAll(list);
	}
}
