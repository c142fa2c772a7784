/*
 * A lead detail row, with up to two texts and a type that picks how it is shown. Each constructor
 * sets the type: none gives Validation, one text gives Section, and a question gives Survey.
 */
package com.wellavex.swap.model;

import com.wellavex.swap.SurveyQuestion;

public class LeadDetailListItem extends SimpleList1Item
{
	public enum Type
	{
		Section, Simple, Survey, Validation
	};

	/**
	 * The default of Simple is overwritten by every constructor.
	 */
	private Type mType = Type.Simple;
	private SurveyQuestion mSurveyQuestion;

	/**
	 * A validation row has both texts null.
	 */
	public LeadDetailListItem()
	{
		super(null, null);
		mType = Type.Validation;
	}

	public LeadDetailListItem(String text1)
	{
		super(text1, null);
		mType = Type.Section;
	}

	public LeadDetailListItem(String text1, String text2, Type type)
	{
		super(text1, text2);
		mType = type;
	}

	/**
	 * Only this constructor or the setter attaches a question; other rows keep null.
	 */
	public LeadDetailListItem(String text1, String text2, SurveyQuestion surveyQuestion)
	{
		super(text1, text2);
		mType = Type.Survey;
		mSurveyQuestion = surveyQuestion;
	}

	public Type getType()
	{
		return mType;
	}

	public void setType(Type type)
	{
		mType = type;
	}

	public SurveyQuestion getSurveyQuestion()
	{
		return mSurveyQuestion;
	}

	public void setSurveyQuestion(SurveyQuestion surveyQuestion)
	{
		mSurveyQuestion = surveyQuestion;
	}
}
