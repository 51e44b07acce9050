/*
 * Pairs one subscriber NotifyObject with the list of ObserverActions it wants, which are the same
 * two arguments addObsevationEvent takes, and can be sent in a Parcel.
 */
package com.galdador.android.acernote.fileobserver;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ObserverActionInfo implements Parcelable {
	
	/**
	 * Reads in the order writeToParcel writes: the NotifyObject, then a marker byte. A marker of 1
	 * means a list follows, and any other value means the list was null, so a null list and an
	 * empty list stay distinct.
	 */
	public ObserverActionInfo(Parcel in) {
		mWidgetObject = (NotifyObject) in.readValue(NotifyObject.class.getClassLoader());
		if (in.readByte() == 0x01) {
			mAction = new ArrayList<ObserverAction>();
			in.readList(mAction, ObserverAction.class.getClassLoader());
		} else {
			mAction = null;
		}
	}
	
	public ObserverActionInfo() {
		// empty
	}
	
	public ObserverActionInfo(NotifyObject object, List<ObserverAction> list) {
		mWidgetObject = object;
		mAction = list;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The marker byte must come before the list so the Parcel constructor knows whether to
		// read one.
		dest.writeValue(mWidgetObject);
		if (mAction == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeList(mAction);
        }
	}
	
	@SuppressWarnings("unused")
	public static final Parcelable.Creator<ObserverActionInfo> CREATOR = new Parcelable.Creator<ObserverActionInfo>() {
		@Override
		public ObserverActionInfo createFromParcel(Parcel in) {
			return new ObserverActionInfo(in);
		}
		
		@Override
		public ObserverActionInfo[] newArray(int size) {
			return new ObserverActionInfo[size];
		}
	};
	
	public void setActionList(List<ObserverAction> action) {
		mAction = action;
	}
	
	public List<ObserverAction> getActionList() {
		return mAction;
	}
	
	public void setWidgetObject(NotifyObject object) {
		mWidgetObject = object;
	}
	
	public NotifyObject getWidgetObject() {
		return mWidgetObject;
	}
	
	private NotifyObject mWidgetObject;
	private List<ObserverAction> mAction;

}
