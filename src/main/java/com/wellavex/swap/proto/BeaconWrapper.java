/*
 * Carries a time and a list of AltBeacon Beacon objects through an Android Parcel. writeToParcel
 * writes the long and then the typed list. The Parcel constructor, reached through CREATOR, reads
 * them back in that same order, so the two must change together.
 */
package com.wellavex.swap.proto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Beacon;

public class BeaconWrapper implements Parcelable {

    private long mTime;
    /**
     * Empty at first so the Parcel constructor has a list for readTypedList to fill; the public
     * constructor replaces it with the caller's own list, which getBeacons returns as is.
     */
    private List<Beacon> mBeacons = new ArrayList<>();

    public BeaconWrapper(long time, List<Beacon> beacons) {
        mTime = time;
        mBeacons = beacons;
    }

    private BeaconWrapper(Parcel in) {
        mTime = in.readLong();
        in.readTypedList(mBeacons, Beacon.CREATOR);
    }

    public long getTime() {
        return mTime;
    }

    public List<Beacon> getBeacons() {
        return mBeacons;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mTime);
        dest.writeTypedList(mBeacons);
    }

    public static final Parcelable.Creator<BeaconWrapper> CREATOR = new Parcelable.Creator<BeaconWrapper>() {

        @Override
        public BeaconWrapper createFromParcel(Parcel source) {
            return new BeaconWrapper(source);
        }

        @Override
        public BeaconWrapper[] newArray(int size) {
            return new BeaconWrapper[size];
        }
    };
}
