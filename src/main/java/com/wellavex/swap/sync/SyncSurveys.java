/*
 * Keeps the device's surveys and lead survey answers in step with the server for one show, through
 * three separate calls. downloadSurvey fetches survey definitions changed since a stored cursor
 * and mirrors them, with their questions and answer choices, into the local database.
 * uploadSurveyAnswer sends locally changed lead answers and writes the server's ids and stamps
 * back. downloadSurveyAnswer pages in answers changed elsewhere. Each method sets the show's
 * lastSyncBad flag on failure and sets deactivated when the server rejects the credentials or the
 * activation; downloadSurveyAnswer stops paging once lastSyncBad is set.
 */
package com.wellavex.swap.sync;

import android.content.Context;
import android.database.Cursor;

import com.wellavex.swap.API;
import com.wellavex.swap.Lead;
import com.wellavex.swap.LeadSurveyAnswer;
import com.wellavex.swap.Show;
import com.wellavex.swap.ShowDatabase;
import com.wellavex.swap.Survey;
import com.wellavex.swap.SurveyAnswer;
import com.wellavex.swap.SurveyQuestion;
import com.wellavex.swap.Utils;

import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncSurveys extends SyncBase {
	
	/**
	 * Exception texts thrown to the caller; each one names the stage that failed: download, local
	 * update, local read or upload.
	 */
	final String MESSAGE_FAILED_DOWNLOAD_SURVEYS = "Failed to download surveys.";
	final String MESSAGE_FAILED_UPDATE_SURVEYS_ON_DEVICE = "Failed to update surveys on the device.";
	final String MESSAGE_FAILED_ACCESS_SURVEYS_ON_DEVICE = "Failed to access surveys on the device.";
	final String MESSAGE_FAILED_UPLOAD_SURVEYS_TO_SERVER = "Failed to upload surveys.";
	
	final String MESSAGE_FAILED_DOWNLOAD_SURVEY_ANSWERS = "Failed to download survey answers.";
	final String MESSAGE_FAILED_UPDATE_SURVEY_ANSWERS_ON_DEVICE = "Failed to update survey answers on the device.";

	/**
	 * Key under which the survey download keeps its since cursor; answer downloads keep a separate
	 * cursor under the key Survey.
	 */
	static final String SURVEY_QUESTION_SINCE = "SurveyQuestion";
	
	public SyncSurveys(Context context, Show show) {
		super(context, show);
	}
	
	/**
	 * Fetches surveys changed since the stored cursor and applies them in one transaction. A
	 * server message about invalid credentials or lost activation sets deactivated and returns
	 * without throwing; any other message, a failed call or a null response throws.
	 */
	public void downloadSurvey(int timeout) throws Exception{
		JSONObject surveyReponse = null;
		ShowDatabase db = ShowDatabase.getActiveDatabase(context);
		try{
			surveyReponse = API.getSurveys(context, show.activationCode, show.connectKey, db.nextSinceValue(SURVEY_QUESTION_SINCE), timeout);
		}catch(Exception ex){
			show.lastSyncBad = true;
			throw new Exception(MESSAGE_FAILED_DOWNLOAD_SURVEYS);
		}
		
		if(surveyReponse==null){
			show.lastSyncBad = true;
			throw new Exception(noInternetConnectivityMessage);
		}
		
		if(Utils.hasMessage(surveyReponse)){
			show.lastSyncBad = true;
			if(Utils.hasInvalidCredentialMessage(surveyReponse) || Utils.hasNoLongerAvtivatedMessage(surveyReponse))
				show.deactivated = true;
			else
				throw new Exception(MESSAGE_FAILED_DOWNLOAD_SURVEYS);
		}else{
			JSONArray surveyJSONArray = null;
			
			if(surveyReponse.has("Surveys"))
				surveyJSONArray = surveyReponse.getJSONArray("Surveys");
			
			// A response without a Surveys array leaves both the database and the cursor
			// untouched.
			if(surveyJSONArray != null){
				try {
					// All saves, all deletes and the new cursor share one transaction, so a
					// failure anywhere rolls back the whole batch and the next call asks again
					// from the old cursor.
					db.getDatabase().beginTransaction();
					
					for (int index = 0; index < surveyJSONArray.length(); index++) {
						JSONObject surveyJSON = surveyJSONArray.getJSONObject(index);
						
						// An entry without IsActive, or with it false, counts as inactive and is
						// deleted locally by its id; questions and answers below follow the same
						// rule.
						if(surveyJSON.has("IsActive") && surveyJSON.getBoolean("IsActive")){
							Survey s = db.lookupSurveyWithId(surveyJSON.getString("SurveyID"));
							// Existing rows are updated in place; only new ones take their id from
							// the JSON.
							if(s==null){
								s = new Survey();
								s.surveyId = surveyJSON.getInt("SurveyID");
							}
							
							s.name = surveyJSON.getString("Name");
							s.description = surveyJSON.has("Description")?surveyJSON.getString("Description"):"";
							s.displayOrder = surveyJSON.getInt("DisplayOrder");
							
							db.saveSurvey(s);
							
							if(surveyJSON.has("SurveyQuestions")){
								JSONArray questionArray = surveyJSON.getJSONArray("SurveyQuestions");
								SurveyQuestion sq = null;
								
								for(int qIndex=0; qIndex<questionArray.length(); qIndex++){
									JSONObject questionJSON = questionArray.getJSONObject(qIndex);
									
									if(questionJSON.has("IsActive") && questionJSON.getBoolean("IsActive")){
										// sq is the question being processed, and each answer
										// below is linked to it and to the enclosing survey s.
										sq = db.lookupSurveyQuestionWithId(questionJSON.getString("SurveyQuestionID"));
										if(sq==null){
											sq = new SurveyQuestion();
											sq.questionId = questionJSON.getInt("SurveyQuestionID");
										}

										sq.text = questionJSON.getString("Text");
										sq.questionTypeCode = questionJSON.getString("SurveyQuestionTypeCode");
										sq.displayOrder = questionJSON.getInt("DisplayOrder");
										sq.linkedSurveyId = s.surveyId;
										
										db.saveSurveyQuestion(sq);
										
										if(questionJSON.has("SurveyAnswers")){
											JSONArray questionAnswers = questionJSON.getJSONArray("SurveyAnswers");
											SurveyAnswer sa = null;
											
											for(int aIndex=0; aIndex<questionAnswers.length(); aIndex++){
												JSONObject answerJSON = questionAnswers.getJSONObject(aIndex);
											
												if(answerJSON.has("IsActive") && answerJSON.getBoolean("IsActive")){
													sa = db.lookupSurveyAnswerWithId(answerJSON.getString("SurveyAnswerID"));
													if(sa==null){
														sa = new SurveyAnswer();
														sa.answerId = answerJSON.getInt("SurveyAnswerID");
													}
													
													sa.text = answerJSON.getString("Text");
													sa.answerTypeCode = answerJSON.getString("SurveyAnswerTypeCode");
													sa.displayOrder = answerJSON.getInt("DisplayOrder");
													sa.linkedQuestionId = sq.questionId;
													sa.linkedSurveyId = s.surveyId;
													
													db.saveSurveyAnswer(sa);
												}else
													db.deleteSurveyQuestionAnswerWithId(answerJSON.getString("SurveyAnswerID"));
											}
										}
									}else
										db.deleteSurveyQuestionWithId(questionJSON.getString("SurveyQuestionID"));
								}
							}
						}else
							db.deleteSurveyWithId(surveyJSON.getString("SurveyID"));
					}
					// The cursor is saved only after every survey in the batch has been applied; a
					// missing NextSinceValue throws and rolls the batch back.
					db.saveNextSinceValue(surveyReponse.getString("NextSinceValue"),SURVEY_QUESTION_SINCE);
					db.getDatabase().setTransactionSuccessful();
				} catch (Exception exception) {
					show.lastSyncBad = true;
					throw new Exception(MESSAGE_FAILED_UPDATE_SURVEYS_ON_DEVICE);
				} finally {
					db.getDatabase().endTransaction();
				}
			}
		}
	}
	
	/**
	 * Uploads the pending lead answers chosen by surveyAnswersToBeSynced with the
	 * isSyncWithAllLead flag; nothing is sent when none are pending. The provider builds the body
	 * while the request is written, and the response is then matched back to local rows by
	 * ClientID.
	 */
	public void uploadSurveyAnswer(boolean isSyncWithAllLead, int timeout) throws Exception{
		final LeadSurveyAnswer[] answersToSync = ShowDatabase.getActiveDatabase(context).surveyAnswersToBeSynced(isSyncWithAllLead);
		ShowDatabase db = ShowDatabase.getActiveDatabase(context);
		
		if(answersToSync.length>0){
			JSONObject surveyAnswerResponse = null;	
			
			API.JSONDataProvider dataProvider = new API.JSONDataProvider() {
				
				@Override
				public void provideJSONDataInOutputStream(OutputStream out) throws Exception {

					try {
						JSONArray jsonSurveyLeadsArray = null;
						JSONObject jsonObject = null;
						db.getDatabase().beginTransaction();
						jsonSurveyLeadsArray = new JSONArray();
						
						// Each row is sent with its local rowid as ClientID so the server's reply
						// can be tied back to it. A row never stamped by the server goes with
						// Stamp 0, and a deleted row carries the Delete marker.
						for (LeadSurveyAnswer ats : answersToSync) {
							
							JSONObject surveyLeadObject = new JSONObject();
							
							surveyLeadObject.put("LeadID", ats.leadId);
							surveyLeadObject.put("SurveyAnswerID", ats.answer);
							
							if(ats.deleted)
								surveyLeadObject.put("Delete", "deleteMe");
							
							if(ats.surveyLeadId != null && ats.surveyLeadId.length()>0)
								surveyLeadObject.put("SurveyLeadID", ats.surveyLeadId);
							
							surveyLeadObject.put("Stamp", ats.sysRowStamp != null ? ats.sysRowStamp : "0");
							surveyLeadObject.put("ClientID", Long.toString(ats.rowid));

							// Open answers, with type code OPN, also send their free text, looked
							// up by answer id and the lead's connect key; deleted rows skip it.
							if(ats.answerTypeCode != null && ats.answerTypeCode.equals("OPN") && !ats.deleted)
								surveyLeadObject.put("AnswerText", ShowDatabase.getActiveDatabase(context).otherAnswerWithConnectKey(ats.answer, ats.leadConnectKey));
							
							jsonSurveyLeadsArray.put(surveyLeadObject);
						}
						jsonObject = new JSONObject();
						jsonObject.put("SurveyLeads", jsonSurveyLeadsArray);
						out.write(jsonObject.toString().getBytes());
					} catch (Exception exception) {
						show.lastSyncBad = true;
						throw new Exception(MESSAGE_FAILED_ACCESS_SURVEYS_ON_DEVICE);
					}finally{
						db.getDatabase().endTransaction();
					}
				}
			};
		
			try{
				surveyAnswerResponse = API.saveSurveyAnswers(context, show.activationCode, show.connectKey, dataProvider, timeout);
			}catch (Exception exception) {
				show.lastSyncBad = true;
				throw new Exception(MESSAGE_FAILED_UPLOAD_SURVEYS_TO_SERVER);
			}			
			
			// A null response always throws. A message response throws unless it reports invalid
			// credentials or lost activation, in which case only deactivated is set.
			if(surveyAnswerResponse==null || (surveyAnswerResponse != null && Utils.hasMessage(surveyAnswerResponse))){
				show.lastSyncBad = true;
				if(surveyAnswerResponse==null || (!Utils.hasInvalidCredentialMessage(surveyAnswerResponse) && !Utils.hasNoLongerAvtivatedMessage(surveyAnswerResponse)))
					throw new Exception(MESSAGE_FAILED_UPLOAD_SURVEYS_TO_SERVER);
				else
					show.deactivated = true;
			}
			
			try {
				JSONArray surveyLeadsArray = surveyAnswerResponse.getJSONArray("SurveyLeads");
				JSONObject responseObject = null;
				
				if(surveyLeadsArray != null){
					// Ends any transaction still open on the connection so that the write-back
					// starts in a fresh one.
					if (db.getDatabase().inTransaction() ){
						db.getDatabase().endTransaction();
					}
					db.getDatabase().beginTransaction();
					for(int i=0; i<surveyLeadsArray.length(); i++){
						responseObject = surveyLeadsArray.getJSONObject(i);
						
						// A per-row error from the server is only printed to standard output and
						// leaves that local row unchanged.
						if(responseObject.has("Messages")){
							JSONObject messageJSON = responseObject.getJSONArray("Messages").getJSONObject(0);
							
							System.out.println("API Error, ID: " + messageJSON.getInt("MessageID") + " - Message: " + messageJSON.getString("MessageText"));
						}else{
							// For example, a reply with ClientID 42 stores its SurveyLeadID and
							// Stamp on local row 42.
							db.getDatabase().execSQL("UPDATE lead_survey_answers SET surveyLeadId = ?, sysRowStamp = ? WHERE rowid = ?", 
													 new String[]{responseObject.getString("SurveyLeadID"), responseObject.getString("Stamp"), responseObject.getString("ClientID")});
							// A deletion the server took is dropped here.
							for (LeadSurveyAnswer ats : answersToSync)
								if (ats.deleted && Long.toString(ats.rowid).equals(responseObject.getString("ClientID")))
									db.getDatabase().execSQL("DELETE FROM lead_survey_answers WHERE rowid = ?", new String[]{Long.toString(ats.rowid)});
						}
					}
					
					// Runs after the write-back, so rows deleted before the server ever had them
					// are dropped; other deleted rows wait until the server takes their deletion.
					db.getDatabase().execSQL("DELETE FROM lead_survey_answers WHERE deleted = 1 AND sysRowStamp IS NULL");
					// The write-back and the deletions are committed only when this line is
					// reached; an exception before it rolls them back.
					db.getDatabase().setTransactionSuccessful();
				}
			}catch (Exception exception) {
				show.lastSyncBad = true;
				throw new Exception(MESSAGE_FAILED_UPDATE_SURVEYS_ON_DEVICE);
			}finally{
				// The parsing above can throw before the transaction begins.
				if (db.getDatabase().inTransaction())
					db.getDatabase().endTransaction();
			}
		}
	}
	
	/**
	 * Pulls answers changed on the server page by page from the cursor stored under Survey, using
	 * one transaction per page. The loop ends on a short page, an empty response or a set
	 * lastSyncBad. Answers for leads or answer choices not on the device are skipped.
	 */
	public void downloadSurveyAnswer(int timeout) throws Exception{
		
		Boolean downloadMore = true;
		ShowDatabase db = ShowDatabase.getActiveDatabase(context);
		
		while(downloadMore && !show.lastSyncBad){
			JSONObject surveyAnswers = null;
			
			try{
				surveyAnswers = API.getSurveyAnswers(context, show.activationCode, show.connectKey, db.nextSinceValue("Survey"), timeout);
			}catch (Exception exception) {
				show.lastSyncBad = true;
				throw new Exception(MESSAGE_FAILED_DOWNLOAD_SURVEY_ANSWERS);
			}
			
			if(surveyAnswers==null){
				show.lastSyncBad = true;
				throw new Exception(noInternetConnectivityMessage);
			}
			
			if(Utils.hasMessage(surveyAnswers)){
				show.lastSyncBad = true;
				if(Utils.hasInvalidCredentialMessage(surveyAnswers) || Utils.hasNoLongerAvtivatedMessage(surveyAnswers))
					show.deactivated = true;
				else
					throw new Exception(MESSAGE_FAILED_DOWNLOAD_SURVEY_ANSWERS);
			}else{
				try{
					db.getDatabase().beginTransaction();
					JSONArray answerArray = surveyAnswers.optJSONArray("SurveyLeads");
					
					if(answerArray != null){
						for(int i=0; i<answerArray.length(); i++){
							JSONObject answerJSON = answerArray.getJSONObject(i);
							
							// Server ids are resolved to local rows; the answer's question comes
							// from the stored answer choice, not from the JSON.
							Lead l = db.lookupLeadByLeadId(answerJSON.getLong("LeadID"));
								
							if(l!=null){
								SurveyAnswer sa = db.lookupSurveyAnswerWithId(answerJSON.getString("SurveyAnswerID"));
								
								if(sa!=null){
									SurveyQuestion sq = db.lookupSurveyQuestionWithId(Long.toString(sa.linkedQuestionId));
									
									// Rows are matched on the server's SurveyLeadID. A match is
									// updated with the new value and stamp; otherwise a row is
									// inserted.
									Cursor c = db.getDatabase().rawQuery("SELECT rowId FROM lead_survey_answers WHERE surveyLeadId = ?", new String[]{answerJSON.getString("SurveyLeadID")});
									
									if(c.moveToNext()){
										if(answerJSON.has("Delete")){
											// For a synced lead, a server deletion marks the local
											// row deleted; for an unsynced lead, only the value
											// and stamp change.
											if(l.synced)
												db.getDatabase().execSQL("UPDATE lead_survey_answers SET value = ?, sysRowStamp = ?, deleted = 1 WHERE rowId = ?", new String[]{answerJSON.getString("SurveyAnswerID"), answerJSON.getString("Stamp"), c.getString(0)});
											else
												db.getDatabase().execSQL("UPDATE lead_survey_answers SET value = ?, sysRowStamp = ? WHERE rowId = ?", new String[]{answerJSON.getString("SurveyAnswerID"), answerJSON.getString("Stamp"), c.getString(0)});
										}else{
											db.getDatabase().execSQL("UPDATE lead_survey_answers SET value = ?, sysRowStamp = ? WHERE rowId = ?", new String[]{answerJSON.getString("SurveyAnswerID"), answerJSON.getString("Stamp"), c.getString(0)});
										}
										
									}else{
										// An unsynced lead gets no row when the server entry is a
										// deletion.
										if(l.synced)
											db.getDatabase().execSQL("INSERT INTO lead_survey_answers (leadId, value, linkedQuestionId, sysRowStamp, surveyLeadId, deleted) VALUES (?, ?, ?, ?, ?, ?)", 
												 new String[]{Long.toString(l.rowid), answerJSON.getString("SurveyAnswerID"), Long.toString(sq.questionId), answerJSON.getString("Stamp"), answerJSON.getString("SurveyLeadID"), Long.toString(answerJSON.has("Delete")?1:0)});
										else if(!answerJSON.has("Delete"))
											db.getDatabase().execSQL("INSERT INTO lead_survey_answers (leadId, value, linkedQuestionId, sysRowStamp, surveyLeadId, deleted) VALUES (?, ?, ?, ?, ?, 1)", 
													 new String[]{Long.toString(l.rowid), answerJSON.getString("SurveyAnswerID"), Long.toString(sq.questionId), answerJSON.getString("Stamp"), answerJSON.getString("SurveyLeadID")});
									}
									
									c.close();
									
									// Free text for an open answer is stored only for synced
									// leads, and only when the server sent AnswerText for an entry
									// that is not a deletion.
									if(l.synced && sa.answerTypeCode.equals("OPN") && answerJSON.has("AnswerText") && !answerJSON.has("Delete"))
										db.insertOrUpdateExistingOther(answerJSON.getString("AnswerText"), sq, l);
								}
							}
						}
						// Example: 1200 changed answers arrive as pages of 500, 500 and 200. After
						// the third page the count is below 500 and the loop ends, with the cursor
						// already advanced past that page.
						db.saveNextSinceValue(surveyAnswers.getString("NextSinceValue"),"Survey");
						// a page shorter than the server's page size is the last one
						if(answerArray.length()<500)
							downloadMore = false;
					}else
						downloadMore = false;
						
				} catch (Exception exception) {
					show.lastSyncBad = true;
					throw new Exception(MESSAGE_FAILED_UPDATE_SURVEY_ANSWERS_ON_DEVICE);
				} finally{
					db.getDatabase().setTransactionSuccessful();
					db.getDatabase().endTransaction();
				}
			}
		}
	}
}
