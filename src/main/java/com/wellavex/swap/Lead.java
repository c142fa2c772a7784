package com.wellavex.swap;

import java.lang.reflect.Field;
import java.util.Date;

public class Lead {
	public long            rowid;
	public String          stamp;
	public long            leadId;
	public String          connectKey;
	public String          firstName, editFirstName;
	public String          lastName, editLastName;
	public String          title, editTitle;
	public String          company, editCompany;
	public String          company2, editCompany2;
	public String          email, editEmail;
	public String          phone, editPhone;
	public String          phoneExt, editPhoneExt;
	public String          fax, editFax;
	public String          editAddress;
	public String          editAddress2;
	public String          editAddress3;
	public String          editCity;
	public String          editStateCode;
	public String          editZipCode;
	public String          editCountryCode;
	public String          notes;
	public String          barcode;
	public Date    		   captureDate;
	public boolean         errored;
	public String          message;
	public boolean         synced;

	public String          firstLetterOfLastName;

	// Sub classes
	public static class Answer{
		String questionName, value;
		public Answer(String inQuestionName, String inValue){
			questionName = inQuestionName;
			value = inValue;
		}
	}

	// Accessors
	public String firstNameComposite(){
		// An edit value of "" is how a cleared edit is stored, so it falls back to the scanned
		// value here rather than showing an empty field. The same pattern is used by every
		// composite accessor below.
		return (editFirstName != null && editFirstName.length() > 0) ? editFirstName : firstName;
	}

	public String lastNameComposite(){
		return (editLastName != null && editLastName.length() > 0) ? editLastName : lastName;
	}

	public String titleComposite(){
		return (editTitle != null && editTitle.length() > 0) ? editTitle : title;
	}

	public String companyComposite(){
		return (editCompany != null && editCompany.length() > 0) ? editCompany : company;
	}

	public String company2Composite(){
		return (editCompany2 != null && editCompany2.length() > 0) ? editCompany2 : company2;
	}

	public String emailComposite(){
		return (editEmail != null && editEmail.length() > 0) ? editEmail : email;
	}

	public String phoneComposite(){
		return (editPhone != null && editPhone.length() > 0) ? editPhone : phone;
	}

	/**
	 * Unlike the other composites, this one never returns null: if both values are empty or null,
	 * it gives "".
	 */
	public String phoneExtComposite(){
		return (editPhoneExt != null && editPhoneExt.length() > 0) 
			? editPhoneExt
			: (phoneExt == null)
				? "" // because we can get null values
				: phoneExt;
	}

	public String faxComposite(){
		return (editFax != null && editFax.length() > 0) ? editFax : fax;
	}

	/**
	 * Prefers "first last", then whichever name part is non-empty, and falls back to connectKey
	 * only when both are empty. The result can still be null if connectKey is null.
	 */
	public String getName(){
		String rtnVal;
		if(firstNameComposite() == null || firstNameComposite().length() == 0){
			if(lastNameComposite() == null || lastNameComposite().length() == 0){
				rtnVal = connectKey;
			}else{
				rtnVal = lastNameComposite();
			}
		}else{
			if(lastNameComposite() == null || lastNameComposite().length() == 0){
				rtnVal = firstNameComposite();
			}else{
				rtnVal = firstNameComposite() + " " + lastNameComposite();
			}
		}
		return rtnVal;
	}

