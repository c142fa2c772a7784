/*
 * Gathers beacon contacts under the company name of the first contact. Set membership follows
 * BeaconContact's id equality, so adding the same id twice keeps one entry. toString shows the
 * name alone for one contact and the name with a count otherwise.
 */
package com.wellavex.swap.model;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class BeaconContactGroup
{
	private String mCompanyName;
	private Set<BeaconContact> mBeaconContacts = new HashSet<BeaconContact>();
	
	public BeaconContactGroup(BeaconContact bc)
	{
		// The name is fixed from the first contact; later adds do not check that company names
		// match.
		mCompanyName = bc.getCompanyName();
		mBeaconContacts.add(bc);
	}
	
	@Override
	public String toString()
	{
		// Three contacts show as "Name (3)"; an emptied group shows "(0)".
		return mBeaconContacts.size() == 1 ? mCompanyName : String.format(Locale.US, "%s (%d)", mCompanyName, mBeaconContacts.size());
	}
	
	public void add(BeaconContact bc)
	{
		mBeaconContacts.add(bc);
	}
	
	public boolean contains(BeaconContact bc)
	{
		return mBeaconContacts.contains(bc);
	}
	
	public void remove(BeaconContact bc)
	{
		mBeaconContacts.remove(bc);
	}
	
	public boolean isEmpty()
	{
		return mBeaconContacts.isEmpty();
	}
	
	public String getCompanyName()
	{
		return mCompanyName;
	}
	
	public int getBestSignal()
	{
		// An empty group returns Integer.MIN_VALUE, because the loop never runs; otherwise the
		// result is 1 to 4.
		int best = Integer.MIN_VALUE;
		Iterator<BeaconContact> iterator = mBeaconContacts.iterator();
		while(iterator.hasNext())
		{
			BeaconContact bc = iterator.next();
			if(bc.getSignalStrength() > best)
			{
				best = bc.getSignalStrength(); 
			}
		}
		
		return best;
	}
}
