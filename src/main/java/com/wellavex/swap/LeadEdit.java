/*
 * Loads one lead and its address from the active ShowDatabase, fills one labelled edit row per
 * field, and writes the edited values back when the save menu item is chosen. onCreate must fill
 * mLead and mAddress before save runs, because save hands both to Lead.setEditFields along with
 * the text of every row. A save that changes nothing still closes the screen, but without setting
 * RESULT_OK.
 */
package com.wellavex.swap;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class LeadEdit extends SwapActivity implements ShowActivity {
	Lead mLead;
	/**
	 * Never null after onCreate: when the lead has no stored address, a new empty Address is used
	 * so the rows and save still work.
	 */
	Address mAddress;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lead_edit);
		
		// Moves the first focus to the dummy view, so no edit row holds focus when the screen
		// opens.
		findViewById(R.id.dummy).requestFocus();
		
		Bundle extras = getIntent().getExtras();
		long id = extras.getLong("id", 0);
		ShowDatabase db = ShowDatabase.getActiveDatabase(this);
		// An id of 0, which is also the default when the extra is missing, ends the activity at
		// once; returning keeps the code below from reading a null mLead.
		if (id > 0)
			mLead = db.lookupLead(id);
		else {
			finish();
			return;
		}

		// Each row gets the stored field as its hint and the value from the matching composite
		// method as its editable text.
		setEditView(R.id.editFirstName, "First Name", mLead.firstName, mLead.firstNameComposite(), 100);
		setEditView(R.id.editLastName, "Last Name", mLead.lastName, mLead.lastNameComposite(), 100);
		setEditView(R.id.editTitle, "Title", mLead.title, mLead.titleComposite(), 100);
		setEditView(R.id.editCompany, "Company", mLead.company, mLead.companyComposite(), 100);
		setEditView(R.id.editCompany2, "Company 2", mLead.company2, mLead.company2Composite(), 100);
		setEditView(R.id.editEmail, "Email", mLead.email, mLead.emailComposite(), 100);
		setEditView(R.id.editPhone, "Phone", mLead.phone, mLead.phoneComposite(), 100);
		setEditView(R.id.editPhoneExt, "Phone Extension", mLead.phoneExt, mLead.phoneExtComposite(), 100);
		setEditView(R.id.editFax, "Fax", mLead.fax, mLead.faxComposite(), 100);
		
		mAddress = db.lookupAddress(mLead.rowid);
		if (mAddress == null)
			mAddress = new Address();
		
		setEditView(R.id.editAddress, "Address", mAddress.address1, mAddress.address1Composite(mLead), 100);
		setEditView(R.id.editAddress2, "Address 2", mAddress.address2, mAddress.address2Composite(mLead), 100);
		setEditView(R.id.editAddress3, "Address 3", mAddress.address3, mAddress.address3Composite(mLead), 100);
		setEditView(R.id.editCity, "City", mAddress.city, mAddress.cityComposite(mLead), 100);
		// The State hint uses the state code, then the state name, then empty; e.g. state "" with
		// stateName "Ohio" gives the hint "Ohio".
		setEditView(R.id.editStateCode, "State", 
				(mAddress.state != null && mAddress.state.length() > 0) ? mAddress.state :
					(mAddress.stateName != null && mAddress.stateName.length() > 0) ? mAddress.stateName : "",
				mAddress.stateComposite(mLead), 100);
		setEditView(R.id.editZipCode, "Zip", mAddress.zipCode, mAddress.zipCodeComposite(mLead), 100);
		// Country is the only row capped at 50 characters; every other row allows 100.
		setEditView(R.id.editCountryCode, "Country", mAddress.country, mAddress.countryComposite(mLead), 50);
		
	}
	/**
	 * Each resource id names a row layout holding a text1 label and an editText. The length filter
	 * is set after the text, so it limits later typing but does not cut the text set here.
	 */
	private void setEditView(int resource, String title, String hint, String text, int numChars)
	{
		View v = findViewById(resource);
		TextView tv = (TextView) v.findViewById(android.R.id.text1);
		tv.setText(title);
		
		EditText et = (EditText) v.findViewById(R.id.editText);
		et.setHint(hint);
		et.setText(text);
		et.setFilters( new InputFilter[]{new InputFilter.LengthFilter( numChars ) } );
	}
	@Override  
	public boolean onCreateOptionsMenu(Menu menu) {
		
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.lead_edit_option_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
		// save() finishes the activity, yet the item is still passed on to the superclass.
		case R.id.save:
			save();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void save()
	{

		// Argument order must follow setEditFields, and each row id must match the one filled in
		// onCreate; the returned flag says whether any field differs.
		boolean didChange = mLead.setEditFields(
				mAddress,
				getEditViewText(R.id.editFirstName), 
				getEditViewText(R.id.editLastName), 
				getEditViewText(R.id.editTitle), 
				getEditViewText(R.id.editCompany), 
				getEditViewText(R.id.editCompany2), 
				getEditViewText(R.id.editEmail), 
				getEditViewText(R.id.editPhone), 
				getEditViewText(R.id.editPhoneExt), 
				getEditViewText(R.id.editFax), 
				getEditViewText(R.id.editAddress), 
				getEditViewText(R.id.editAddress2), 
				getEditViewText(R.id.editAddress3), 
				getEditViewText(R.id.editCity), 
				getEditViewText(R.id.editStateCode), 
				getEditViewText(R.id.editZipCode), 
				getEditViewText(R.id.editCountryCode));

		if (didChange)
		{
			// Marks the lead unsynced before storing it; RESULT_OK tells the caller that something
			// was saved.
			mLead.synced = false;
			
			ShowDatabase db = ShowDatabase.getActiveDatabase(this);

			db.saveLead(mLead);
			setResult(RESULT_OK);
		}

		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		
		finish();
	}
	private String getEditViewText(int id)
	{
		// Reads the editText nested in the row container, the same view setEditView filled.
		EditText et = (EditText) findViewById(id).findViewById(R.id.editText);
		return et.getText().toString();
	}
}
