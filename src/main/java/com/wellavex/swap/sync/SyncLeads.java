/*
 * Moves leads between the device database and the server. upload sends local leads in batches and
 * writes back each lead's server LeadID and Stamp or its refusal message; download pages server
 * leads in and merges them by connect key; capture registers one badge online and stores the
 * result; getLeadValidationChoices fetches the letter choices for a badge. All of them share the
 * Show instance: upload and download set show.lastSyncBad on failure, and any credential or
 * deactivation reply sets show.deactivated. download does not request a page while lastSyncBad is
 * already set, so an earlier failure on the same Show skips it.
 */
package com.wellavex.swap.sync;

import android.content.Context;

import com.wellavex.swap.API;
import com.wellavex.swap.Address;
import com.wellavex.swap.Lead;
import com.wellavex.swap.Show;
import com.wellavex.swap.ShowDatabase;
import com.wellavex.swap.Utils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * context, show and noInternetConnectivityMessage are used here but declared on SyncBase.
 */
public class SyncLeads extends SyncBase {

	/**
	 * Texts of the exceptions thrown below; the caught exception is not passed on, so callers see
	 * only these texts.
	 */
	final String MESSAGE_FAILED_UPLOAD_LEADS = "Failed to upload leads.";
	final String MESSAGE_FAILED_ACCESS_LEADS_ON_DEVICE = "Failed to access leads on the device.";
	final String MESSAGE_FAILED_UPDATE_LEADS_ON_DEVICE = "Failed to update leads on the device.";
	final String MESSAGE_FAILED_DOWNLOAD_LEADS = "Failed to download leads.";
	final String MESSAGE_FAILED_CAPTURE_LEAD = "Failed to capture lead.";
	final String MESSAGE_LEAD_REFUSED = "Lead was refused by the server.";

	/**
	 * Key under which the database keeps the since value that download pages from.
	 */
	static final String LEAD_SYNC_SINCE = "LeadSync";

	/**
	 * Server MessageID values that throwOnCaptureMessage turns into their own exception types.
	 */
	static final String MESSAGE_ID_NOT_CURRENT_EVENT_BARCODE = "316";
	static final String MESSAGE_ID_VALIDATION_FAILED = "317";

	public SyncLeads(Context context, Show show) {
		super(context, show);
	}

