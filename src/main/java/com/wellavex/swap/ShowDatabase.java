/*
 * Keeps the list of known shows in a JSON file in app storage. For one active show at a time, it
 * opens a per-show SQLite file holding that show's leads, contacts, demographics, survey
 * definitions and each lead's survey answers. The static half loads the show list lazily into a
 * shared list and rewrites it with a backup swap on every change. It also tracks which show and
 * database are active. The instance half creates or migrates the schema when a show is activated
 * and then serves the lead, contact, survey and sync queries. Callers reach instance methods by
 * calling setActiveShow and then getActiveDatabase.
 */
package com.wellavex.swap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.wellavex.swap.eventbit.EventBitPreferences;
import com.wellavex.swap.proto.ReaderLogDbHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowDatabase {

	/**
	 * Show chosen by setActiveShow, kept paired with activeShowDatabase; both are set together and
	 * both are null when no show is active.
	 */
	private static Show activeShow = null;
	/**
	 * Open database for activeShow. setActiveShow closes the previous one before replacing it.
	 */
	private static ShowDatabase activeShowDatabase = null;
	/**
	 * In-memory copy of shows.json shared by all static methods. It is null until initialize first
	 * runs and is only ever reassigned to a new list after that, so each static entry point calls
	 * initialize before touching it.
	 */
	private static ArrayList<Show> sShows;

	/**
	 * Table names are constants because the schema setup and the secure-contact queries build
	 * their SQL from them with String.format.
	 */
	public static final String TABLE_SECURE_CONTACT = "secure_contact";
	public static final String TABLE_SECURE_BEACON_CONTACT = "secure_beacon_contact";

	/**
	 * Returns a new array, but the Show objects in it are the same instances held in sShows.
	 */
	public static Show[] getShows(Context ctx) {
		initialize(ctx);
		Show[] ret = new Show[sShows.size()];
		return sShows.toArray(ret);
	}

	/**
	 * Goes through save, so a show whose code matches an existing one (ignoring case) replaces
	 * that entry instead of being added twice.
	 */
	public static void addShow(Context ctx, Show show) {
		initialize(ctx);
		save(ctx, show);
	}

	/**
	 * Linear scan with an exact, case-sensitive code comparison; returns null when no show
	 * matches.
	 */
	public static Show lookupShow(Context ctx, String showCode) {
		initialize(ctx);
		Show show = null;
		for (Show s : sShows) {
			if (s.showCode.equals(showCode)) {
				show = s;
				break;
			}
		}
		return show;
	}

	/**
	 * Loads sShows once. A missing shows.json counts as an empty list. An empty file or
	 * unparseable JSON throws and hands over to the backup copy, and if that also fails the list
	 * starts empty. Nothing is written back here, so the files on disk stay as they were until the
	 * next save.
	 */
	private static void initialize(Context ctx) {
		if (sShows == null) {
			// we want to put the synchronized block inside the if so we only get the performance hit once
			synchronized(ShowDatabase.class) {
				try {
					File f = new File(ctx.getFilesDir(), "shows.json");
					// Starts as "[]" so that a missing file is treated as zero shows.
					StringBuilder json = new StringBuilder("[]");
					if (f.exists()) {
						json = new StringBuilder();
						BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
						String l = null;
						// Lines are joined without separators. Gson writes newlines inside strings
						// as escapes, so nothing inside a value is lost.
						while ((l=in.readLine()) != null)
							json.append(l);
						in.close();
					}
					// An existing but empty file is treated as a failed read rather than as no
					// shows, so the backup gets a chance to supply the list.
					if (json.toString().length() == 0) {
						throw new Exception("Did read from shows.json but it's black.");
					} else if (json.toString().equals("[]")) {
						sShows = new ArrayList<Show>();
					} else {
						Type showListType = new TypeToken<List<Show>>() {}.getType();
						// Gson maps each JSON object to a Show by field name. A JSON null literal
						// makes fromJson return null, the ArrayList copy then throws, and control
						// also falls through to the backup.
						List<Show> shows = new Gson().fromJson(json.toString(), showListType);
						sShows = new ArrayList<Show>(shows);
					}
				} catch (Exception e) {
					try {
						// uh oh... didn't read shows.json... we may have already overwritten
						// make one more attempt to read the shows from shows_backup.json
						initializeFromBackup(ctx);
					} catch (Exception e2) {
						// a failure here isn't recoverable...
						// initialize sShows to new empty array;  hope we are able to save it later (e.g. when we add a new show)
						sShows = new ArrayList<Show>();
					}
				}
			}
		}
	}

	/**
	 * Same parsing as initialize but on shows_backup.json, except that a missing or empty backup
	 * yields an empty list rather than an error; only read or parse failures reach the caller.
	 * Taking the class lock again while initialize holds it is allowed because Java monitors are
	 * reentrant.
	 */
	private static void initializeFromBackup(Context ctx) throws Exception {
		synchronized(ShowDatabase.class) {
			File f = new File(ctx.getFilesDir(), "shows_backup.json");
			StringBuilder json = new StringBuilder("[]");
			if (f.exists()) {
				json = new StringBuilder();
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
				String l = null;
				while ((l=in.readLine()) != null)
					json.append(l);
				in.close();
			}
			if (json.toString().length() == 0) {
				// file read ok... no shows yet
				sShows = new ArrayList<Show>();
			} else if (json.toString().equals("[]")) {
				sShows = new ArrayList<Show>();
			} else {
				Type showListType = new TypeToken<List<Show>>() {}.getType();
				List<Show> shows = new Gson().fromJson(json.toString(), showListType);
				sShows = new ArrayList<Show>(shows);
			}
		}
	}

	/**
	 * A null show is ignored. The first stored show whose code matches ignoring case is replaced
	 * at the same position; otherwise the show is appended. The whole list is then rewritten.
	 * Example: with "ABC" stored at index 2, saving a show coded "abc" overwrites index 2.
	 */
	public static void save(Context ctx, Show show) {
		if (show != null) {
			initialize(ctx);
			int index = -1;
			for (int i = 0; i < sShows.size(); i++) {
				Show s = sShows.get(i);
				if (s.showCode.equalsIgnoreCase(show.showCode)) {
					index = i;
					break;
				}
			}
			if (index >= 0)
				sShows.set(index, show);
			else
				sShows.add(show);
			save(ctx);
		}
	}

	/**
	 * Writes the whole list. The previous shows.json becomes shows_backup.json before the new file
	 * is written, so while the write runs the earlier list sits in the backup, which initialize
	 * falls back to when the main file can't be read.
	 */
	private static void save(Context ctx) {
		synchronized(ShowDatabase.class) {
			Type showListType = new TypeToken<ArrayList<Show>>() {}.getType();
			Gson gson = new Gson();
			// Serialised before any file is touched, so a Gson failure propagates and leaves both
			// files as they were.
			String json = gson.toJson(sShows, showListType);

			File f = new File(ctx.getFilesDir(), "shows.json");
			File b = new File(ctx.getFilesDir(), "shows_backup.json");

			try {
				// delete old backup
				b.delete();
				// rename shows.json to shows_backup.json
				f.renameTo(b);
				// ...and recreate shows.json
				FileOutputStream out = null;
				try {
					// renameTo reports failure by returning false rather than throwing. If
					// shows.json is still in place, createNewFile does nothing and
					// FileOutputStream truncates the file.
					f.createNewFile();
					out = new FileOutputStream(f);
					out.write(json.getBytes("UTF-8"));
					// if we get here, we were able to create a new shows.json and
					// write the json to it.
					// no need to revert back to b. just return...
				} catch (Exception e) {
					// woops.  restore the backup, if there is one
					if (b.exists()) {
						f.delete();
						b.renameTo(f);
					}
				} finally {
					// A failing close throws into the outer handler, which restores the backup
					// only when shows.json no longer exists.
					if (out != null)
						out.close();
				}
			} catch (Exception e) {
				// if we get here we weren't even able to do renames.
				if ((!f.exists()) && b.exists())
					b.renameTo(f);
			}
		}
	}

	/**
	 * Returns whatever setActiveShow last opened, or null when no show is active; the context is
	 * not used.
	 */
	public static ShowDatabase getActiveDatabase(Context ctx) {
		return activeShowDatabase;
	}

	public static Show getActiveShow(Context ctx) {
		return activeShow;
	}

	/**
	 * Closes the previous show's database first, ignoring errors, so these fields hold at most one
	 * open show database. Opening runs the constructor, which creates or migrates the schema.
	 * Passing null only deactivates. activeShow is assigned last, after its database exists.
	 */
	public static void setActiveShow(Context ctx, Show show) {
		if (null != activeShowDatabase) {
			try {
				activeShowDatabase.getDatabase().close();
			} catch (Exception e) {
				// Don't think I really care
			}
		}
		if (null != show) {
			activeShowDatabase = new ShowDatabase(ctx,show);
		} else {
			activeShowDatabase = null;
		}

		activeShow = show;
	}

	/**
	 * Order matters: the active show's database is closed before deleteDatabase removes its file,
	 * and the list is saved after the in-memory removal. The reader log and EventBit preferences
	 * keyed by the same show code are cleared last. List removal uses Show.equals, while the
	 * active check compares references.
	 */
	public static void removeAndDeactivateShow(Context ctx, Show show) {
		initialize(ctx);

		sShows.remove(show);
		// if this is the active show, we need to close the database and deactivate the show
		if (show == activeShow) {
			// The handle is closed here; setActiveShow then clears both active fields, and its own
			// close attempt on the same handle sits inside its try.
			activeShowDatabase.database.close();
			setActiveShow(ctx, null);
		}
		// Uses the same code-plus-".sqlite3" name that the constructor opens.
		ctx.deleteDatabase(showDatabaseName(show));
		save(ctx);

		ReaderLogDbHelper log = ReaderLogDbHelper.getInstance(ctx, show.showCode);
		log.deleteDatabase(ctx);

		EventBitPreferences prefs = new EventBitPreferences(ctx,show.showCode);
		prefs.clear();
	}

	/**
	 * Example: show code "ABC" maps to the database file ABC.sqlite3.
	 */
	public static String showDatabaseName(Show show) {
		return show.showCode+".sqlite3";
	}

	private Show show;
	/**
	 * Opened in the constructor and closed by setActiveShow or removeAndDeactivateShow; every
	 * instance method runs its SQL on this handle.
	 */
	private SQLiteDatabase database;

	/**
	 * Private, so instances come only from setActiveShow. It opens the show's SQLite file,
	 * creating it if absent. CREATE TABLE IF NOT EXISTS covers fresh files, and the column probes
	 * that follow upgrade files created with older layouts.
	 */
	private ShowDatabase(Context ctx, Show show) {
		this.show = show;

		// Create database if necessary
		this.database = ctx.openOrCreateDatabase(show.showCode+".sqlite3", SQLiteDatabase.OPEN_READWRITE, null);
		database.execSQL("CREATE TABLE IF NOT EXISTS leads (rowid INTEGER PRIMARY KEY AUTOINCREMENT, connectKey TEXT, firstName TEXT, lastName TEXT, company TEXT, company2 TEXT, title TEXT, email TEXT, captureDate REAL, stamp TEXT, synced INTEGER, leadId INTEGER, notes TEXT, phone TEXT, phoneExt TEXT, fax TEXT, errored INTEGER, firstLetterOfLastName TEXT, message TEXT, barcode TEXT, editFirstName TEXT, editLastName TEXT, editTitle TEXT, editCompany TEXT, editCompany2 TEXT, editEmail TEXT, editPhone TEXT, editPhoneExt TEXT, editFax TEXT, editAddress TEXT, editAddress2 TEXT, editAddress3 TEXT, editCity TEXT, editStateCode TEXT, editZipCode TEXT, editCountryCode TEXT)");
		try {
			// Building a unique index fails when existing rows already share a connectKey; the
			// error is logged and the table is used without the index. When the index exists,
			// saveLead's insert of a duplicate connectKey throws.
			database.execSQL("create unique index if not exists 'index_connect_key' on leads ('connectKey')");
		} catch (Exception e) {
			Log.e("SQLITE", e.getMessage());
		}
		// add columns that databases created by older versions are missing
		try {
			// Probe pattern: selecting a missing column throws, and the catch adds that column. On
			// a freshly created table every probe succeeds and no ALTER runs.
			database.rawQuery("SELECT firstLetterOfLastName FROM leads LIMIT 1", null).close();
		} catch (Exception e) {
			database.execSQL("ALTER TABLE leads ADD firstLetterOfLastName TEXT");
		}
		try {
			database.rawQuery("SELECT errored FROM leads LIMIT 1", null).close();
		} catch (Exception e) {
			database.execSQL("ALTER TABLE leads ADD errored INTEGER");
		}
		try {
			database.rawQuery("SELECT barcode FROM leads LIMIT 1", null).close();
		} catch (Exception e) {
			database.execSQL("ALTER TABLE leads ADD barcode TEXT");
		}
		try {
			database.rawQuery("SELECT firstLetterOfLastName FROM leads LIMIT 1", null).close();
		} catch (Exception e) {
			database.execSQL("ALTER TABLE leads ADD firstLetterOfLastName TEXT");
		}
		try {
			database.rawQuery("SELECT message FROM leads LIMIT 1", null).close();
		} catch (Exception e) {
			database.execSQL("ALTER TABLE leads ADD message TEXT");
		}
		try {
			// editFirstName stands for the whole group below: when it is absent, all of these
			// columns are added in one pass.
			database.rawQuery("SELECT editFirstName FROM leads LIMIT 1", null).close();
		} catch (Exception e) {
			database.execSQL("ALTER TABLE leads ADD company2 TEXT");
			database.execSQL("ALTER TABLE leads ADD phoneExt TEXT");
			database.execSQL("ALTER TABLE leads ADD editFirstName TEXT");
			database.execSQL("ALTER TABLE leads ADD editLastName TEXT");
			database.execSQL("ALTER TABLE leads ADD editTitle TEXT");
			database.execSQL("ALTER TABLE leads ADD editCompany TEXT");
			database.execSQL("ALTER TABLE leads ADD editCompany2 TEXT");
			database.execSQL("ALTER TABLE leads ADD editEmail TEXT");
			database.execSQL("ALTER TABLE leads ADD editPhone TEXT");
			database.execSQL("ALTER TABLE leads ADD editPhoneExt TEXT");
			database.execSQL("ALTER TABLE leads ADD editFax TEXT");
			database.execSQL("ALTER TABLE leads ADD editAddress TEXT");
			database.execSQL("ALTER TABLE leads ADD editAddress2 TEXT");
			database.execSQL("ALTER TABLE leads ADD editAddress3 TEXT");
			database.execSQL("ALTER TABLE leads ADD editCity TEXT");
			database.execSQL("ALTER TABLE leads ADD editStateCode TEXT");
			database.execSQL("ALTER TABLE leads ADD editZipCode TEXT");
			database.execSQL("ALTER TABLE leads ADD editCountryCode TEXT");
		}
		database.execSQL("CREATE TABLE IF NOT EXISTS lead_address (rowid INTEGER PRIMARY KEY AUTOINCREMENT, leadRowId INTEGER, address1 TEXT, address2 TEXT, address3 TEXT, city TEXT, country TEXT, state TEXT, stateName TEXT, zipCode TEXT)");
		// leadId here holds the local leads.rowid, not the leads.leadId column; every reader and
		// writer below, and the sync join, use lead.rowid. deleted marks soft-deleted answers, and
		// sysRowStamp is filled by updateLeadSurveyAnswer.
		database.execSQL("CREATE TABLE IF NOT EXISTS lead_survey_answers (rowid INTEGER PRIMARY KEY AUTOINCREMENT, leadId INTEGER, questionName TEXT, value TEXT, linkedQuestionId INTEGER, surveyLeadId TEXT, deleted INTEGER, sysRowStamp TEXT)");
		try {
			database.rawQuery("SELECT linkedQuestionId FROM lead_survey_answers LIMIT 1", null).close();
		} catch (Exception e) {
			database.execSQL("ALTER TABLE lead_survey_answers ADD linkedQuestionId INTEGER");
		}
		try {
			database.rawQuery("SELECT surveyLeadId FROM lead_survey_answers LIMIT 1", null).close();
		} catch (Exception e) {
			database.execSQL("ALTER TABLE lead_survey_answers ADD surveyLeadId TEXT");
		}
		try {
			database.rawQuery("SELECT deleted FROM lead_survey_answers LIMIT 1", null).close();
		} catch (Exception e) {
			database.execSQL("ALTER TABLE lead_survey_answers ADD deleted INTEGER");
		}
		try {
			database.rawQuery("SELECT sysRowStamp FROM lead_survey_answers LIMIT 1", null).close();
		} catch (Exception e) {
			database.execSQL("ALTER TABLE lead_survey_answers ADD sysRowStamp TEXT");
		}
		database.execSQL("CREATE TABLE IF NOT EXISTS lead_demographics (rowid INTEGER PRIMARY KEY AUTOINCREMENT, connectKey TEXT, fieldName TEXT, response TEXT)");
		database.execSQL("CREATE TABLE IF NOT EXISTS contacts (rowid INTEGER PRIMARY KEY AUTOINCREMENT, connectHash TEXT, firstName TEXT, lastName TEXT, company TEXT, state TEXT, title TEXT)");

		database.execSQL("CREATE TABLE IF NOT EXISTS demographic_fields (rowid INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, fieldName TEXT, fieldTypeCode TEXT)");
		database.execSQL("CREATE TABLE IF NOT EXISTS demographic_picks (rowid INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, pickCode TEXT, fieldId INTEGER)");

		// Holds one row per view name, read by nextSinceValue and replaced by saveNextSinceValue.
		database.execSQL("CREATE TABLE IF NOT EXISTS nextsincevalues (rowid INTEGER PRIMARY KEY AUTOINCREMENT, view TEXT, nextsincevalue TEXT)");

		database.execSQL("CREATE TABLE IF NOT EXISTS surveys (rowid INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, description TEXT, displayOrder INTEGER, surveyId INTEGER)");
		database.execSQL("CREATE TABLE IF NOT EXISTS surveyQuestions (rowid INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT, questionTypeCode TEXT, displayOrder INTEGER, questionId INTEGER, linkedSurveyId INTEGER)");
		database.execSQL("CREATE TABLE IF NOT EXISTS surveyAnswers (rowid INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT, answerTypeCode TEXT, displayOrder INTEGER, answerId INTEGER, linkedQuestionId INTEGER, linkedSurveyId INTEGER)");
		database.execSQL("CREATE TABLE IF NOT EXISTS surveyOtherAnswers (rowid INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT, linkedAnswerId INTEGER, linkedQuestionId INTEGER, linkedSurveyId INTEGER, linkedLeadId INTEGER)");

		database.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (rowid INTEGER PRIMARY KEY AUTOINCREMENT, id text, payload text)", TABLE_SECURE_CONTACT));
		// Key/value rows. addConfigSetting only inserts, so one key can end up with several rows.
		database.execSQL("CREATE TABLE IF NOT EXISTS config_setting (rowid INTEGER PRIMARY KEY AUTOINCREMENT, keyName TEXT, itemValue TEXT)");
		database.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (rowid INTEGER PRIMARY KEY AUTOINCREMENT, id text, payload text)", TABLE_SECURE_BEACON_CONTACT));
	}

	// get the since value for the given view (contacts or leads)
	public String nextSinceValue(String view) {
		// Returns "0" when nothing is stored for the view, so callers always get a non-null
		// string.
		Cursor c = database.rawQuery("SELECT nextsincevalue FROM nextsincevalues WHERE view = ?", new String[] {view});
		try {
			if (c.moveToNext())
				return c.getString(0);
			return "0";
		} finally {
			c.close();
		}
	}

	// save a new since value for the given view (contacts or leads)
	public void saveNextSinceValue(String nextsincevalue, String view) {
		// A null argument leaves the stored value untouched. An empty string deletes it, so the
		// next nextSinceValue returns "0". Delete-then-insert keeps at most one row per view.
		if (nextsincevalue != null) {
			database.execSQL("DELETE FROM nextsincevalues WHERE view = ?", new String[] {view});
			if (nextsincevalue != null && nextsincevalue.length() > 0)
				database.execSQL("INSERT INTO nextsincevalues (view, nextsincevalue) VALUES (?,?)", new String[] {view, nextsincevalue});
		}
	}

	public Show getShow() {
		return show;
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	/**
	 * Turns a numeric connect key into the decimal form of an unsigned 32-bit mix; any key that
	 * int parsing rejects is returned unchanged. Adding 10 to the power of the digit count keeps
	 * leading zeros significant: "0012" becomes 12 + 10000 = 10012, while "12" becomes 12 + 100 =
	 * 112, so they hash differently.
	 */
	public static String hashConnectKey(String orig) {
		String ret = orig;
		try {
			// Keys with non-digits, spaces or values outside the int range throw
			// NumberFormatException here and fall through to returning orig. Example:
			// "12345678901" comes back as is.
			int k1 = Integer.parseInt(orig);

			// construct token from 10 ^ (number of digits)
			// note token only works up to 10^9
			k1 = k1 + (int) Math.pow(10, orig.length());
			int a = k1;
			// Six add, xor and shift rounds. Java int arithmetic wraps silently on overflow, so
			// each step stays within 32 bits.
			a = (a + 0x7ed55d16) + (a << 12);
			a = (a ^ 0xc761c23c) ^ (a >>> 19);
			a = (a + 0x165667b1) + (a << 5);
			a = (a + 0xd3a2646c) ^ (a << 9);
			a = (a + 0xfd7046c5) + (a << 3);
			a = (a ^ 0xb55a4f09) ^ (a >>> 16);
			long aa = a;
			// express the result as an unsigned 32-bit value
			if ( aa < 0 ) {
				aa = (long) (aa + Math.pow(2, 32));
			}
			ret = Long.toString(aa);
		} catch (Exception e) {
			// just return orig if we hit some type of exception above
		}
		return ret;
	}

	/*
	 *  Add and retrieve contacts
	 */

	public void addContact(Contact contact) {
		// Make sure that the connect hash is there
		if (contact.connectHash == null) {
			contact.connectHash = hashConnectKey(contact.connectKey);
		}
		// Plain insert with no duplicate check. Adding the same contact twice leaves two rows:
		// lookupContact takes the newest one, and contactsCount counts distinct hashes.
		ContentValues values = new ContentValues();
		values.put("connectHash", contact.connectHash);
		values.put("firstName", contact.firstName);
		values.put("lastName", contact.lastName);
		values.put("company", contact.company);
		// Contact.recordState is stored in the column named state.
		values.put("state", contact.recordState);
		values.put("title", contact.title);
		database.insert("contacts", null, values);
	}

	/**
	 * Hashes the raw key the same way addContact does, so callers pass the connect key, not the
	 * hash. ORDER BY rowid DESC returns the most recently inserted row for that hash; the result
	 * is null when none exists.
	 */
	public Contact lookupContact(String connectKey) {
		Contact result = null;
		String connectHash = hashConnectKey(connectKey);
		Cursor c = database.rawQuery("SELECT connectHash, firstName, lastName, company, state, title FROM contacts WHERE connectHash = ? ORDER BY rowid DESC", new String[] { connectHash } );
		try {
			if (c.moveToFirst()) {
				result = new Contact();
				result.connectHash = c.getString(0);
				result.firstName   = c.getString(1);
				result.lastName    = c.getString(2);
				result.company     = c.getString(3);
				result.recordState = c.getString(4);
				result.title       = c.getString(5);
			}
		} finally {
			c.close();
			c = null;
		}
		return result;
	}

	/**
	 * Inserts when rowid is 0 and writes the new row id back into the lead; otherwise updates that
	 * row. captureDate is stored as epoch milliseconds and is read before the try, so it must be
	 * non-null. A failed insert leaves rowid at 0.
	 */
	public void saveLead(Lead lead) {
		ContentValues values = new ContentValues();
		values.put("connectKey", lead.connectKey);
		values.put("firstName", lead.firstName);
		values.put("lastName", lead.lastName);
		values.put("company", lead.company);
		values.put("captureDate", lead.captureDate.getTime());
		values.put("synced", lead.synced);
		values.put("notes", lead.notes);
		values.put("title", lead.title);
		values.put("leadId", lead.leadId);
		values.put("stamp", lead.stamp);
		values.put("email", lead.email);
		values.put("phone", lead.phone);
		values.put("fax", lead.fax);
		values.put("errored", lead.errored);
		values.put("firstLetterOfLastName", lead.firstLetterOfLastName);
		values.put("message", lead.message);
		values.put("barcode", lead.barcode);
		values.put("editFirstName", lead.editFirstName);
		values.put("editLastName", lead.editLastName);
		values.put("editTitle", lead.editTitle);
		values.put("editCompany", lead.editCompany);
		values.put("editCompany2", lead.editCompany2);
		values.put("editEmail", lead.editEmail);
		values.put("editPhone", lead.editPhone);
		values.put("editPhoneExt", lead.editPhoneExt);
		values.put("editFax", lead.editFax);
		values.put("editAddress", lead.editAddress);
		values.put("editAddress2", lead.editAddress2);
		values.put("editAddress3", lead.editAddress3);
		values.put("editCity", lead.editCity);
		values.put("editStateCode", lead.editStateCode);
		values.put("editZipCode", lead.editZipCode);
		values.put("editCountryCode", lead.editCountryCode);

		try {
			if (lead.rowid == 0) {
				lead.rowid = database.insertOrThrow("leads", null, values);
			} else {
				database.update("leads", values, "rowid=?", new String[] { Long.toString(lead.rowid) });
			}
		} catch (Exception e) {
			// ignore failed writes, e.g. a duplicate connect key
		}
	}

	/**
	 * Changing notes also clears synced, so the lead reappears in unsyncedLeads. Row ids of 0 or
	 * less are ignored.
	 */
	public void saveLeadNotes(Long leadRowID, String notes) {
		// ToDO: leadid cannot be 0
		if (leadRowID > 0) {
			ContentValues values = new ContentValues();
			values.put("notes", notes);
			values.put("synced", false);
			database.update("leads", values, "rowid=?", new String[] { Long.toString(leadRowID) });
		}
	}

	/**
	 * Updates only the firstLetterOfLastName column, leaving synced as it is; row ids of 0 or less
	 * are ignored.
	 */
	public void saveLeadFirstLetterOfLastName(Long leadRowID, String firstLetterOfLastName) {
		// ToDO: leadid cannot be 0
		if (leadRowID > 0) {
			ContentValues values = new ContentValues();
			values.put("firstLetterOfLastName", firstLetterOfLastName);
			database.update("leads", values, "rowid=?", new String[] { Long.toString(leadRowID) });
		}
	}

	/**
	 * An errored lead is left out of unsyncedLeads, unsyncedBackgroundLeads and
	 * surveyAnswersToBeSynced until markLeadModified, or saveLeadIdAndStampAndMessage with an
	 * empty message, clears the flag.
	 */
	public void markLeadErrored(Long leadRowID) {
		// ToDO: leadid cannot be 0
		if (leadRowID > 0) {
			ContentValues values = new ContentValues();
			values.put("errored", true);
			database.update("leads", values, "rowid=?", new String[] { Long.toString(leadRowID) });
		}
	}

	/**
	 * This is what makes a previously errored lead eligible for the unsynced queries again.
	 */
	public void markLeadModified(Long leadRowID) {
		// ToDO: leadid cannot be 0
		// clear the error flag and mark the lead as unsynced
		if (leadRowID > 0) {
			ContentValues values = new ContentValues();
			values.put("errored", false);
			values.put("synced", false);
			database.update("leads", values, "rowid=?", new String[] { Long.toString(leadRowID) });
		}
	}

	public void markLeadUnSynced(Long leadRowID) {
		// ToDO: leadid cannot be 0
		if (leadRowID > 0) {
			ContentValues values = new ContentValues();
			values.put("synced", false);
			database.update("leads", values, "rowid=?", new String[] { Long.toString(leadRowID) });
		}
	}

	/**
	 * errored is derived from the message: null or "" clears it, and any non-empty text sets it.
	 * Example: message "Bad badge" stores errored = 1 together with that text. synced is not
	 * changed here.
	 */
	public void saveLeadIdAndStampAndMessage(Long leadRowID, Long leadId, String stamp, String message) {
		// ToDO: leadid cannot be 0
		if (leadRowID > 0) {
			ContentValues values = new ContentValues();
			values.put("leadId", leadId);
			values.put("stamp", stamp);
			values.put("errored", (message != null && message.length() > 0));
			values.put("message", message);
			database.update("leads", values, "rowid=?", new String[] { Long.toString(leadRowID) });
		}
	}

	/**
	 * 34 columns in a fixed order; readLeadFieldsFromQueryCursor reads them by index, so adding a
	 * lead column means changing both methods and saveLead together.
	 */
	private String leadFieldsForQuery() {
		return "rowid, connectKey, firstName, lastName, company, captureDate, synced, notes, title, leadId, stamp, email, phone, fax, errored, firstLetterOfLastName, message, barcode, editFirstName, editLastName, editTitle, editCompany, editCompany2, editEmail, editPhone, editPhoneExt, editFax, editAddress, editAddress2, editAddress3, editCity, editStateCode, editZipCode, editCountryCode";
	}
	private void readLeadFieldsFromQueryCursor(Lead lead, Cursor c) {
		// note that the column indexes below are tightly coupled to the ordering used in leadFieldsForQuery()
		lead.rowid     = c.getLong(0);
		lead.connectKey = c.getString(1);
		lead.firstName = c.getString(2);
		lead.lastName = c.getString(3);
		lead.company = c.getString(4);
		// saveLead stores epoch milliseconds. A NULL column reads as 0, which becomes the 1970
		// epoch.
		lead.captureDate = new Date(c.getLong(5));
		lead.synced = c.getInt(6) != 0;
		lead.notes = c.getString(7);
		lead.title = c.getString(8);
		lead.leadId = c.getLong(9);
		lead.stamp = c.getString(10);
		lead.email = c.getString(11);
		lead.phone = c.getString(12);
		lead.fax = c.getString(13);
		// A NULL errored reads as 0 and so maps to false.
		lead.errored = c.getInt(14) == 0 ? false : true;
		lead.firstLetterOfLastName = c.getString(15);
		lead.message = c.getString(16);
		lead.barcode = c.getString(17);
		lead.editFirstName = c.isNull(18) ? null : c.getString(18);
		lead.editLastName = c.isNull(19) ? null : c.getString(19);
		lead.editTitle = c.isNull(20) ? null : c.getString(20);
		lead.editCompany = c.isNull(21) ? null : c.getString(21);
		lead.editCompany2 = c.isNull(22) ? null : c.getString(22);
		lead.editEmail = c.isNull(23) ? null : c.getString(23);
		lead.editPhone = c.isNull(24) ? null : c.getString(24);
		lead.editPhoneExt = c.isNull(25) ? null : c.getString(25);
		lead.editFax = c.isNull(26) ? null : c.getString(26);
		lead.editAddress = c.isNull(27) ? null : c.getString(27);
		lead.editAddress2 = c.isNull(28) ? null : c.getString(28);
		lead.editAddress3 = c.isNull(29) ? null : c.getString(29);
		lead.editCity = c.isNull(30) ? null : c.getString(30);
		lead.editStateCode = c.isNull(31) ? null : c.getString(31);
		lead.editZipCode = c.isNull(32) ? null : c.getString(32);
		lead.editCountryCode = c.isNull(33) ? null : c.getString(33);
	}

	/**
	 * Matches the leadId column set by saveLeadIdAndStampAndMessage, not the local rowid. Only the
	 * first matching row is returned, and a leadId of 0 matches every lead that has not been given
	 * one.
	 */
	public Lead lookupLeadByLeadId(long leadId) {
		Lead result = null;
		Cursor c = database.rawQuery("SELECT " + leadFieldsForQuery() + " FROM leads WHERE leadId=?", new String[] { Long.toString(leadId) } );
		try {
			if (c.moveToFirst()) {
				result = new Lead();
				readLeadFieldsFromQueryCursor(result, c);
			}
		} finally {
			c.close();
			c = null;
		}
		return result;
	}

	/**
	 * Looks up by local rowid; null when no such row exists.
	 */
	public Lead lookupLead(long id) {
		Lead result = null;
		Cursor c = database.rawQuery("SELECT " + leadFieldsForQuery() + " FROM leads WHERE rowid=?", new String[] { Long.toString(id) });
		try {
			if (c.moveToFirst()) {
				result = new Lead();
				readLeadFieldsFromQueryCursor(result, c);
			}
		} finally {
			c.close();
			c = null;
		}
		return result;
	}

	/**
	 * With the unique connectKey index at most one row matches; without it, the first row returned
	 * is used.
	 */
	public Lead lookupLeadByConnectKey(String connectKey) {
		Lead result = null;
		Cursor c = database.rawQuery("SELECT " + leadFieldsForQuery() + " FROM leads WHERE connectKey=?", new String[] { connectKey });
		try {
			if (c.moveToFirst()) {
				result = new Lead();
				readLeadFieldsFromQueryCursor(result, c);
			}
		} finally {
			c.close();
			c = null;
		}
		return result;
	}

	public void saveLeadDemo(String leadConnectKey, String fieldName, String demoAnswer) {
		// update the existing response for this field, or insert one if there is none yet
		Cursor c = database.rawQuery("SELECT rowid FROM lead_demographics WHERE connectKey = ? AND fieldName = ?", new String[] {leadConnectKey, fieldName});
		// Only the first matching row is updated. Inserting only when none exists keeps one row
		// per connect key and field name.
		if (c.moveToFirst()) {
			database.execSQL("UPDATE lead_demographics SET response = ? WHERE rowid = ?", new String[] {demoAnswer, c.getString(0)});
		} else {
			database.execSQL("INSERT INTO lead_demographics (connectKey, fieldName, response) VALUES (?, ?, ?)", new String[] {leadConnectKey, fieldName, demoAnswer});
		}
		c.close();
	}

	/**
	 * Maps field name to response for the lead's connect key. If several rows share a field name,
	 * the last one read overwrites the others.
	 */
	public Map<String, String> getLeadDemos(Lead lead) {
		Map<String, String> result = new HashMap<String, String>();
		Cursor c = database.rawQuery("SELECT fieldName, response FROM lead_demographics WHERE connectKey = ?", new String[] {lead.connectKey});
		while (c.moveToNext()) {
			result.put(c.getString(0), c.getString(1));
		}
		c.close();
		return result;
	}

	/**
	 * Counts every lead with synced = 0, errored ones included, unlike unsyncedLeads, which skips
	 * them; rows whose synced is NULL are not counted.
	 */
	public int unsyncedLeadsCount() {
		Cursor c = database.rawQuery("SELECT count(*) FROM leads WHERE synced = 0 ", null);
		c.moveToFirst();
		int result = c.getInt(0);
		c.close();
		return result;
	}

	/**
	 * Also counts leads already marked synced whose leadId is still 0. Rows whose errored is NULL
	 * fail errored <> 1 in SQL and are left out.
	 */
	public int unsyncedBackgroundLeadsCount() {
		Cursor c = database.rawQuery("SELECT count(*) FROM leads WHERE (synced = 0 OR LeadId = 0) AND errored <> 1", null);
		c.moveToFirst();
		int result = c.getInt(0);
		c.close();
		return result;
	}

	/**
	 * Counts distinct hashes, so repeated addContact inserts count once; rawContactsCount counts
	 * every row.
	 */
	public int contactsCount() {
		Cursor c = database.rawQuery("SELECT count(*) FROM (SELECT DISTINCT connectHash FROM contacts)", null);
		c.moveToFirst();
		int result = c.getInt(0);
		c.close();
		return result;
	}

	public int rawContactsCount() {
		Cursor c = database.rawQuery("SELECT count(*) FROM contacts", null);
		c.moveToFirst();
		int result = c.getInt(0);
		c.close();
		return result;
	}

	public List<Lead> allLeads() {
		ArrayList<Lead> result = new ArrayList<Lead>();
		Cursor c = database.rawQuery("SELECT " + leadFieldsForQuery() + " FROM leads", null);
		try {
			while (c.moveToNext()) {
				Lead lead = new Lead();
				readLeadFieldsFromQueryCursor(lead, c);
				result.add(lead);
			}
		} finally {
			c.close();
			c = null;
		}
		return result;
	}

	/**
	 * Leads waiting to be sent: synced = 0 and not errored. A row with NULL in either column
	 * matches neither condition.
	 */
	public List<Lead> unsyncedLeads() {
		ArrayList<Lead> result = new ArrayList<Lead>();
		Cursor c = database.rawQuery("SELECT " + leadFieldsForQuery() + " FROM leads WHERE synced = 0 AND errored <> 1", null);
		try {
			while (c.moveToNext()) {
				Lead lead = new Lead();
				readLeadFieldsFromQueryCursor(lead, c);
				result.add(lead);
			}
		} finally {
			c.close();
			c = null;
		}
		return result;
	}

	/**
	 * Uses the same filter as unsyncedBackgroundLeadsCount, so the count and this list agree.
	 */
	public List<Lead> unsyncedBackgroundLeads() {
		ArrayList<Lead> result = new ArrayList<Lead>();
		Cursor c = database.rawQuery("SELECT " + leadFieldsForQuery() + " FROM leads WHERE (synced = 0 OR LeadId = 0) AND errored <> 1", null);
		try {
			while (c.moveToNext()) {
				Lead lead = new Lead();
				readLeadFieldsFromQueryCursor(lead, c);
				result.add(lead);
			}
		} finally {
			c.close();
			c = null;
		}
		return result;
	}

	/**
	 * Leads whose lastName is NULL; saveLeadLastInitial fills lastName and so removes a lead from
	 * this list.
	 */
	public List<Lead> pendingLeads() {
		ArrayList<Lead> result = new ArrayList<Lead>();
		Cursor c = database.rawQuery("SELECT " + leadFieldsForQuery() + " FROM leads WHERE lastName is null", null);
		try {
			while (c.moveToNext()) {
				Lead lead = new Lead();
				readLeadFieldsFromQueryCursor(lead, c);
				result.add(lead);
			}
		} finally {
			c.close();
			c = null;
		}
		return result;
	}

	public int leadsCount() {
		Cursor c = database.rawQuery("SELECT count(*) FROM leads", null);
		c.moveToFirst();
		int result = c.getInt(0);
		c.close();
		return result;
	}

	/**
	 * A lead counts as unverified when it has no first name (NULL or empty) or no leadId (NULL or
	 * 0).
	 */
	public int unverifiedLeadsCount() {
		Cursor c = database.rawQuery("SELECT count(*) FROM leads WHERE firstName is null or firstName = '' or leadId is null or leadId = 0", null);
		c.moveToFirst();
		int result = c.getInt(0);
		c.close();
		return result;
	}

	/*
	 * Survey methods
	 */

	public void deleteSurveyWithId(String surveyId) {
		//delete survey...
		database.execSQL("DELETE FROM surveys WHERE surveyId = ?", new String[] {surveyId});
		//delete questions...
		database.execSQL("DELETE FROM surveyQuestions WHERE linkedSurveyId = ?", new String[] {surveyId});
		//answers
		database.execSQL("DELETE FROM surveyAnswers WHERE linkedSurveyId = ?", new String[] {surveyId});
	}

	/**
	 * Removes the question and its answer options; rows in lead_survey_answers are not touched.
	 */
	public void deleteSurveyQuestionWithId(String surveyQuestionId) {
		//delete question...
		database.execSQL("DELETE FROM surveyQuestions WHERE questionId = ?", new String[] {surveyQuestionId});
		//answers
		database.execSQL("DELETE FROM surveyAnswers WHERE linkedQuestionId = ?", new String[] {surveyQuestionId});
	}

	/**
	 * Removes one answer option; lead answers that stored its id are not touched.
	 */
	public void deleteSurveyQuestionAnswerWithId(String surveyAnswerId) {
		//delete answer
		database.execSQL("DELETE FROM surveyAnswers WHERE answerId = ?", new String[] {surveyAnswerId});
	}

	/**
	 * First survey row with that surveyId, or null when there is none.
	 */
	public Survey lookupSurveyWithId(String surveyId) {
		Cursor c = database.rawQuery("SELECT rowid, name, description, displayOrder, surveyId FROM surveys WHERE surveyId = ?", new String[] {surveyId});
		Survey s = null;
		if (c.moveToNext()) {
			s = new Survey();
			s.rowid        = c.getLong(0);
			s.name         = c.getString(1);
			s.description  = c.getString(2);
			s.displayOrder = c.getInt(3);
			s.surveyId     = c.getInt(4);
			c.close();
		} else {
			c.close();
		}

		return s;
	}

	/**
	 * Ordered by surveyId descending, so index 0 holds the highest id. Returns null, not an empty
	 * array, when no surveys exist. The array is filled by cursor position.
	 */
	public Survey[] allActiveSurveys() {
		Survey[] surveys = null;
		Cursor c = database.rawQuery("SELECT rowid, name, description, displayOrder, surveyId FROM surveys ORDER BY surveyId DESC", null);
		if (c.getCount() == 0) {
			c.close();
		} else {
			surveys = new Survey[c.getCount()];
			while (c.moveToNext()) {
				Survey s = new Survey();
				s.rowid        = c.getLong(0);
				s.name         = c.getString(1);
				s.description  = c.getString(2);
				s.displayOrder = c.getInt(3);
				s.surveyId     = c.getInt(4);
				surveys[c.getPosition()] = s;
			}
			c.close();
		}
		return surveys;
	}

	/**
	 * Names come in the same order as allActiveSurveys, and activeSurveyEntryValues puts the
	 * matching ids at the same indexes, so the two arrays line up as label and value.
	 */
	public String[] activeSurveysStringArray() {
		String[] newVals;
		Survey[] surveys = allActiveSurveys();
		if (surveys == null)
			return new String[0];
		newVals = new String[surveys.length];
		for (int i = 0; i < surveys.length; i++)
			newVals[i] = surveys[i].name;
		return newVals;
	}

	public String[] activeSurveyEntryValues() {
		String[] newVals;
		Survey[] surveys = allActiveSurveys();
		if (surveys == null)
			return new String[0];
		newVals = new String[surveys.length];
		for (int i = 0; i < surveys.length; i++)
			newVals[i] = Integer.toString(surveys[i].surveyId); 
		return newVals;
	}
	//returns the selected survey, if it still exists
	//Otherwise returns the latest survey
	public Survey selectedSurvey(Context ctx) {
		Survey s = null;
		Cursor c;

		// The stored selection must be a numeric string, since Integer.valueOf throws otherwise. A
		// value of 0 means no explicit selection, and the survey with the highest surveyId is
		// taken.
		int surveyId = Integer.valueOf(Settings.getSurveySelection());
		if (surveyId != 0) 
			c = database.rawQuery("SELECT rowid, name, description, displayOrder, surveyId FROM surveys WHERE surveyId = ?", new String[] {Integer.toString(surveyId)});
		else
			c = database.rawQuery("SELECT rowid, name, description, displayOrder, surveyId FROM surveys ORDER BY surveyId DESC", null);
		// If the selected survey is gone, the code falls back to the highest surveyId and stores
		// it as the new selection. Example: selection 12 was deleted and surveys 15 and 9 exist,
		// so survey 15 is returned and "15" is saved. With no surveys at all, null is returned and
		// the setting is left alone.
		if (!c.moveToNext()) {
			c.close();
			Survey[] surveys = allActiveSurveys();
			if (surveys != null && surveys.length > 0) {
				s = surveys[0];
				Settings.setSurveySelection(Integer.toString(s.surveyId));
			}
		} else {
			//get survey object
			s = new Survey();
			s.rowid        = c.getLong(0);
			s.name         = c.getString(1);
			s.description  = c.getString(2);
			s.displayOrder = c.getInt(3);
			s.surveyId     = c.getInt(4);
			c.close();
		}

		return s;
	}

	public void saveSurvey(Survey s) {
		// insert if the survey has no rowid yet, otherwise update
		if (s.rowid == 0) {
			//insert...
			database.execSQL("INSERT INTO surveys (name, description, displayOrder, surveyId) VALUES (?, ?, ?, ?)", new String[] {s.name, s.description, Integer.toString(s.displayOrder), Integer.toString(s.surveyId)});
			// The new rowid is found by querying again on surveyId; if several rows share that id,
			// the first match is taken. The update branch never changes surveyId.
			Cursor c = database.rawQuery("SELECT rowid FROM surveys WHERE surveyId = ?", new String[] {Integer.toString(s.surveyId)});
			if (c.moveToFirst()) {
				s.rowid = c.getLong(0);
				c.close();
			}
			c.close();
		} else {
			//update...
			database.execSQL("UPDATE surveys SET name = ?, description = ?, displayOrder = ? WHERE rowid = ?", new String[] {s.name, s.description, Integer.toString(s.displayOrder), Long.toString(s.rowid)});
		}
	}

	/**
	 * Null when no question has that questionId.
	 */
	public SurveyQuestion lookupSurveyQuestionWithId(String surveyQuestionId) {
		Cursor c = database.rawQuery("SELECT rowid, text, questionTypeCode, displayOrder, questionId, linkedSurveyId FROM surveyQuestions WHERE questionId = ?", new String[] {surveyQuestionId});
		SurveyQuestion sq = null;
		if (c.moveToNext()) {
			sq = new SurveyQuestion();
			sq.rowid = c.getLong(0);
			sq.text = c.getString(1);
			sq.questionTypeCode = c.getString(2);
			sq.displayOrder = c.getInt(3);
			sq.questionId = c.getInt(4);
			sq.linkedSurveyId = c.getInt(5);

			c.close();
		} else {
			c.close();
		}
		return sq;
	}

	/**
	 * Ordered by displayOrder. linkedSurveyId is copied from the passed survey, which equals the
	 * stored value because of the WHERE clause. Returns an empty array when the survey has no
	 * questions.
	 */
	public SurveyQuestion[] questionsForSurvey(Survey s) {
		Cursor c = database.rawQuery("SELECT rowid, text, questionTypeCode, displayOrder, questionId, linkedSurveyId FROM surveyQuestions WHERE linkedSurveyId = ? ORDER BY displayOrder", new String[] {Integer.toString(s.surveyId)});
		ArrayList<SurveyQuestion> questions = new ArrayList<SurveyQuestion>();
		while ( c.moveToNext() ) {
			SurveyQuestion newq  = new SurveyQuestion();
			newq.rowid  = c.getInt(0);
			newq.text  = c.getString(1);
			newq.questionTypeCode = c.getString(2);
			newq.displayOrder = c.getInt(3);
			newq.questionId = c.getInt(4);
			newq.linkedSurveyId = s.surveyId;

			questions.add(newq);								
		}

		c.close();

		return questions.toArray(new SurveyQuestion[questions.size()]);
	}

	public void saveSurveyQuestion (SurveyQuestion sq) {
		// insert if the question has no rowid yet, otherwise update
		if (sq.rowid == 0) {
			//insert...
			database.execSQL("INSERT INTO surveyQuestions (text, questionTypeCode, displayOrder, questionId, linkedSurveyId) VALUES (?, ?, ?, ?, ?)", new String[] {sq.text, sq.questionTypeCode, Integer.toString(sq.displayOrder), Integer.toString(sq.questionId), Integer.toString(sq.linkedSurveyId)});
			// Same insert-then-requery approach as saveSurvey, keyed by questionId; the update
			// leaves questionId and linkedSurveyId unchanged.
			Cursor c = database.rawQuery("SELECT rowid FROM surveyQuestions WHERE questionId = ?", new String[] {Integer.toString(sq.questionId)});
			if (c.moveToFirst()) {
				sq.rowid = c.getLong(0);
				c.close();
			}
			c.close();
		} else {
			//update...
			database.execSQL("UPDATE surveyQuestions SET text = ?, questionTypeCode = ?, displayOrder = ? WHERE rowid = ?", new String[] {sq.text, sq.questionTypeCode, Integer.toString(sq.displayOrder), Long.toString(sq.rowid)});
		}
	}

	public SurveyAnswer lookupSurveyAnswerWithId(String surveyAnswerId) {
		Cursor c = database.rawQuery("SELECT rowid, text, answerTypeCode, displayOrder, answerId, linkedQuestionId, linkedSurveyId FROM surveyAnswers WHERE answerId = ?", new String[] {surveyAnswerId});
		SurveyAnswer answer = null;
		if (c.moveToNext()) {
			answer = new SurveyAnswer();
			answer.rowid = c.getLong(0);
			answer.text = c.getString(1);
			answer.answerTypeCode = c.getString(2);
			answer.displayOrder = c.getInt(3);
			answer.answerId = c.getInt(4);
			answer.linkedQuestionId = c.getInt(5);
			answer.linkedSurveyId = c.getInt(6);

			c.close();
		} else {
			c.close();
		}
		return answer;
	}

	public void saveSurveyAnswer(SurveyAnswer sa) {
		// insert if the answer has no rowid yet, otherwise update
		if (sa.rowid == 0) {
			//insert...
			database.execSQL("INSERT INTO surveyAnswers (text, answerTypeCode, displayOrder, answerId, linkedQuestionId, linkedSurveyId) VALUES (?, ?, ?, ?, ?, ?)", new String[] {sa.text, sa.answerTypeCode, Integer.toString(sa.displayOrder), Integer.toString(sa.answerId), Integer.toString(sa.linkedQuestionId), Integer.toString(sa.linkedSurveyId)});
			// Same approach, keyed by answerId; the links to question and survey are set only on
			// insert.
			Cursor c = database.rawQuery("SELECT rowid FROM surveyAnswers WHERE answerId = ?", new String[] {Integer.toString(sa.answerId)});
			if (c.moveToFirst()) {
				sa.rowid = c.getLong(0);
				c.close();
			}
			c.close();
		} else {
			//update...
			database.execSQL("UPDATE surveyAnswers SET text = ?, answerTypeCode = ?, displayOrder = ? WHERE rowid = ?", new String[] {sa.text, sa.answerTypeCode, Integer.toString(sa.displayOrder), Long.toString(sa.rowid)});
		}
	}

	/**
	 * Returns the plain option list with no per-lead selection state.
	 */
	public SurveyAnswer[] answersForQuestion(SurveyQuestion sq) {
		return answersForQuestion(sq,null);
	}

	/**
	 * With a lead, each option also records whether the lead has an active answer row with that
	 * answer id, and any other-text stored for it. Returns null when the question has no options.
	 * Both joins filter on lead.rowid, the local id the answer tables store.
	 */
	public SurveyAnswer[] answersForQuestion(SurveyQuestion sq, Lead lead) {
		String query = null;
		String[] args = null;
		Cursor c;
		if (lead == null) {
			// no lead specified - select answers for the question only
			query = 
					"SELECT rowid, text, answerTypeCode, displayOrder, answerId, linkedQuestionId, linkedSurveyId " +
							"FROM surveyAnswers " +
							"WHERE linkedQuestionId = ? ORDER BY displayOrder";
			args = new String[] {
					Long.toString(sq.questionId)
			};
		} else {
			// we have a lead - also select whether the lead was previously answerd
			query = 
					"SELECT a.rowid, a.text, a.answerTypeCode, a.displayOrder, a.answerId, " +
							"       a.linkedQuestionId, a.linkedSurveyId, " +
							"       b.leadId, c.text " +
							"FROM surveyAnswers AS a " +
							"LEFT JOIN (SELECT leadId, value FROM lead_survey_answers WHERE leadId = ? AND deleted <> 1) AS b ON b.value=a.answerId " +
							"LEFT JOIN (SELECT linkedAnswerId, text FROM SurveyOtherAnswers where linkedLeadId = ?) as c ON c.linkedAnswerId=a.answerId " +
							"WHERE a.linkedQuestionId = ? " +
							"ORDER BY a.displayOrder";
			args = new String[] {
					Long.toString(lead.rowid),
					Long.toString(lead.rowid),
					Long.toString(sq.questionId)
			};
		}
		c     = database.rawQuery(query, args);
		SurveyAnswer[] answers = null;

		if( c.getCount() == 0 ){
			// no answers
			c.close();
		} else {
			// Sized from getCount and filled by cursor position, so the array keeps the
			// displayOrder sequence.
			answers = new SurveyAnswer[c.getCount()];                                                               
			//add elements from cursors to select list array
			while ( c.moveToNext() ) {
				SurveyAnswer answer = new SurveyAnswer();
				answer.rowid           = c.getLong(0); 
				answer.text            = c.getString(1);
				answer.answerTypeCode  = c.getString(2);
				answer.displayOrder    = c.getInt(3);
				answer.answerId        = c.getInt(4);
				answer.linkedQuestionId= c.getInt(5);
				answer.linkedSurveyId  = c.getInt(6);
				if (lead != null) {
					// #7 is the leadId if the lead selected this answer (from lead_survey_answers)
					answer.setSelected(!c.isNull(7));
					// Null when the lead has no other-text for this option, since the second join
					// is a LEFT JOIN.
					answer.setOtherAnswer(c.getString(8));
				}
				answers[c.getPosition()] = answer;
			}
			c.close();
		}
		return answers;
	}

	/**
	 * Single-choice save. If the same answer is already active, nothing changes. Otherwise every
	 * active answer for this question and lead is soft-deleted before the new one is inserted,
	 * which leaves exactly one active row.
	 */
	public void saveSingleAnswer(SurveyQuestion question, SurveyAnswer answer, Lead l) {
		Cursor c = database.rawQuery("SELECT rowid FROM lead_survey_answers WHERE linkedQuestionId = ? AND value = ? AND leadId = ? AND deleted <> 1", new String[] {Long.toString(question.questionId), Long.toString(answer.answerId), Long.toString(l.rowid)});
		if (c.moveToNext()) {
			c.close(); // setting data again... nothing to do
		} else {
			c.close();
			// finish any open transaction before writing the new answer
			if ( database.inTransaction() || database.isReadOnly() || database.isDbLockedByOtherThreads() || database.isDbLockedByCurrentThread() ) {
				database.setTransactionSuccessful();
				database.endTransaction();
			}
			// A soft delete rather than DELETE, so rows that already carry a sysRowStamp are still
			// picked up by surveyAnswersToBeSynced with deleted set.
			database.execSQL("UPDATE lead_survey_answers SET deleted = 1 WHERE linkedQuestionId = ? AND leadId = ?", new String[] {Long.toString(question.questionId), Long.toString(l.rowid)});
			database.execSQL("INSERT INTO lead_survey_answers (leadId, questionName, value, linkedQuestionId, deleted) VALUES (?, ?, ?, ?, ?)", new String[] {Long.toString(l.rowid), question.text, Long.toString(answer.answerId), Long.toString(question.questionId), Integer.toString(0)});
		}
	}

	/**
	 * Resolves the first active stored value to its answer definition. Returns null if nothing is
	 * stored or the answer id no longer exists.
	 */
	public SurveyAnswer existingSingleAnswer(SurveyQuestion question, Lead l)
	{
		SurveyAnswer result = null;
		Cursor c = database.rawQuery("SELECT value FROM lead_survey_answers WHERE linkedQuestionId = ? AND leadId = ? AND deleted <> 1", new String[] {Long.toString(question.questionId), Long.toString(l.rowid)});
		if (c.moveToNext()) {
			String answerId = c.getString(0);
			c.close();
			result = surveyAnswer(answerId);
		} else {
			c.close();
		}
		return result;
	}

	/**
	 * A stored value that no longer matches any surveyAnswers row is left out.
	 */
	public SurveyAnswer[] existingMultipleAnswers(SurveyQuestion question, Lead l)
	{
		// Reads every active value the lead stored for the question, in whatever order the query
		// returns.
		Cursor c = database.rawQuery("SELECT value FROM lead_survey_answers WHERE linkedQuestionId = ? AND leadId = ? AND deleted <> 1", new String[] {Long.toString(question.questionId), Long.toString(l.rowid)});
		ArrayList<SurveyAnswer> temp = new ArrayList<SurveyAnswer>(c.getCount());
		while (c.moveToNext()) {
			SurveyAnswer answer = surveyAnswer(c.getString(0));
			if (answer != null) temp.add(answer);
		}
		c.close();
		return temp.toArray(new SurveyAnswer[temp.size()]);
	}
	/**
	 * Appends a separator after every text, including the last, e.g. "Red, Blue, "; returns an
	 * empty string when nothing is selected.
	 */
	public String multipleChoiceStringSelection(SurveyQuestion sq, Lead l) {
		SurveyAnswer[] answers = existingMultipleAnswers(sq, l);
		StringBuilder temp = new StringBuilder();
		for (SurveyAnswer answer : answers) {
			temp.append(answer.text + ", ");
		}
		return temp.toString();
	}
	/**
	 * Null when no surveyAnswers row has that id.
	 */
	public SurveyAnswer surveyAnswer(String answerId) {
		String query = "SELECT rowid, text, answerTypeCode, displayOrder, answerId, linkedQuestionId, linkedSurveyId "
				+ "FROM surveyAnswers WHERE answerId = ?";
		Cursor c = database.rawQuery(query, new String[] {answerId});
		SurveyAnswer answer = null;
		if( c.getCount()==0 ){
			//do nothing                                                                                            
			c.close();
		}
		else if ( c.moveToNext() ){
			answer = new SurveyAnswer();
			answer.rowid           = c.getLong(0); 
			answer.text            = c.getString(1);
			answer.answerTypeCode  = c.getString(2);
			answer.displayOrder    = c.getInt(3);
			answer.answerId        = c.getInt(4);
			answer.linkedQuestionId= c.getInt(5);
			answer.linkedSurveyId  = c.getInt(6);
			c.close();
		}
		return answer;
	}

	/**
	 * Overwrites the value of the lead's active row for this question. When no active row exists
	 * nothing is written, so the row has to come from one of the other save methods first.
	 */
	public void saveOpenAnswer(SurveyQuestion question, String answer, Lead l) {
		Cursor c = database.rawQuery("SELECT rowid FROM lead_survey_answers WHERE linkedQuestionId = ? AND leadId = ? AND deleted <> 1", new String[] {Long.toString(question.questionId), Long.toString(l.rowid)});
		if (c.moveToNext()) {
			database.execSQL("UPDATE lead_survey_answers SET value = ? WHERE rowid = ?", new String[] {answer, Long.toString(c.getLong(0))});
			c.close();
		} else {
			c.close();
		}
	}

	/**
	 * Unchecking soft-deletes the active row for this answer and deletes all other-text rows for
	 * the question and lead. Checking with an existing row overwrites the text. Checking without
	 * one inserts both the answer row and the text, but only when otherValue is non-null.
	 * Unchecking when no row exists does nothing.
	 */
	public void saveOtherAnswer(SurveyAnswer answer, SurveyQuestion question, String otherValue, Lead l, boolean isChecked) {
		Cursor c = database.rawQuery("SELECT rowid FROM lead_survey_answers WHERE linkedQuestionId = ? AND leadId = ? AND value = ? AND deleted <> 1", new String[] {Long.toString(question.questionId), Long.toString(l.rowid), Long.toString(answer.answerId)});
		boolean foundExisting = false;

		while (c.moveToNext()) {
			foundExisting = true;
			if (!isChecked) {
				database.execSQL("UPDATE lead_survey_answers SET deleted = 1 WHERE rowid = ?", new String[] {Long.toString(c.getLong(0))});
				database.execSQL("DELETE FROM surveyOtherAnswers WHERE linkedLeadId = ? AND linkedQuestionId = ?", new String[] {Long.toString(l.rowid), Long.toString(question.questionId)});
			} else {
				//If there is an existing answer, then we just overwrite it...
				database.execSQL("UPDATE surveyOtherAnswers SET text = ? WHERE linkedLeadId = ? AND linkedQuestionId = ?", new String[] {otherValue, Long.toString(l.rowid), Long.toString(question.questionId)});
			}
		}
		c.close();
		if (!foundExisting && isChecked && otherValue != null) {
			database.execSQL("INSERT INTO lead_survey_answers (questionName, leadId, value, linkedQuestionId, deleted) VALUES (?, ?, ?, ?, ?)", new String[] {question.text, Long.toString(l.rowid), Long.toString(answer.answerId), Long.toString(question.questionId), Long.toString(0)});
			database.execSQL("INSERT INTO surveyOtherAnswers (linkedLeadId, text, linkedAnswerId, linkedQuestionId) VALUES (?, ?, ?, ?)", new String[] {Long.toString(l.rowid), otherValue, Long.toString(answer.answerId), Long.toString(question.questionId)});
		}
	}

	public void insertOrUpdateExistingOther(String otherValue, SurveyQuestion sq, Lead l) {
		// Finds the question's open option (answerTypeCode 'OPN') and replaces the lead's
		// other-text for the question with one row linked to it. No lead_survey_answers row is
		// written, and otherAnswer returns only text backed by an active answer row. Nothing
		// happens when the question has no open option.
		Cursor c = database.rawQuery("SELECT answerId FROM surveyAnswers WHERE linkedQuestionId = ? AND answerTypeCode = 'OPN'", new String[] {Long.toString(sq.questionId)});
		if (c.moveToNext()) {
			database.execSQL("DELETE FROM surveyOtherAnswers WHERE linkedLeadId = ? AND linkedQuestionId = ?", new String[] {Long.toString(l.rowid), Long.toString(sq.questionId)});
			database.execSQL("INSERT INTO surveyOtherAnswers (linkedLeadId, text, linkedQuestionId, linkedAnswerId) VALUES (?, ?, ?, ?)", new String[] {Long.toString(l.rowid), otherValue, Long.toString(sq.questionId), Long.toString(c.getLong(0))});
			c.close();
		} else {
			c.close();
		}
	}

	/**
	 * Returns the lead's other-text for the question's first open option. The result is null if
	 * there is no open option or no active answer row backs the text.
	 */
	public String openAnswerToQuestion(SurveyQuestion q, Lead l) {
		String result = null;
		Cursor c = database.rawQuery("SELECT answerId FROM surveyAnswers WHERE linkedQuestionId = ? AND answerTypeCode = 'OPN'", new String[] {Long.toString(q.questionId)});
		if (c.moveToNext()) {
			String surveyAnswerId = c.getString(0);
			c.close();
			result = otherAnswer(lookupSurveyAnswerWithId(surveyAnswerId), l);
		} else {
			c.close();
		}
		return result;
	}

	public void updateMultipleChoiceAnswer(SurveyQuestion question, SurveyAnswer answer, Lead l, boolean isChecked) {
		// mark the lead's answers to this question whose survey answer no longer exists as deleted
		database.execSQL("UPDATE lead_survey_answers set deleted = 1 where rowid in (select lead_survey_answers.rowid from lead_survey_answers left outer join surveyanswers on surveyanswers.answerid = lead_survey_answers.value where lead_survey_answers.linkedQuestionId = ? and lead_survey_answers.leadId = ? and lead_survey_answers.deleted = 0 and surveyanswers.answerid is null)", new String[] {Long.toString(question.questionId), Long.toString(l.rowid)});
		// Toggles the given option: unchecking soft-deletes its active row, and checking inserts
		// one only when none is active, so repeating the same call changes nothing more.
		Cursor c = database.rawQuery("SELECT rowid FROM lead_survey_answers WHERE linkedQuestionId = ? AND value = ? AND leadId = ? AND deleted <> 1", new String[] {Long.toString(question.questionId), Long.toString(answer.answerId), Long.toString(l.rowid)});

		if (c.moveToNext()) {
			if (!isChecked) {
				long rowID = c.getLong(0);
				database.execSQL("UPDATE lead_survey_answers SET deleted = 1 WHERE rowid = ?", new String[] {Long.toString(rowID)});
			}
			c.close();
		} else {
			if (isChecked) {
				database.execSQL("INSERT INTO lead_survey_answers (leadId, questionName, value, linkedQuestionId, deleted) VALUES (?, ?, ?, ?, ?)", new String[] {Long.toString(l.rowid), question.text, Long.toString(answer.answerId), Long.toString(question.questionId), Long.toString(0)});
			}
			c.close();
		}
	}

	/**
	 * Builds the upload list. Both queries drop rows whose answer id no longer matches a
	 * surveyAnswers row, rows of errored leads, and rows of leads whose leadId is 0. With
	 * withAllLeads false, rows of leads already marked synced are dropped as well. Deleted rows
	 * that already have a sysRowStamp are included, so the deletion itself is reported.
	 */
	public LeadSurveyAnswer[] surveyAnswersToBeSynced(boolean withAllLeads) {
		Cursor c = null;
		if (withAllLeads) {
			// answers of all leads
			String query =
					"SELECT " +
							"lead_survey_answers.rowid, " +//0
							"connectKey, " +//1
							"value, " +//2
							"deleted, " +//3
							"sysRowStamp, " +//4
							"lead_survey_answers.linkedQuestionId, " +//5
							"leads.leadId, " +//6
							"surveyLeadId, " +//7
							"answerTypeCode " +//8
							"FROM lead_survey_answers " +
							"	INNER JOIN leads ON leads.rowid = lead_survey_answers.leadId " +
							"	INNER JOIN surveyAnswers ON value = surveyAnswers.answerId " +
							"WHERE lead_survey_answers.linkedQuestionId IS NOT NULL AND " + // skip answers without a linkedQuestionId
							"	NOT (sysRowStamp IS NULL AND deleted = 1) AND " + // skip answers deleted before they were ever synced
							"	leads.errored <> 1 AND " +
							"	leads.leadId <> 0";

			c = database.rawQuery(query, null);
		} else {
			// answers of unsynced leads only
			String query =
					"SELECT " +
							"lead_survey_answers.rowid, " +//0
							"connectKey, " +//1
							"value, " +//2
							"deleted, " +//3
							"sysRowStamp, " +//4
							"lead_survey_answers.linkedQuestionId, " +//5
							"leads.leadId, " +//6
							"surveyLeadId, " +//7
							"answerTypeCode " +//8
							"FROM lead_survey_answers " +
							"	INNER JOIN leads ON leads.rowid = lead_survey_answers.leadId " +
							"	INNER JOIN surveyAnswers ON value = surveyAnswers.answerId " +
							"WHERE lead_survey_answers.linkedQuestionId IS NOT NULL AND " + // skip answers without a linkedQuestionId
							"	NOT (sysRowStamp IS NULL AND deleted = 1) AND " + // skip answers deleted before they were ever synced
							"	leads.synced <> 1 AND " +
							"	leads.errored <> 1 AND " +
							"	leads.leadId <> 0";

			c = database.rawQuery(query, null);
		}
		// Sized from getCount and filled by cursor position; the array is empty, not null, when
		// nothing qualifies.
		LeadSurveyAnswer[] answerArray = new LeadSurveyAnswer[c.getCount()];
		while (c.moveToNext()) {
			LeadSurveyAnswer answer = new LeadSurveyAnswer();
			answer.rowid = c.getLong(0);
			answer.leadConnectKey = c.getString(1);
			answer.answer = c.getString(2);
			answer.deleted = c.getInt(3) == 1;
			answer.sysRowStamp = c.getString(4);
			answer.linkedQuestionId = c.getString(5);
			answer.leadId = c.getString(6);
			answer.surveyLeadId = c.getString(7);
			answer.answerTypeCode = c.getString(8);

			answerArray[c.getPosition()] = answer;
		}
		c.close();
		return answerArray;
	}

	/**
	 * Stores the sysRowStamp and surveyLeadId from a sync. Once sysRowStamp is set, a later soft
	 * delete of this row is still selected by surveyAnswersToBeSynced.
	 */
	public void updateLeadSurveyAnswer(LeadSurveyAnswer lsa) {
		database.execSQL("UPDATE lead_survey_answers SET sysRowStamp = ?, surveyLeadId = ? WHERE rowid = ?", new String[] {lsa.sysRowStamp, lsa.surveyLeadId, Long.toString(lsa.rowid)});
	}

	/**
	 * Removes the lead's other-text for one option; the matching lead_survey_answers row is not
	 * changed.
	 */
	public void removeOtherAnswerForAnswer(SurveyAnswer answer, Lead lead) {
		database.execSQL("DELETE FROM surveyOtherAnswers WHERE linkedAnswerId = ? AND linkedLeadId = ?", new String[] {Integer.toString(answer.answerId), Long.toString(lead.rowid)});
	}

	public void markLeadsSynced() {
		// Marks every lead that is not errored. Rows whose errored is NULL fail the comparison and
		// stay unsynced.
		database.execSQL("UPDATE leads SET synced = 1 WHERE 1 AND errored <> 1");
	}
	public void markLeadsSynced(String connectKey) {
		// Marks the lead with this key whatever its errored flag.
		database.execSQL("UPDATE leads SET synced = 1 WHERE connectKey = ?", new String[] {connectKey});
	}

	public String otherAnswer(SurveyAnswer linkedAnswer, Lead lead) {
		// Only return text answer if lead/answer mapping still exists!			
		String result = null;
		// The inner join requires an active lead_survey_answers row with the same answer id for
		// the same lead; other-text without such a row is ignored.
		Cursor c = database.rawQuery("SELECT text FROM surveyOtherAnswers INNER JOIN lead_survey_answers ON lead_survey_answers.leadId = surveyOtherAnswers.linkedLeadId AND lead_survey_answers.value = surveyOtherAnswers.linkedAnswerId WHERE surveyOtherAnswers.linkedAnswerId = ? AND surveyOtherAnswers.linkedLeadId = ? and lead_survey_answers.deleted <> 1", new String[] {Integer.toString(linkedAnswer.answerId), Long.toString(lead.rowid)});
		if (c.moveToNext()) {
			result = c.getString(0);
			c.close();

		} else {
			c.close();
		}
		return result;
	}

	public String otherAnswerWithConnectKey(String linkedAnswerId, String connectKey)
	{
		// Returns "" when no lead has the key; otherwise returns otherAnswer's result, which may
		// be null.
		String result = "";
		SurveyAnswer ans = lookupSurveyAnswerWithId(linkedAnswerId);
		Lead l = lookupLeadByConnectKey(connectKey);
		if (null != l) {
			result = otherAnswer(ans, l);
		}
		return result;
	}

	public boolean hasSelectedAnswerForLead(SurveyAnswer linkedAnswer, Lead lead) {
		boolean result = false;
		// Matches on the answer id alone, across all questions, against any active row of the
		// lead.
		Cursor c = database.rawQuery("SELECT rowid FROM lead_survey_answers WHERE value = ? AND leadId = ? AND deleted <> 1", new String[] {Integer.toString(linkedAnswer.answerId), Long.toString(lead.rowid)});
		if (c.moveToNext()) {
			result = true;
			c.close();
		} else {
			c.close();
		}
		return result;
	}

	public List<String> getInitials()
	{
		ArrayList<String> initials = new ArrayList<String>();

		// Distinct uppercase first letters of the contacts' last names; for example "smith" and
		// "Stone" both give "S". No ordering is applied.
		Cursor c = database.rawQuery("select distinct upper(substr(lastname,1,1)) from contacts where lastname is not null and length(lastname) > 0", null);
		while (c.moveToNext()) {
			initials.add(c.getString(0));
		}
		c.close();
		return initials;
	}

	public void saveLeadLastInitial(Long rowid, String initial)
	{
		// Stores the initial in lastName, which takes the lead out of pendingLeads.
		if (rowid > 0) {
			ContentValues values = new ContentValues();
			values.put("lastName", initial);
			database.update("leads", values, "rowid=?", new String[] { Long.toString(rowid) });
		}
	}

	public void deleteLead(Long rowid) {
		// Deletes only the leads row; rows in other tables keyed to it are not touched.
		database.execSQL("DELETE FROM leads WHERE rowid = ?", new String[] { Long.toString(rowid) });
	}

	public void saveAddress(Address address) {
		ContentValues values = new ContentValues();
		values.put("leadRowId", address.leadRowId);
		values.put("address1", address.address1);
		values.put("address2", address.address2);
		values.put("address3", address.address3);
		values.put("city", address.city);
		values.put("country", address.country);
		values.put("state", address.state);
		values.put("stateName", address.stateName);
		values.put("zipCode", address.zipCode);
		// Inserts when rowid is 0 and records the returned id in the address; otherwise updates
		// that row.
		if (address.rowid == 0) {
			address.rowid = database.insert("lead_address", null, values);
		} else {
			database.update("lead_address", values, "rowid=?", new String[] { Long.toString(address.rowid) });
		}
	}

	public Address lookupAddress(long leadRowId) {
		Address result = null;
		// Returns the first address row for the lead, or null when it has none.
		Cursor c = database.rawQuery("SELECT rowid, leadRowId, address1, address2, address3, city, country, state, stateName, zipCode FROM lead_address WHERE leadRowId = ?", new String[] {Long.toString(leadRowId)});
		if ( ! c.moveToFirst()) {
			// no address
			c.close();
		} else {
			result = new Address();
			result.rowid     = c.getLong(0);
			result.leadRowId     = c.getLong(1);
			result.address1 = c.getString(2);
			result.address2 = c.getString(3);
			result.address3 = c.getString(4);
			result.city = c.getString(5);
			result.country = c.getString(6);
			result.state = c.getString(7);
			result.stateName = c.getString(8);
			result.zipCode = c.getString(9);
			c.close();
		}
		return result;
	}

    public String getSecureContactPayload(String connectKey) {
        String result = null;
        // line breaks are stripped from the key before the lookup
        Cursor c = database.rawQuery(String.format("SELECT payLoad FROM %s WHERE id = ?",
                TABLE_SECURE_CONTACT), new String[]{connectKey.replaceAll("\\n", "").replaceAll("\\r","")});
        if (c.moveToFirst()) {
            result = c.getString(0);
        }
        c.close();
        return result;
    }

    public void addConfigSetting(String keyName, String itemValue) {
        ContentValues values = new ContentValues();
        values.put("keyName", keyName);
        values.put("itemValue", itemValue);
        // Always inserts a new row, even when the key already exists.
        database.insert("config_setting", null, values);
    }

    /**
     *
     * @return The array of secure field names from the config settings
     * Default is null if we can't find any
     */
    public String[] getSecureFieldList() {
        String[] result = null;
        // Takes the first row the query yields. The value is split on commas without trimming, so
        // "a, b" gives "a" and " b".
        Cursor c = database.rawQuery("SELECT itemValue FROM config_setting WHERE keyName = ?", new String[]{"SecureFieldList"});
        if (c.moveToFirst()) {
            String securefieldList = c.getString(0);
            c.close();
            result = securefieldList.split(",");
        } else {
            c.close();
        }
        return result;
    }

    /**
     *
     * @return Number of secure contacts
     */
    public int getSecureContactCount() {
        // Counts every row in the secure contact table; duplicate ids are each counted.
        Cursor c = database.rawQuery(String.format("SELECT count(*) FROM %s", TABLE_SECURE_CONTACT),
                null);
        c.moveToFirst();
        int result = c.getInt(0);
        c.close();
        return result;
    }

}
