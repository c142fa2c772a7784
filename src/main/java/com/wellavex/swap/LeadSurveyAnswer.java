/*
 * Plain data holder for one survey answer row tied to a lead, with a deleted flag.
 */
package com.wellavex.swap;

public class LeadSurveyAnswer
{
  public long rowid;

  public String leadId;
  public String surveyLeadId;
  public String linkedQuestionId;
  public String answer;
  public String answerTypeCode;
  public boolean deleted;
  public String sysRowStamp;
  public String leadConnectKey;
}