	/**
	 * Sends the leads in batches of the show's lead sync batch size: all leads when withAllLeads,
	 * else the unsynced ones (background also resends leads without a server leadId). Each reply
	 * item is written back by its ClientID (the local rowid): LeadID and Stamp, or the item's
	 * message, which marks that lead errored so markLeadsSynced leaves it unsynced. Refused items
	 * end in an EntityHasMessageException once every batch is sent.
	 */
	public void upload(boolean background, boolean withAllLeads, int timeout) throws Exception {
		ShowDatabase db = ShowDatabase.getActiveDatabase(context);

		List<Lead> leads;
		if (withAllLeads)
			leads = db.allLeads();
		else if (background)
			leads = db.unsyncedBackgroundLeads();
		else
			leads = db.unsyncedLeads();

		// A size of zero or less falls back to 200; for example, 450 leads with size 200 go as
		// rows 0 to 199, 200 to 399 and 400 to 449.
		int batchSize = show.getLeadSyncBatchSize();
		if (batchSize <= 0)
			batchSize = 200;

		// Holds each distinct refusal text once, in the order it was first seen across all
		// batches.
		List<String> refusedMessages = new ArrayList<String>();

		for (int start = 0; start < leads.size(); start += batchSize) {
			List<Lead> batch = leads.subList(start, Math.min(start + batchSize, leads.size()));
			// Lets reply items be matched to leads by ClientID, which leadToJSON fills with the
			// rowid.
			Map<Long, Lead> batchByRowId = new HashMap<Long, Lead>();

			final JSONObject body;
			try {
				JSONArray jsonLeads = new JSONArray();
				for (Lead lead : batch) {
					batchByRowId.put(lead.rowid, lead);
					jsonLeads.put(leadToJSON(lead));
				}
				body = new JSONObject();
				body.put("Leads", jsonLeads);
			} catch (Exception exception) {
				// The flag is set before each throw, so the Show records the failure even though
				// the exception carries only a text.
				show.lastSyncBad = true;
				throw new Exception(MESSAGE_FAILED_ACCESS_LEADS_ON_DEVICE);
			}

			JSONObject leadsResponse = null;
			try {
				leadsResponse = API.saveLeads(context, show.activationCode, show.connectKey, jsonBody(body), timeout);
			} catch (Exception exception) {
				show.lastSyncBad = true;
				throw new Exception(MESSAGE_FAILED_UPLOAD_LEADS);
			}

			// A null reply is read as no connectivity rather than as a server failure.
			if (leadsResponse == null) {
				show.lastSyncBad = true;
				throw new Exception(noInternetConnectivityMessage);
			}

			// Batches already written back stay written, because each batch commits in its own
			// transaction.
			if (Utils.hasMessage(leadsResponse)) {
				show.lastSyncBad = true;
				// Credential or deactivation messages mark the show deactivated and stop quietly,
				// as the other sync steps do; any other message aborts the sync.
				if (Utils.hasInvalidCredentialMessage(leadsResponse) || Utils.hasNoLongerAvtivatedMessage(leadsResponse)) {
					show.deactivated = true;
					// Returning here skips the refused-message check, so refusals from earlier
					// batches are not raised.
					return;
				} else {
					throw new Exception(MESSAGE_FAILED_UPLOAD_LEADS);
				}
			}

			try {
				JSONArray responseLeads = leadsResponse.getJSONArray("Leads");

				// The write-back of one batch commits as a whole; an exception reaches
				// endTransaction without setTransactionSuccessful and so rolls it back.
				db.getDatabase().beginTransaction();
				try {
					for (int i = 0; i < responseLeads.length(); i++) {
						JSONObject responseObject = responseLeads.getJSONObject(i);
						// optLong gives 0 when ClientID is absent, which matches only a lead whose
						// rowid is 0.
						Lead lead = batchByRowId.get(responseObject.optLong("ClientID"));

						// Replies for rows that were not in this batch are ignored.
						if (lead == null)
							continue;

						if (Utils.hasMessage(responseObject)) {
							// Only the text of the first message is kept for the lead.
							String message = responseObject.getJSONArray("Messages").getJSONObject(0).optString("MessageText").trim();
							if (message.length() == 0)
								message = MESSAGE_LEAD_REFUSED;
							// A message sets errored, so this lead keeps synced = 0 and is not
							// sent again until it is modified.
							db.saveLeadIdAndStampAndMessage(lead.rowid, lead.leadId, lead.stamp, message);
							if (!refusedMessages.contains(message))
								refusedMessages.add(message);
						} else {
							// A reply without LeadID or Stamp keeps the lead's current value.
							db.saveLeadIdAndStampAndMessage(lead.rowid, responseObject.optLong("LeadID", lead.leadId), text(responseObject, "Stamp", lead.stamp), null);
						}
					}
					db.getDatabase().setTransactionSuccessful();
				} finally {
					db.getDatabase().endTransaction();
				}
			} catch (Exception exception) {
				show.lastSyncBad = true;
				throw new Exception(MESSAGE_FAILED_UPDATE_LEADS_ON_DEVICE);
			}
		}

		// Texts are joined with single spaces; "A." and "B." become "A. B.".
		if (refusedMessages.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (String message : refusedMessages) {
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(message);
			}
			throw new EntityHasMessageException(sb.toString());
		}
	}

