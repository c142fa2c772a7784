/*
 * Lists every row of the leads table in a ListView, sorted by the current LeadSortType, and opens
 * LeadDetail for a tapped row. setupLeadsList builds a fresh query, cursor and adapter each time
 * it runs: on start, after a sync-finished broadcast, after a sort choice from
 * ViewLeadsSortDialogFragment, after a quick entry and, on RT2000 devices, after an SBC capture.
 * On RT2000 devices it also shows print progress from PrintService broadcasts and offers a cancel
 * dialog. Receivers are registered in onResume and removed in onPause, so broadcasts refresh the
 * screen only while it is in the foreground.
 */
package com.wellavex.swap;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellavex.swap.bluetooth.PrintService;
import com.wellavex.swap.dialog.ViewLeadsSortDialogFragment;
import com.wellavex.swap.sync.CaptureSBCLead;

public class LeadsList extends DrawerActivity implements AdapterView.OnItemClickListener,
		ViewLeadsSortDialogFragment.ViewLeadsSortDialogListener {
	private LeadSortType sortType;

	private ListView mListView;

	/**
	 * Drives the print progress bar: PROGRESS shows it with the sent value (0 when the extra is
	 * missing), while DONE and CANCELLED hide it, reset it to 0 and show a toast.
	 */
	private BroadcastReceiver mPrintLeadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("com.wellavex.swap.bluetooth.ACTION_PROGRESS")) {
				mPrintLeadProgressBarLayout.setVisibility(View.VISIBLE);
				mPrintLeadProgressBar.setProgress(intent.getIntExtra("com.wellavex.swap.bluetooth.DATA_NAME_PROGRESS",
						0));
			} else if (action.equals("com.wellavex.swap.bluetooth.ACTION_DONE")) {
				mPrintLeadProgressBarLayout.setVisibility(View.GONE);
				mPrintLeadProgressBar.setProgress(0);
				Toast.makeText(LeadsList.this, "Lead printed.", Toast.LENGTH_SHORT).show();
			} else if (action.equals("com.wellavex.swap.bluetooth.ACTION_CANCELLED")) {
				mPrintLeadProgressBarLayout.setVisibility(View.GONE);
				mPrintLeadProgressBar.setProgress(0);
				Toast.makeText(LeadsList.this, "Print cancelled.", Toast.LENGTH_SHORT).show();
			}
		}
	};

	private AlertDialog mCancelPrintDialog;

	private ProgressBar mPrintLeadProgressBar;
	private View mPrintLeadProgressBarLayout;

    private enum LeadSortType {
        firstName,
        lastName,
        company,
        captureDate,
    }

	final int MENU_SORT_LAST_NAME = 6;
	final int MENU_SORT_FIRST_NAME = 7;
	final int MENU_SORT_COMPANY = 8;
	final int MENU_SORT_DATE = 9;
	final int MENU_PRINT_ALL = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leads_list);

        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        TextView emptyTextView = (TextView) findViewById(android.R.id.empty);
		emptyTextView.setText(mShow.getLeadsListScreenNoLeadsMsg());
        mListView.setEmptyView(emptyTextView);
        // Newest captures come first until the user picks another sort.
        sortType = LeadSortType.captureDate;

        if (mIsRT2000) {
			mCaptureSBCLead.setOnCaptured(new CaptureSBCLead.CapturedListener() {
				@Override
				public void onCaptured() {
					setupLeadsList();
				}
			});
		}

		// Yes asks PrintService to cancel and hides the bar right away; the bar is hidden again
		// when the CANCELLED broadcast arrives.
		mCancelPrintDialog = new AlertDialog.Builder(this)
				.setMessage("Cancel printing?")
				.setNegativeButton("No", null)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						PrintService.cancel(LeadsList.this);
						mPrintLeadProgressBarLayout.setVisibility(View.GONE);
					}
				}).create();

		mPrintLeadProgressBarLayout = findViewById(R.id.progressBarLayout);
		mPrintLeadProgressBar = (ProgressBar) findViewById(R.id.printAllProgressBar);
		((Button) findViewById(R.id.buttonPrintAllCancel)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCancelPrintDialog.show();
			}
		});
    }
    
    protected void onResume()
    {
        super.onResume();
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(mSyncFinishedReceiver,
                        new IntentFilter("com.wellavex.swap.ACTION_SYNC_FINISHED"));
        // Only RT2000 devices register the print receiver, matching the conditional unregister in
        // onPause.
        if (mIsRT2000) {
			registerPrintLeadReceiver();
		}

        mFlurry.logLeadsViewEvent();
    }

    protected void onStart()
    {
    	// Rebuilt on every start, so changes made while this screen was stopped show up.
    	setupLeadsList();
        super.onStart();
    }
    
    protected void onPause()
    {
    	super.onPause();
        LocalBroadcastManager
                .getInstance(this)
        		.unregisterReceiver(mSyncFinishedReceiver);
        if (mIsRT2000) {
        	LocalBroadcastManager
        			.getInstance(this)
        			.unregisterReceiver(mPrintLeadReceiver);
        }
    }

    /**
     * id is the row's _id, the leads rowid from the query, which the detail screen reads as the
     * "id" extra.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
    {
    	Intent i = new Intent(this, LeadDetail.class);
    	i.putExtra("id", id);
		i.putExtra("backButton", "Save");
    	startActivity(i);
    }
    
    private BroadcastReceiver mSyncFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			setupLeadsList();
		}
	};

    private void setupLeadsList()
    {
        // "1" is a constant ORDER BY term; each of the four enum cases below replaces it.
        String sortStmt = "1";
        String alphaStmt = "";
        // Each name expression prefers the edited column when it is non-empty; length of NULL is
        // NULL, so a NULL edit column also falls back to the captured one.
        String firstName = "case when length(editFirstName) > 0 then editFirstName else firstName end";
        String lastName = "case when length(editLastName) > 0 then editLastName else lastName end";
        String company = "case when length(editCompany) > 0 then editCompany else company end";
        
        switch(sortType)
        {
	        case lastName:
	        	// In SQLite a NULL on either side of || makes the joined name NULL, so coalesce
	        	// falls to 'zzz' plus connectKey; e.g. last "Smith" and first "Ann" sort as "SMITH
	        	// ANN", while a lead lacking either name sorts as "ZZZ" plus its key within its
	        	// letter group.
	        	sortStmt = "upper(coalesce(" + lastName + " || ' ' || " + firstName + ", 'zzz' || connectKey))";
	        	// The upper-case first letter groups the rows; a NULL name groups under 'Z'.
	        	alphaStmt = "upper(substr(coalesce(" + lastName + ", 'zzz'), 1, 1))";
	        	break;
	        case firstName:
	        	sortStmt = "upper(coalesce(" + firstName + " || ' ' || " + lastName + ", 'zzz' || connectKey))";
	        	alphaStmt = "upper(substr(coalesce(" + firstName + ", 'zzz'), 1, 1))";
	        	break;
	        case company:
	        	// Sorts by company first, then by the same last-then-first name key.
	        	sortStmt = "upper(coalesce(" + company + ", 'zzz') || coalesce(" + lastName + " || ' ' || " + firstName + ", 'zzz' || connectKey))";
	        	alphaStmt = "upper(substr(coalesce(" + company + ", 'zzz'),1,1))";
	        	break;
	        case captureDate:
	        	// Date sort has no letter grouping, so alphaColumn stays -1 and no alpha column is
	        	// selected.
	        	sortStmt = "captureDate DESC";
	        	break;
        }

        String alphaSubQuery = "";
    	int alphaColumn = -1;

    	// When grouping applies, alpha is selected as index 6 after _id, name, company, date,
    	// connectKey and message, and becomes the first sort key; the adapter relies on these
    	// indexes, including date at 3.
    	if (alphaStmt.length() > 0) {
    		alphaSubQuery = ", " + alphaStmt + " as alpha";
    		sortStmt = "alpha, " + sortStmt;
    		alphaColumn = 6;
    	}

    	// name shows "first last" when both exist, else whichever exists, else connectKey; ltrim
    	// drops the leading space left by an empty first name, e.g. "" and "Smith" give "Smith".
    	Cursor c = ShowDatabase.getActiveDatabase(this).getDatabase().rawQuery("SELECT " +
        		"rowid as _id, " +
        		"ltrim(COALESCE(" + firstName + " || ' ' || "+ lastName + ", " + lastName + ", " + firstName + ", connectKey)) as name, " +
        		company + " as company, " +
        		"captureDate as date, " +
        		"connectKey, " + 
        		"message " +
        		alphaSubQuery + " " + 
        		"FROM leads " +
        		"ORDER BY " + sortStmt, null);    

    	// Hands the cursor to the activity, which deactivates, requeries and closes it along with
    	// the activity lifecycle.
    	startManagingCursor(c);

    	// Column 3 is passed as the date column, and from/to pair each selected column with a view
    	// in detailed_list_item.
    	mListView.setAdapter(new LeadsListAdapter(this, R.layout.detailed_list_item, c, 3, alphaColumn,
				new String[]{"name", "company", "date", "connectKey", "message"},
	        	new int[]{android.R.id.text1, android.R.id.text2, R.id.text3, R.id.text4, R.id.text5}));
    }

	/**
	 * One receiver is registered under three filters; the single unregisterReceiver call in
	 * onPause removes all of them.
	 */
	private void registerPrintLeadReceiver() {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
				.getInstance(this);

		IntentFilter intentFilter = new IntentFilter("com.wellavex.swap.bluetooth.ACTION_PROGRESS");
		localBroadcastManager.registerReceiver(mPrintLeadReceiver, intentFilter);

		intentFilter = new IntentFilter("com.wellavex.swap.bluetooth.ACTION_DONE");
		localBroadcastManager.registerReceiver(mPrintLeadReceiver, intentFilter);

		intentFilter = new IntentFilter("com.wellavex.swap.bluetooth.ACTION_CANCELLED");
		localBroadcastManager.registerReceiver(mPrintLeadReceiver, intentFilter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.view_leads_option_menu, menu);

		// Print All is removed when mIsAndroid or mIsTablet is set, or on RT2000 when the
		// Bluetooth printer setting is off.
		if (mIsAndroid
				|| (mIsRT2000 && !Settings.isBluetoothPrinterOn()) || mIsTablet) {
			menu.removeItem(R.id.print_all);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean isDrawerOpen = super.isDrawerOpen();

		// print_all can be absent after onCreateOptionsMenu removed it, hence the null check; both
		// items hide while the drawer is open.
		MenuItem printAllMenuItem = menu.findItem(R.id.print_all);
		if (printAllMenuItem != null) {
			printAllMenuItem.setVisible(!isDrawerOpen);
		}
		menu.findItem(R.id.sort).setVisible(!isDrawerOpen);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.print_all:
				printAll();
				break;
			case R.id.sort:
				DialogFragment sortDialog = new ViewLeadsSortDialogFragment();
				sortDialog.show(getSupportFragmentManager(), "sort");
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the progress bar at once, before any progress broadcast arrives.
	 */
	private void printAll() {
		PrintService.printAll(this);
		mPrintLeadProgressBarLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Each sort callback stores the new type, rebuilds the list and logs the chosen label.
	 */
	@Override
    public void OnSortByLastName(DialogFragment dialog) {
        sortType = LeadSortType.lastName;
        setupLeadsList();

        mFlurry.logLeadsSortEvent("Last Name");
    }

    @Override
    public void OnSortByFirstName(DialogFragment dialog) {
        sortType = LeadSortType.firstName;
        setupLeadsList();

        mFlurry.logLeadsSortEvent("First Name");
    }

    @Override
    public void OnSortByCompany(DialogFragment dialog) {
        sortType = LeadSortType.company;
        setupLeadsList();

        mFlurry.logLeadsSortEvent("Company");
    }

    @Override
    public void OnSortByCaptureDate(DialogFragment dialog) {
        sortType = LeadSortType.captureDate;
        setupLeadsList();

        mFlurry.logLeadsSortEvent("Date/Time Captured");
    }

    @Override
    protected void onQuickEntryCaptured() {
        super.onQuickEntryCaptured();
        setupLeadsList();
    }
}
