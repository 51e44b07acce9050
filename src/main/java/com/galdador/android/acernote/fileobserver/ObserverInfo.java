/*
 * Pairs one NotifyObject with a list of ObserverActionInfo entries and makes the pair a
 * Parcelable. writeToParcel writes the object with writeValue, then a presence byte, then the
 * list. The Parcel constructor reads them back in that same order.
 */
package com.galdador.android.acernote.fileobserver;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ObserverInfo implements Parcelable {
    
	private NotifyObject                mCurrObject;
    /**
     * Starts as an empty list for the no-argument constructor; the Parcel and two-argument
     * constructors may leave it null.
     */
    private List<ObserverActionInfo>    mObsevationList = new ArrayList<ObserverActionInfo>();
	
    public ObserverInfo() {
    	
    }
    
	protected ObserverInfo(Parcel in) {
		// Pairs with writeValue in writeToParcel, so a null object comes back as null.
		mCurrObject = (NotifyObject) in.readValue(NotifyObject.class.getClassLoader());
		// A 0x01 marker means a list follows; otherwise the list stays null.
		if (in.readByte() == 0x01) {
			mObsevationList = new ArrayList<ObserverActionInfo>();
			in.readList(mObsevationList, ObserverActionInfo.class.getClassLoader());
		} else {
			mObsevationList = null;
		}
	}

	/**
	 * Both arguments are stored by reference and are not copied.
	 */
	public ObserverInfo(NotifyObject object, List<ObserverActionInfo> obj) {
    	mCurrObject = object;
    	mObsevationList = obj;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(mCurrObject);
		// A null list is written as a single 0x00 byte with no list data, which the reader turns
		// back into null.
		if (mObsevationList == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			dest.writeList(mObsevationList);
		}
	}
	
    public static final Parcelable.Creator<ObserverInfo> CREATOR = new Parcelable.Creator<ObserverInfo>() {
        @Override
        public ObserverInfo createFromParcel(Parcel in) {
            return new ObserverInfo(in);
        }

        @Override
        public ObserverInfo[] newArray(int size) {
            return new ObserverInfo[size];
        }
    };

    public void setObserverActionList(List<ObserverActionInfo> obj) {
    	mObsevationList = obj;
    }
    
    public List<ObserverActionInfo> getObserverActionList() {
    	return mObsevationList;
    }
    
    public void setConnectedObject(NotifyObject object) {
    	mCurrObject = object;
    }
    
    public NotifyObject getConnectedObject() {
    	return mCurrObject;
    }
    
}
