/*
 * Base of the show's top-level screens (capture, leads, settings, account, more users, help, about,
 * eventBit). It puts the subclass layout into a navigation drawer whose rows come from
 * DrawerListItemCollection. Each row opens its screen or starts a manual sync. The eventBit row is
 * there only while the active show is eventBit-enabled. The User's Guide and Setup rows are left
 * out, because nothing in the app backs them. The Sync row's unsynced count is read when the rows
 * are built. The rows are rebuilt on resume and on reloadDrawer(). The screen is titled with the
 * active show. The home button opens and closes the drawer.
 */
package com.wellavex.swap;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellavex.swap.model.DrawerListItem;
import com.wellavex.swap.model.DrawerListItemCollection;
import com.wellavex.swap.model.DrawerListItemCollection.ItemType;
import com.wellavex.swap.sync.SynchronizationService;

import java.util.ArrayList;

public abstract class DrawerActivity extends CapturableActivity {

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * The adapter keeps this list and it is refilled in place, so a rebuild only needs a notify.
	 */
	private final ArrayList<DrawerListItem> mDrawerItems = new ArrayList<DrawerListItem>();
	private DrawerItemAdapter mDrawerAdapter;

	/**
	 * The subclass layout is set through the usual chain first, so SwapActivity and
	 * BluetoothActivity set up the action bar and the status bar on it. Its views are then moved
	 * into the content frame of the drawer layout, and the drawer layout becomes the content view.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		ViewGroup contentParent = (ViewGroup) findViewById(android.R.id.content);
		DrawerLayout drawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.activity_drawer, contentParent, false);
		ViewGroup contentFrame = (ViewGroup) drawerLayout.findViewById(R.id.drawer_content);
		// A layout whose root is <merge> leaves several children, so all of them move, in order.
		while (contentParent.getChildCount() > 0) {
			View child = contentParent.getChildAt(0);
			contentParent.removeViewAt(0);
			contentFrame.addView(child);
		}
		// The View overload is not overridden below ActionBarActivity, so this only swaps the
		// content.
		super.setContentView(drawerLayout);

		setUpDrawer(drawerLayout);
		Show show = ShowDatabase.getActiveShow(this);
		if (show != null)
			setTitle(show.displayTitle());
	}

	private void setUpDrawer(DrawerLayout drawerLayout) {
		mDrawerLayout = drawerLayout;
		mDrawerList = (ListView) drawerLayout.findViewById(R.id.drawer_list);
		mDrawerAdapter = new DrawerItemAdapter();
		mDrawerList.setAdapter(mDrawerAdapter);
		// A listener of its own: CaptureLeads and LeadsList are item click listeners for their lists.
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onDrawerItemClick(mDrawerItems.get(position));
			}
		});

		// The descriptions are resource ids; 0 leaves the action bar's default description.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0, 0) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// Subclasses hide their actions while the drawer is open (LeadsList).
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				supportInvalidateOptionsMenu();
			}
		};
		mDrawerLayout.addDrawerListener(mDrawerToggle);

		reloadDrawer();
	}

	/**
	 * Rebuilds the rows from a new collection, which also reads the unsynced count again.
	 */
	public void reloadDrawer() {
		if (mDrawerAdapter == null)
			return;

		mDrawerItems.clear();
		Show show = ShowDatabase.getActiveShow(this);
		// Without an active show SwapActivity has already sent the user to the show list.
		if (show != null && ShowDatabase.getActiveDatabase(this) != null) {
			DrawerListItemCollection collection = new DrawerListItemCollection(this);
			if (!isEventBitEnabled(show.showCode)) {
				collection.remove(ItemType.EventBit);
			}
			collection.remove(ItemType.UserGuide);
			collection.remove(ItemType.Setup);
			mDrawerItems.addAll(collection.getDrawerListItems());
		}
		mDrawerAdapter.notifyDataSetChanged();
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerList != null && mDrawerLayout.isDrawerOpen(mDrawerList);
	}

	/**
	 * The drawer row that stands for this screen, or NotAnItem for a screen without one (AboutView).
	 */
	private ItemType currentItemType() {
		if (this instanceof CaptureLeads) return ItemType.CaptureLeads;
		if (this instanceof LeadsList) return ItemType.ViewLeads;
		if (this instanceof Settings) return ItemType.Settings;
		if (this instanceof AccountView) return ItemType.Account;
		if (this instanceof MoreSwap) return ItemType.AddSwapUsers;
		if (this instanceof HelpActivity) return ItemType.HelpFeedback;
		if (this instanceof EventBitMenuActivity) return ItemType.EventBit;
		return ItemType.NotAnItem;
	}

	private void onDrawerItemClick(DrawerListItem item) {
		mDrawerLayout.closeDrawer(mDrawerList);

		ItemType type = item.getItemType();
		if (type == currentItemType()) {
			return;
		}

		switch (type) {
			case Sync:
				SynchronizationService.start(this, SynchronizationService.ACTION_MANUAL_SYNC);
				break;
			case MyEvents:
				// Back to the show list at the bottom of the task; the screens above it close and the
				// existing list is reused, so it does not jump into the last show again.
				Intent showsList = new Intent(this, ShowsList.class);
				showsList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(showsList);
				break;
			case CaptureLeads:
				openScreen(CaptureLeads.class);
				break;
			case ViewLeads:
				openScreen(LeadsList.class);
				break;
			case Settings:
				openScreen(Settings.class);
				break;
			case Account:
				openScreen(AccountView.class);
				break;
			case AddSwapUsers:
				openScreen(MoreSwap.class);
				break;
			case HelpFeedback:
				openScreen(HelpActivity.class);
				break;
			case EventBit:
				openScreen(EventBitMenuActivity.class);
				break;
			default:
				break;
		}
	}

	/**
	 * Capture Leads stays in the task as the show's home screen; any other drawer screen closes
	 * when the user moves on, as MoreSwap does when it returns to capture. An instance already in
	 * the task is brought forward instead of stacking another.
	 */
	private void openScreen(Class<? extends DrawerActivity> screen) {
		Intent intent = new Intent(this, screen);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		if (!(this instanceof CaptureLeads)) {
			finish();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (mDrawerToggle != null)
			mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null)
			mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		reloadDrawer();
	}

	/**
	 * Home opens or closes the drawer on drawer screens instead of closing the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (isDrawerOpen()) {
			mDrawerLayout.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * One row per DrawerListItem: icon, title and, for the Sync row, the count. Title-only items
	 * (NotAnItem) are shown as headers that cannot be clicked.
	 */
	private class DrawerItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDrawerItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mDrawerItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return mDrawerItems.get(position).getItemType() != ItemType.NotAnItem;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(DrawerActivity.this).inflate(R.layout.drawer_list_item, parent, false);
			}
			DrawerListItem item = mDrawerItems.get(position);

			ImageView icon = (ImageView) view.findViewById(R.id.drawer_item_icon);
			if (item.getIcon() != 0) {
				icon.setImageResource(item.getIcon());
				icon.setVisibility(View.VISIBLE);
			} else {
				icon.setImageDrawable(null);
				icon.setVisibility(View.GONE);
			}

			((TextView) view.findViewById(R.id.drawer_item_title)).setText(item.getTitle());

			TextView count = (TextView) view.findViewById(R.id.drawer_item_count);
			count.setText(item.getCount());
			count.setVisibility(item.getCounterVisibility() ? View.VISIBLE : View.GONE);

			return view;
		}
	}
}
