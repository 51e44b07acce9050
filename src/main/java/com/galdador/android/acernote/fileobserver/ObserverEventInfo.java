/*
 * Carries the details of one file-change notice (a path, one or more book ids, a new-page flag,
 * the affected objects and an action) as a Parcelable, so it can be passed between Android
 * components. The Parcel constructor reads the fields in exactly the order writeToParcel writes
 * them. Each list is preceded by a presence byte, so a null list arrives as null rather than as an
 * empty list. The no-argument constructor starts both lists empty.
 */
package com.galdador.android.acernote.fileobserver;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ObserverEventInfo implements Parcelable {

	private String                    mPath;
	private String                    mBookUuid;
	/**
	 * The field initializer gives the no-argument constructor an empty list; the Parcel
	 * constructor replaces it, and may set it to null.
	 */
	private ArrayList<String>         mBookUuidList = new ArrayList<String>();
	private boolean                   mbNewPage;
	private List<NotifyObject>        mObjectList;
    private ObserverAction            mObserverAction;
	
	public ObserverEventInfo() {
		mObjectList = new ArrayList<NotifyObject>();
	}
	
	/**
	 * The read order must match writeToParcel field for field: path, book id, marker and id list,
	 * new-page byte, marker and object list, action. A change on one side only shifts every later
	 * field.
	 */
	protected ObserverEventInfo(Parcel in) {
		mPath = in.readString();
		mBookUuid = in.readString();
		// A 0x01 marker means a list follows; any other value leaves the field null, mirroring the
		// 0x00 byte written for a null list.
		if (in.readByte() == 0x01) {
			mBookUuidList = new ArrayList<String>();
			in.readList(mBookUuidList, String.class.getClassLoader());
		} else {
			mBookUuidList = null;
		}
		// Any nonzero byte counts as true, matching the 0x01/0x00 written below.
		mbNewPage = in.readByte() != 0x00;
		if (in.readByte() == 0x01) {
			mObjectList = new ArrayList<NotifyObject>();
			in.readList(mObjectList, NotifyObject.class.getClassLoader());
		} else {
			mObjectList = null;
		}
		// readValue returns whatever writeValue stored at the end of writeToParcel, and a null
		// action comes back as null.
		mObserverAction = (ObserverAction) in.readValue(ObserverAction.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mPath);
		dest.writeString(mBookUuid);
		// The marker byte comes first so the reader can tell a null list from an empty one before
		// it calls readList.
		if (mBookUuidList == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			dest.writeList(mBookUuidList);
		}
		dest.writeByte((byte) (mbNewPage ? 0x01 : 0x00));
		if (mObjectList == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			dest.writeList(mObjectList);
		}
		// Written last to pair with the final readValue in the Parcel constructor.
		dest.writeValue(mObserverAction);
	}
	
    /**
     * The Android Parcelable mechanism uses this static CREATOR to rebuild instances and arrays of
     * this type.
     */
    public static final Parcelable.Creator<ObserverEventInfo> CREATOR = new Parcelable.Creator<ObserverEventInfo>() {
        @Override
        public ObserverEventInfo createFromParcel(Parcel in) {
            return new ObserverEventInfo(in);
        }

        @Override
        public ObserverEventInfo[] newArray(int size) {
            return new ObserverEventInfo[size];
        }
    };

    public void setPath(String path) {
    	mPath = path;
    }
    
    public String getPath() {
    	return mPath;
    }
    
    public void setBookUuid(String uuid) {
    	mBookUuid = uuid;
    }
    
    public String getBookUuid() {
    	return mBookUuid;
    }
    
    /**
     * The caller's list is kept by reference, so later changes to it show up here and in any
     * parcel written afterwards.
     */
    public void setBookUuidList(ArrayList<String> list) {
    	mBookUuidList = list;
    }
    
    public ArrayList<String> getBookUuidList() {
    	return mBookUuidList;
    }
    
    public void setNewPageStatus(boolean bNewPage) {
    	mbNewPage = bNewPage;
    }

    public boolean getNewPageStatus() {
    	return mbNewPage;
    }
    
    public void setObjectList(List<NotifyObject> list) {
    	mObjectList = list;
    }

    public List<NotifyObject> getObjectList() {
    	return mObjectList;
    }
    
    public void setObserverAction(ObserverAction action) {
    	mObserverAction = action;
    }
    
    public ObserverAction getObserverAction() {
    	return mObserverAction;
    }
}
