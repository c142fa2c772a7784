/*
 * A row in the navigation drawer: icon resource, title, an optional counter shown as text, and the
 * item type used to identify the row. The title-only constructor makes a plain text row with icon
 * 0 and type NotAnItem.
 */
package com.wellavex.swap.model;

import com.wellavex.swap.model.DrawerListItemCollection.ItemType;

public class DrawerListItem
{
	private int mIcon;
	private String mTitle;
	/**
	 * The counter defaults to "0" and is hidden.
	 */
	private String mCount = "0";
	private boolean mIsCounterVisible = false;
	/**
	 * NotAnItem stays the type only for the title-only constructor.
	 */
	private ItemType mItemType = ItemType.NotAnItem;

	public DrawerListItem(int icon, String title, ItemType itemType)
	{
		setIcon(icon);
		setTitle(title);
		mItemType = itemType;
	}

	/**
	 * The count is passed already formatted as text and is shown only when isCounterVisible is
	 * true.
	 */
	public DrawerListItem(int icon, String title, boolean isCounterVisible, String count, ItemType itemType)
	{
		setIcon(icon);
		setTitle(title);
		setCounterVisibility(isCounterVisible);
		setCount(count);
		mItemType = itemType;
	}
	
	// just text; no icon/action
	public DrawerListItem(String title)
	{
		setTitle(title);
	}

	public int getIcon()
	{
		return mIcon;
	}
	
	public void setIcon(int icon)
	{
		mIcon = icon;
	}

	public String getTitle()
	{
		return mTitle;
	}
	
	public void setTitle(String title)
	{
		mTitle = title;
	}
	
	public String getCount()
	{
		return mCount;
	}
	
	public void setCount(String count)
	{
		mCount = count;
	}
	
	public boolean getCounterVisibility()
	{
		return mIsCounterVisible;
	}
	
	public void setCounterVisibility(boolean isCounterVisible)
	{
		mIsCounterVisible = isCounterVisible;
	}

	public ItemType getItemType()
	{
		return mItemType;
	}
}