	/* This method sets the edit fields according to what values the user set in
	 * the contact summary screen. It returns true if any changes were made. It has
	 * to compare the changed values with the system values (the scanned fields or the
	 * address object) and the previously saved edit values. The rules are complicated.
	 * Rules: 
	 * 1. If the field has not been saved before:
	 *    a. If the new field is empty then don't save it (don't set it as an edit value)
	 *    b. If the new field has something in it and differs from the system value,
	 *       then set the edit value
	 * 2. If the field has been saved before:
	 *    a. If the new field is empty, then we want to erase the saved value, so set
	 *       the edit value to the empty string (e.g., edit = "")
	 *    b. If the new field has something in it:
	 *       i.   If it is the same as the system value (the actual card itself),
	 *            then we want to erase the saved value, so set the edit value to
	 *            the empty string (e.g., edit = "")
	 *       ii.  If it is the same as the previously saved value, then
	 *            we've already updated it and no further updates are needed. (Like when
	 *            the user goes in and out of edit mode w/o making any changes.)
	 *       iii. If what we are setting it to is different than both the system value and
	 *            the previously saved value, then and only then do we update the value.
	 * 3. Otherwise the edit field is left unchanged.
	 */
	public boolean setEditFields(Address address, String firstName, String lastName,
			String title, String company, String company2, String email, String phone,
			String phoneExt, String fax, String edAddress, String edAddress2, String edAddress3,
			String edCity, String edStateCode, String edZipCode, String edCountryCode
	){
		// Stays false only if every update call returned null. Clearing a saved edit to "" also
		// counts as a change.
		boolean didChange = false;
		
		String temp;

		// Update the edit fields
		temp = update(this.firstName, editFirstName, firstName);
		// Only a non-null result is written back. This keeps an existing edit untouched when
		// nothing differs, and an "" result still overwrites it.
		if(temp != null){
			editFirstName = temp;
			didChange = true;
		}

		temp = update(this.lastName, editLastName, lastName);
		if(temp != null){
			editLastName = temp;
			didChange = true;
		}

		temp = update(this.title, editTitle, title);
		if(temp != null){
			editTitle = temp;
			didChange = true;
		}

		temp = update(this.company, editCompany, company);
		if(temp != null){
			editCompany = temp;
			didChange = true;
		}

		temp = update(this.company2, editCompany2, company2);
		if(temp != null){
			editCompany2 = temp;
			didChange = true;
		}

		temp = update(this.email, editEmail, email);
		if(temp != null){
			editEmail = temp;
			didChange = true;
		}

		temp = update(this.phone, editPhone, phone);
		if(temp != null){
			editPhone = temp;
			didChange = true;
		}

		temp = update(this.phoneExt, editPhoneExt, phoneExt);
		if(temp != null){
			editPhoneExt = temp;
			didChange = true;
		}

		temp = update(this.fax, editFax, fax);
		if(temp != null){
			editFax = temp;
			didChange = true;
		}
		
		// The address fields compare against the Address object's public fields by these names,
		// not against fields of this class. Renaming a field on Address silently turns its system
		// value into null.
		temp = update(address, "address1", editAddress, edAddress);
		if(temp != null){
			editAddress = temp;
			didChange = true;
		}
		
		temp = update(address, "address2", editAddress2, edAddress2);
		if(temp != null){
			editAddress2 = temp;
			didChange = true;
		}
		
		temp = update(address, "address3", editAddress3, edAddress3);
		if(temp != null){
			editAddress3 = temp;
			didChange = true;
		}
		
		temp = update(address, "city", editCity, edCity);
		if(temp != null){
			editCity = temp;
			didChange = true;
		}

		temp = update(address, "state", editStateCode, edStateCode);
		if(temp != null){
			editStateCode = temp;
			didChange = true;
		}

		temp = update(address, "zipCode", editZipCode, edZipCode);
		if(temp != null){
			editZipCode = temp;
			didChange = true;
		}

		temp = update(address, "country", editCountryCode, edCountryCode);
		if(temp != null){
			editCountryCode = temp;
			didChange = true;
		}

		return didChange;
	}

	/**
	 * Returns null to mean "leave the edit field as it is" and "" to mean "clear the saved edit",
	 * so callers must test for null, not for emptiness. Both null and "" count as empty for to and
	 * exist. For example, system "Smith", exist "Smyth", to "Smith" gives "", while system
	 * "Smith", exist "", to "Smith" gives null.
	 */
	private String update(String system, String exist, String to){
		boolean toHasValue = false;
		boolean existHasValue = false;
		
		if(to != null && to.length() > 0){
			toHasValue = true;
		}
		
		if(exist != null && exist.length() > 0){
			existHasValue = true;
		}
		

		if(toHasValue){
			// A null system value never equals a non-empty to, so when the system value is
			// missing, any non-empty entry is saved as an edit.
			if(to.equals(system)){
				if(existHasValue){
					// clear the saved value if it is the same as the system value and
					// there is something there
					return "";
				}
				// Same as the system value and nothing saved, so nothing to do.
				return null;
			}else{
				// to doesn't equal system
				if(existHasValue && to.equals(exist)){
					// This value has already been stored.
					return null;
				}
			}
			// otherwise, save the value
			return to;
		}else{
			// An empty entry with a saved edit clears that edit. An empty entry with nothing saved
			// falls through and returns null.
			if(existHasValue){
				return "";
			}
		}

		// We should only end up here if to and exist are both empty
		return null;
	}
	
	/**
	 * Same rules as the String overload, but the system value is read by field name from address.
	 * A null address also leaves system null.
	 */
	private String update(Address address, String property, String exist, String to){
		String system = null;
		
		// We can't check if the property exists on the address object, so assume it
		// always does (sometimes it doesn't and may return null or ""). The try/catch
		// below will account for a missing property.
		if(address != null){
			try{
				// getField finds only public fields, including inherited ones, so property must
				// match a public String field name on the Address class. A misspelled name, a
				// non-public field or a non-String value throws, and the catch below leaves system
				// null.
				Field field = address.getClass().getField(property);
				system = (String)field.get(address);
			}catch(Exception ex){
				// If there is a problem, then the value for system stays null
			}
		}
		
		return update(system, exist, to);
	}

}
