package com.wellavex.swap.model;

/**
 * One two-line row: a label (text1) over its value (text2). Either may be null.
 */
public class SimpleList1Item
{
	private String mText1;
	private String mText2;

	public SimpleList1Item(String text1, String text2)
	{
		mText1 = text1;
		mText2 = text2;
	}

	public String getText1()
	{
		return mText1;
	}

	public String getText2()
	{
		return mText2;
	}
}