	/**
	 * Pages the LeadSync view from its own since value until a page has fewer than 500 leads. A
	 * known connect key gets the server's LeadID and Stamp, and its empty contact fields are
	 * filled; an unknown one is stored as a new, synced lead.
	 */
	public void download(int timeout) throws Exception {
		Boolean downloadMore = true;
		ShowDatabase db = ShowDatabase.getActiveDatabase(context);

		while (downloadMore && !show.lastSyncBad) {
			JSONObject jsonLeads;
			try {
				// Each page asks from the since value that the previous page saved, so paging goes
				// on where it stopped.
				jsonLeads = API.getLeads(context, show.activationCode, show.connectKey, db.nextSinceValue(LEAD_SYNC_SINCE), timeout);
			} catch (Exception exc) {
				exc.printStackTrace();
				show.lastSyncBad = true;
				throw new Exception(MESSAGE_FAILED_DOWNLOAD_LEADS);
			}

			if (jsonLeads == null) {
				show.lastSyncBad = true;
				downloadMore = false;
				throw new Exception(noInternetConnectivityMessage);
			} else if (Utils.hasMessage(jsonLeads)) {
				show.lastSyncBad = true;
				downloadMore = false;

				// For credential or deactivation replies the loop ends without throwing, leaving
				// lastSyncBad and deactivated set.
				if (Utils.hasInvalidCredentialMessage(jsonLeads) || Utils.hasNoLongerAvtivatedMessage(jsonLeads)) {
					show.deactivated = true;

				} else {
					throw new Exception(MESSAGE_FAILED_DOWNLOAD_LEADS);
				}

			} else {

				try {
					// One transaction per page, so a page's leads and its new since value commit
					// together or not at all.
					db.getDatabase().beginTransaction();

					JSONArray jsonLeadsArray = jsonLeads.optJSONArray("Leads");

					if (jsonLeadsArray != null) {
						for (int i = 0; i < jsonLeadsArray.length(); i++) {
							JSONObject jsonLead = jsonLeadsArray.getJSONObject(i);

							String connectKey = text(jsonLead, "ConnectKey", "");
							// Items that carry messages or lack a connect key are skipped, not
							// stored.
							if (jsonLead.has("Messages") || connectKey.length() == 0)
								continue;

							Lead lead = db.lookupLeadByConnectKey(connectKey);

							if (lead != null) {
								// A known lead takes the server's LeadID and Stamp, but its
								// contact fields change only where the local value is null or
								// empty, so local edits survive; its synced flag is left as it
								// was.
								lead.leadId = jsonLead.optLong("LeadID", lead.leadId);
								lead.stamp = text(jsonLead, "Stamp", lead.stamp);
								lead.firstName = fillIfEmpty(lead.firstName, jsonLead, "FirstName");
								lead.lastName = fillIfEmpty(lead.lastName, jsonLead, "LastName");
								lead.title = fillIfEmpty(lead.title, jsonLead, "Title");
								lead.company = fillIfEmpty(lead.company, jsonLead, "Company");
								lead.email = fillIfEmpty(lead.email, jsonLead, "Email");
								lead.phone = fillIfEmpty(lead.phone, jsonLead, "Phone");
								lead.notes = fillIfEmpty(lead.notes, jsonLead, "Notes");
							} else {
								lead = new Lead();
								lead.connectKey = connectKey;
								lead.leadId = jsonLead.optLong("LeadID");
								lead.stamp = text(jsonLead, "Stamp", null);
								lead.firstName = text(jsonLead, "FirstName", null);
								lead.lastName = text(jsonLead, "LastName", null);
								lead.title = text(jsonLead, "Title", null);
								lead.company = text(jsonLead, "Company", null);
								lead.email = text(jsonLead, "Email", null);
								lead.phone = text(jsonLead, "Phone", null);
								lead.notes = text(jsonLead, "Notes", null);
								// CaptureDate is read as epoch milliseconds and defaults to the
								// moment of download.
								lead.captureDate = new Date(jsonLead.optLong("CaptureDate", new Date().getTime()));
								// It comes from the server, so there is nothing to send back.
								lead.synced = true;
							}

							db.saveLead(lead);
						}

						// getString throws when NextSinceValue is absent, which rolls back the
						// whole page.
						db.saveNextSinceValue(jsonLeads.getString("NextSinceValue"), LEAD_SYNC_SINCE);

						// A page of 500 or more asks for another; 499 ends paging.
						if (jsonLeadsArray.length() < 500) {
							downloadMore = false;
						}

					} else {
						// A reply without a Leads array ends paging and leaves the since value as
						// it was.
						downloadMore = false;
					}

					db.getDatabase().setTransactionSuccessful();

				} catch (Exception e) {
					show.lastSyncBad = true;
					throw new Exception(MESSAGE_FAILED_UPDATE_LEADS_ON_DEVICE);

				} finally {
					db.getDatabase().endTransaction();
				}
			}
		}
	}

