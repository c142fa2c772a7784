/*
 * Record of one survey answer, plus state for the answer screen: whether it is selected and any
 * free-text other answer.
 */
package com.wellavex.swap;

public class SurveyAnswer {
	
	public long rowid;
	public int answerId;
	public int linkedSurveyId;
	public int linkedQuestionId;
	public String text;
	public int displayOrder;
	public String answerTypeCode;
	
	/**
	 * The answer text is what a list adapter shows for each row.
	 */
	@Override
	public String toString() {
		return text;
	}
	
	private boolean mSelected = false;

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean selected) {
		mSelected = selected;
	}

	private String mOtherAnswer;

	public String getOtherAnswer() {
		return mOtherAnswer;
	}

	public void setOtherAnswer(String otherAnswer) {
		mOtherAnswer = otherAnswer;
	}
}
