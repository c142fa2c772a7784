/*
 * Plain record of one survey question: its survey, text, order and type code.
 */
package com.wellavex.swap;

public class SurveyQuestion {
	
	public long rowid;
	public int questionId;
	public int linkedSurveyId;
	public String text;
	public int displayOrder;
	public String questionTypeCode;

}