	/**
	 * Captures one lead online and stores it, synced, with the server's LeadID, Stamp, contact
	 * fields and address. Message 316 throws BarcodeNotForCurrentEventException and 317 (wrong
	 * first letter) ValidationFailedMessageException; nothing is stored then, and the callers
	 * decide what to keep.
	 */
	public void capture(Lead lead, int timeout) throws Exception {
		final JSONObject body;
		try {
			JSONObject jsonLead = new JSONObject();
			jsonLead.put("ClientID", lead.rowid);
			jsonLead.put("ConnectKey", lead.connectKey);
			jsonLead.put("Barcode", lead.barcode);
			jsonLead.put("FirstLetterOfLastName", lead.firstLetterOfLastName);
			// An unset capture date is sent as the time of the request.
			jsonLead.put("CaptureDate", (lead.captureDate != null ? lead.captureDate : new Date()).getTime());
			body = new JSONObject();
			body.put("Leads", new JSONArray().put(jsonLead));
		} catch (Exception exception) {
			throw new Exception(MESSAGE_FAILED_CAPTURE_LEAD);
		}

		JSONObject captureResponse = null;
		try {
			captureResponse = API.captureLead(context, show.activationCode, show.connectKey, jsonBody(body), timeout);
		} catch (Exception exception) {
			throw new Exception(MESSAGE_FAILED_CAPTURE_LEAD);
		}

		if (captureResponse == null)
			throw new Exception(noInternetConnectivityMessage);

		// Messages are checked on the whole reply first and then on its first lead item.
		throwOnCaptureMessage(captureResponse);

		JSONArray responseLeads = captureResponse.optJSONArray("Leads");
		if (responseLeads == null || responseLeads.length() == 0)
			throw new Exception(MESSAGE_FAILED_CAPTURE_LEAD);

		JSONObject jsonLead = responseLeads.getJSONObject(0);
		throwOnCaptureMessage(jsonLead);

		// Unlike download, any non-empty contact field from the server replaces the local one;
		// notes are not touched.
		lead.leadId = jsonLead.optLong("LeadID", lead.leadId);
		lead.stamp = text(jsonLead, "Stamp", lead.stamp);
		lead.firstName = replaceIfGiven(lead.firstName, jsonLead, "FirstName");
		lead.lastName = replaceIfGiven(lead.lastName, jsonLead, "LastName");
		lead.title = replaceIfGiven(lead.title, jsonLead, "Title");
		lead.company = replaceIfGiven(lead.company, jsonLead, "Company");
		lead.email = replaceIfGiven(lead.email, jsonLead, "Email");
		lead.phone = replaceIfGiven(lead.phone, jsonLead, "Phone");
		lead.errored = false;
		lead.message = null;
		lead.synced = true;

		ShowDatabase db = ShowDatabase.getActiveDatabase(context);
		// saveLead is expected to give the lead a rowid; a rowid of zero or less afterwards counts
		// as a failed save.
		db.saveLead(lead);
		if (lead.rowid <= 0)
			throw new Exception(MESSAGE_FAILED_UPDATE_LEADS_ON_DEVICE);
		db.saveLeadIdAndStampAndMessage(lead.rowid, lead.leadId, lead.stamp, null);
		db.markLeadsSynced(lead.connectKey);

		// The address is written only when at least one of these six keys has text; then all six
		// are overwritten, absent ones as empty strings, on the lead's existing address row if
		// there is one.
		String[] addressKeys = new String[] {"Address", "Address2", "City", "StateCode", "ZipCode", "CountryCode"};
		boolean hasAddress = false;
		for (String key : addressKeys) {
			if (text(jsonLead, key, "").length() > 0)
				hasAddress = true;
		}
		if (hasAddress) {
			Address address = db.lookupAddress(lead.rowid);
			if (address == null) {
				address = new Address();
				address.leadRowId = lead.rowid;
			}
			address.address1 = text(jsonLead, "Address", "");
			address.address2 = text(jsonLead, "Address2", "");
			address.city = text(jsonLead, "City", "");
			address.state = text(jsonLead, "StateCode", "");
			address.zipCode = text(jsonLead, "ZipCode", "");
			address.country = text(jsonLead, "CountryCode", "");
			db.saveAddress(address);
		}
	}

	/**
	 * Asks for the anti-phishing letter choices of a badge. Any failure or server message gives
	 * an empty array, which the dialog shows as free entry.
	 */
	public String[] getLeadValidationChoices(String connectKey, int timeout) {
		ArrayList<String> choices = new ArrayList<String>();
		try {
			JSONObject validation = new JSONObject();
			validation.put("ConnectKey", connectKey);
			JSONObject body = new JSONObject();
			body.put("LeadValidation", validation);

			JSONObject response = API.captureLead(context, show.activationCode, show.connectKey, jsonBody(body), timeout);

			// A reply carrying any message gives no choices.
			if (response != null && !Utils.hasMessage(response)) {
				JSONObject jsonValidation = response.optJSONObject("LeadValidation");
				JSONArray jsonChoices = jsonValidation != null ? jsonValidation.optJSONArray("Choices") : null;
				if (jsonChoices != null) {
					for (int i = 0; i < jsonChoices.length(); i++) {
						String choice = jsonChoices.optString(i);
						// Blank entries are dropped, so a list with one blank falls to 11 and is
						// cleared below.
						if (choice.length() > 0)
							choices.add(choice);
					}
				}
			}
		} catch (Exception e) {
			// A failure part way through discards any choices already read.
			choices.clear();
		}

		// The dialog offers buttons only for exactly 12 letters.
		if (choices.size() != 12)
			choices.clear();

		return choices.toArray(new String[choices.size()]);
	}

