/*
 * Plain record of one survey: its identifiers, display text and sort position.
 */
package com.wellavex.swap;

public class Survey {

	public long rowid;
	public int surveyId;
	public String name;
	public String description;
	public int displayOrder;
}
