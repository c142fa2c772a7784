/*
 * Builds the fixed list of drawer rows in display order. The Sync row carries the unsynced-lead
 * count from the active show database. Callers can drop rows by type before showing the list.
 */
package com.wellavex.swap.model;

import android.content.Context;

import com.wellavex.swap.R;
import com.wellavex.swap.ShowDatabase;

import java.util.ArrayList;

public class DrawerListItemCollection
{
	/**
	 * Each row is identified by one of these types; NotAnItem marks plain text rows.
	 */
	public enum ItemType { CaptureLeads, ViewLeads, Sync, Settings, Account, AddSwapUsers, HelpFeedback, Setup, MyEvents, NotAnItem, EventBit, UserGuide }

	private ArrayList<DrawerListItem> mDrawerListItems = new ArrayList<DrawerListItem>();

	/**
	 * Rows are shown in the order they are added here.
	 */
	public DrawerListItemCollection(Context context)
	{
		mDrawerListItems.add(new DrawerListItem(R.drawable.ic_center_focus_strong, "Capture Leads", ItemType.CaptureLeads));
		mDrawerListItems.add(new DrawerListItem(R.drawable.ic_recent_actors, "View Leads", ItemType.ViewLeads));
		// The unsynced count is read once, when the collection is built; it does not refresh
		// later.
		mDrawerListItems.add(new DrawerListItem(R.drawable.ic_sync, "Sync", true, String.valueOf(ShowDatabase.getActiveDatabase(context).unsyncedLeadsCount()), ItemType.Sync));
		mDrawerListItems.add(new DrawerListItem(R.drawable.ic_settings, "Settings", ItemType.Settings));
		mDrawerListItems.add(new DrawerListItem(R.drawable.ic_account_balance, "Account", ItemType.Account));
		mDrawerListItems.add(new DrawerListItem(R.drawable.ic_share, "Add SWAP Users", ItemType.AddSwapUsers));
		mDrawerListItems.add(new DrawerListItem(R.drawable.ic_help_outline, "Help/Feedback", ItemType.HelpFeedback));
		mDrawerListItems.add(new DrawerListItem(R.drawable.ic_eventbit, "eventBit", ItemType.EventBit));
		mDrawerListItems.add(new DrawerListItem(R.drawable.ic_help_outline, "User's Guide", ItemType.UserGuide));
		mDrawerListItems.add(new DrawerListItem(R.drawable.ic_security, "Setup", ItemType.Setup));
		mDrawerListItems.add(new DrawerListItem(R.drawable.ic_view_list, "My Events", ItemType.MyEvents));
	}

	/**
	 * Removes only the first row with the given type. If no row matches, the list is unchanged.
	 */
	public void remove(ItemType itemType)
	{
		for(int i = 0; i < mDrawerListItems.size(); i++)
		{
			DrawerListItem item = mDrawerListItems.get(i);
			if(item.getItemType() == itemType)
			{
				mDrawerListItems.remove(item);
				// Stopping after the removal keeps the index shift from remove out of the loop.
				break;
			}
		}
	}

	/**
	 * Returns the internal list itself, so changes made through it alter this collection.
	 */
	public ArrayList<DrawerListItem> getDrawerListItems()
	{
		return mDrawerListItems;
	}
}