	/**
	 * Returns only when the reply has no message; otherwise it throws in this order: the
	 * not-current-event exception, then the validation exception if any message has that ID, then
	 * a generic one with the first message's text.
	 */
	private void throwOnCaptureMessage(JSONObject response) throws Exception {
		if (!Utils.hasMessage(response))
			return;

		if (Utils.hasNotCurrentEventBarcodeMessage(response)) {
			String message = Utils.getMessage(response, MESSAGE_ID_NOT_CURRENT_EVENT_BARCODE);
			throw new BarcodeNotForCurrentEventException(message.length() > 0 ? message : "This badge is not for the current event.");
		}

		JSONArray messages = response.getJSONArray("Messages");
		for (int i = 0; i < messages.length(); i++) {
			if (MESSAGE_ID_VALIDATION_FAILED.equals(messages.getJSONObject(i).optString("MessageID"))) {
				String message = Utils.getMessage(response, MESSAGE_ID_VALIDATION_FAILED);
				throw new ValidationFailedMessageException(message.length() > 0 ? message : show.captureLeadSecFailMessage());
			}
		}

		// The show is marked deactivated, but the generic exception is still thrown.
		if (Utils.hasInvalidCredentialMessage(response) || Utils.hasNoLongerAvtivatedMessage(response))
			show.deactivated = true;

		throw new ResponseHasMessageException(messages.getJSONObject(0).optString("MessageText"));
	}

	/**
	 * Name and contact fields go as the lead's composite values, the address as its edit values;
	 * null values are left out of the object.
	 */
	private JSONObject leadToJSON(Lead lead) throws Exception {
		JSONObject jsonLead = new JSONObject();
		jsonLead.put("ClientID", lead.rowid);
		jsonLead.put("LeadID", lead.leadId);
		jsonLead.put("ConnectKey", lead.connectKey);
		jsonLead.put("Barcode", lead.barcode);
		jsonLead.put("FirstName", lead.firstNameComposite());
		jsonLead.put("LastName", lead.lastNameComposite());
		jsonLead.put("Title", lead.titleComposite());
		jsonLead.put("Company", lead.companyComposite());
		jsonLead.put("Company2", lead.company2Composite());
		jsonLead.put("Email", lead.emailComposite());
		jsonLead.put("Phone", lead.phoneComposite());
		jsonLead.put("PhoneExt", lead.phoneExtComposite());
		jsonLead.put("Fax", lead.faxComposite());
		jsonLead.put("Address", lead.editAddress);
		jsonLead.put("Address2", lead.editAddress2);
		jsonLead.put("Address3", lead.editAddress3);
		jsonLead.put("City", lead.editCity);
		jsonLead.put("StateCode", lead.editStateCode);
		jsonLead.put("ZipCode", lead.editZipCode);
		jsonLead.put("CountryCode", lead.editCountryCode);
		jsonLead.put("Notes", lead.notes);
		jsonLead.put("FirstLetterOfLastName", lead.firstLetterOfLastName);
		// A missing capture date is sent as 0.
		jsonLead.put("CaptureDate", lead.captureDate != null ? lead.captureDate.getTime() : 0);
		// "0" stands in for a lead the server has never stamped.
		jsonLead.put("Stamp", lead.stamp != null && lead.stamp.length() > 0 ? lead.stamp : "0");
		return jsonLead;
	}

	/**
	 * A missing key or a JSON null gives the fallback, not the text "null".
	 */
	static String text(JSONObject json, String key, String fallback) {
		// isNull is true both for an absent key and for a JSON null, so neither yields the text
		// "null".
		return json.isNull(key) ? fallback : json.optString(key, fallback);
	}

	/**
	 * Keeps a non-empty current value; otherwise takes the server text if it is non-empty, else
	 * returns current unchanged, which may be null.
	 */
	private static String fillIfEmpty(String current, JSONObject json, String key) {
		if (current != null && current.length() > 0)
			return current;
		String value = text(json, key, "");
		return value.length() > 0 ? value : current;
	}

	/**
	 * Takes the server text whenever it is non-empty, else keeps current.
	 */
	private static String replaceIfGiven(String current, JSONObject json, String key) {
		String value = text(json, key, "");
		return value.length() > 0 ? value : current;
	}

	/**
	 * The body is serialised as UTF-8 only when the API asks the provider to write it.
	 */
	private static API.JSONDataProvider jsonBody(final JSONObject body) {
		return new API.JSONDataProvider() {

			@Override
			public void provideJSONDataInOutputStream(OutputStream out) throws Exception {
				out.write(body.toString().getBytes("UTF-8"));
			}
		};
	}
}
