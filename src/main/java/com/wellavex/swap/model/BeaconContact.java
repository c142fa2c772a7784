/*
 * Holds one beacon sighting: id, company, measured distance, an optional group and a timestamp.
 * The timestamp is set at creation and refreshed through stampTime. getSignalStrength turns the
 * distance into a 1 to 4 bar level.
 */
package com.wellavex.swap.model;

import android.os.SystemClock;

import com.wellavex.utility.Timestampable;

public class BeaconContact implements Timestampable
{
	private String id = null;
	private String company = null;
	private double distanceInMeters;
	/**
	 * Back-reference to the owning group, set by the caller; adding to a group does not set it.
	 */
	private BeaconContactGroup mGroup;
	private long timestamp;
	
	public BeaconContact(String id, String companyName, double distanceInMeters)
	{
		this.id = id;
		this.company = companyName;
		this.distanceInMeters = distanceInMeters;
		// elapsedRealtime counts milliseconds since boot, so wall-clock changes do not shift it.
		timestamp = SystemClock.elapsedRealtime();
	}
	
	public String getCompanyName()
	{
		return company;
	}
	
	/**
	 * Buckets: under 1 m gives 4, under 4 m gives 3, under 8 m gives 2, and anything else gives 1.
	 * For example, 3.5 m gives 3, exactly 8 m gives 1, and NaN falls through to 1.
	 */
	public int getSignalStrength()
	{
		if(distanceInMeters < 1)
		{
			return 4;
		}
		else if(distanceInMeters < 4)
		{
			return 3;
		}
		else if(distanceInMeters < 8)
		{
			return 2;
		}
		
		return 1;
	}
	
	@Override
	public long getTimestamp()
	{
		return timestamp;
	}

	@Override
	public void stampTime()
	{
		timestamp = SystemClock.elapsedRealtime();
	}
	
	public double getDistance()
	{
		return distanceInMeters;
	}
	
	public void setDistance(double distanceInMeters)
	{
		this.distanceInMeters = distanceInMeters;
	}
	
	public void setGroup(BeaconContactGroup group)
	{
		mGroup = group;
	}
	
	public BeaconContactGroup getGroup()
	{
		return mGroup;
	}
	
	/**
	 * Identity is by id alone, so a null id throws when compared. hashCode follows the id, so
	 * HashSet lookups match any contact with the same id.
	 */
	@Override
	public boolean equals(Object obj)
	{
		boolean bEqual = false;
		if (obj instanceof BeaconContact)
		{
			BeaconContact other = (BeaconContact) obj;
			bEqual = other.id.equals(id);
		}
		return bEqual;
	}

	@Override
	public int hashCode()
	{
		return id.hashCode();
	}

	public String getId()
	{
		return id;
	}
}
