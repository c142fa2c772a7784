/*
 * List adapter that collects beacon contacts and shows one row per company group. Contacts are
 * kept in a flat list for duplicate checks and expiry, and each one is also placed in the group
 * whose company name matches, with a back-reference from contact to group. add, clearOld and sort
 * synchronize on a shared lock, and clearOld drops contacts not stamped within 30 seconds and
 * removes groups left empty.
 */
package com.wellavex.swap.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.wellavex.swap.model.BeaconContact;
import com.wellavex.swap.model.BeaconContactGroup;
import com.wellavex.swap.view.BeaconContactListItemView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class BeaconContactAdapter extends BaseAdapter {
    /**
     * Every added contact; addIfNotExists uses this list to detect repeats and clearOld uses it to
     * expire entries.
     */
    private List<BeaconContact> mContacts = new ArrayList<>();
    /**
     * One entry per distinct company name; these are the rows the list shows.
     */
    private List<BeaconContactGroup> mGroups = new ArrayList<>();
    private final Object mLock = new Object();
    final Context mContext;

    public BeaconContactAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return mGroups.size();
    }

    @Override
    public BeaconContactGroup getItem(int position) {
        return mGroups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change after a sort or a removal.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BeaconContactListItemView view;

        BeaconContactGroup group = getItem(position);
        if (convertView == null) {
            view = new BeaconContactListItemView(mContext);
        } else {
            view = (BeaconContactListItemView) convertView;
        }

        view.setContact(group);

        return view;
    }

    public void addIfNotExists(BeaconContact bc) {
        // indexOf relies on BeaconContact.equals, so a repeat sighting refreshes the stored
        // contact's timestamp and distance instead of adding a second entry.
        int index = mContacts.indexOf(bc);
        if (index < 0) {
            add(bc);
        } else {
            BeaconContact existing = mContacts.get(index);
            existing.stampTime();
            existing.setDistance(bc.getDistance());
        }
    }

    public BeaconContactGroup getGroup(BeaconContact bc) {
        // Returns the first group whose company name equals the contact's, or null if none does.
        for (BeaconContactGroup group : mGroups) {
            if (group.getCompanyName().equals(bc.getCompanyName())) {
                return group;
            }
        }
        return null;
    }

    public void clearOld() {
        synchronized (mLock) {
            Iterator<BeaconContact> i = mContacts.iterator();

            while (i.hasNext()) {
                BeaconContact bc = i.next();
                // Expires contacts stamped more than 30 000 ms ago on the elapsed-realtime clock.
                // Example: a contact stamped at 100 000 with now at 131 000 is removed, since 100
                // 000 < 101 000.
                if (bc.getTimestamp() < SystemClock.elapsedRealtime() - 1000L * 30) {
                    BeaconContactGroup group = bc.getGroup();
                    if (group != null) {
                        group.remove(bc);
                        bc.setGroup(null);
                        if (group.isEmpty()) {
                            mGroups.remove(group);
                        }
                    }
                    // Removing through the iterator avoids a ConcurrentModificationException on
                    // mContacts.
                    i.remove();

                }
            }
        }
    }

    public void add(BeaconContact bc) {
        synchronized (mLock) {
            bc.stampTime();
            mContacts.add(bc);
            BeaconContactGroup group = getGroup(bc);
            if (group != null) {
                group.add(bc);
            } else {
                group = new BeaconContactGroup(bc);
                mGroups.add(group);
            }
            bc.setGroup(group);
        }

    }

    public void sort(Comparator<BeaconContactGroup> comparator) {
        synchronized (mLock) {
            Collections.sort(mGroups, comparator);
        }
    }
}
