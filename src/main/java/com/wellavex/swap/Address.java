/*
 * Holds one stored address row and merges it with a lead's edited values: each composite getter
 * returns the lead's edit field when it is non-empty, otherwise this object's own field, and an
 * empty string when the lead is null.
 */
package com.wellavex.swap;

public class Address {
	public Address() {
	}

	public String address1Composite(Lead l){
		return l == null ? "" : l.editAddress != null && l.editAddress.length() > 0 ? l.editAddress : this.address1;
	}
	
	public String address2Composite(Lead l){
		return l == null ? "" : l.editAddress2 != null && l.editAddress2.length() > 0 ? l.editAddress2 : this.address2;
	}
	
	public String address3Composite(Lead l){
		return l == null ? "" : l.editAddress3 != null && l.editAddress3.length() > 0 ? l.editAddress3 : this.address3;
	}
	
	public String cityComposite(Lead l){
		return l == null ? "" : l.editCity != null && l.editCity.length() > 0 ? l.editCity : this.city;
	}
	
	public String stateComposite(Lead l){
		// Fallback chain is edited state code, then state, then stateName; with no edit, state ""
		// and stateName "Ohio" the result is "Ohio".
		return l == null ? "" : l.editStateCode != null && l.editStateCode.length() > 0 ? l.editStateCode : this.state != null && this.state.length() > 0 ? this.state : this.stateName;
	}
	
	public String zipCodeComposite(Lead l){
		return l == null ? "" : l.editZipCode != null && l.editZipCode.length() > 0 ? l.editZipCode : this.zipCode;
	}
	
	public String countryComposite(Lead l){
		return l == null ? "" : l.editCountryCode != null && l.editCountryCode.length() > 0 ? l.editCountryCode : this.country;
	}
	
	/**
	 * Row id of this address; leadRowId below ties it to its lead.
	 */
	public long rowid;
	public long leadRowId;
	public String address1;
	public String address2;
	public String address3;
	public String city;
	public String state;
	public String stateName;
	public String zipCode;
	public String country;
}
