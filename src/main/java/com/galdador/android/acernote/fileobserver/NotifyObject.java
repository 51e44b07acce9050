/*
 * Names a subscriber of note file events by a NOTIFY_OBJECT constant and can be sent in a Parcel.
 * NoteDataObserver stores these per action and, on removal, matches them by the constant's id.
 */
package com.galdador.android.acernote.fileobserver;

import android.os.Parcel;
import android.os.Parcelable;

public class NotifyObject implements Parcelable {

    /**
     * Ids are not contiguous (0 to 3, then 10 and 11). byName compares the descriptive name, not
     * the constant name, ignoring case. Both lookups return null when nothing matches.
     */
    public enum NOTIFY_OBJECT {

        NOTIFY_PORTAL(0, "Portal activity"), NOTIFY_PORTAL_HORIZONTAL_VIEW(1,
                "Portal widget horizontal list view"), NOTIFY_PORTAL_BOOKMARKS_VIEW(2,
                "Portal widget bookmarks view"), NOTIFY_PORTAL_SESSION_VIEW(3,
                "Portal widget session view"), NOTIFY_GOOGLEDRIVE(10, "Google drive service"), NOTIFY_GOOGLEDRIVE_OBJECT(11, "Google drive widget");

        private int id;
        private String name;

        private NOTIFY_OBJECT(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String toString() {
            return name;
        }

        public static NOTIFY_OBJECT byName(String name) {
            for (NOTIFY_OBJECT object : values()) {
                if (object.name.equalsIgnoreCase(name)) {
                    return object;
                }
            }
            return null;
        }

        public static NOTIFY_OBJECT byId(int id) {
            for (NOTIFY_OBJECT object : values()) {
                if (object.id == id) {
                    return object;
                }
            }
            return null;
        }
    }

    /**
     * Public because NoteDataObserver reads it directly; after the no-argument constructor it
     * stays null until set.
     */
    public NOTIFY_OBJECT mNotifyObj;

    protected NotifyObject(Parcel in) {
        // Reads the value written by writeValue in writeToParcel. The enum travels as a
        // Serializable, and the class loader resolves its type.
        mNotifyObj = (NOTIFY_OBJECT) in.readValue(NOTIFY_OBJECT.class.getClassLoader());
    }

    public NotifyObject() {
        // empty
    }

    public NotifyObject(NOTIFY_OBJECT notifyObj) {
        mNotifyObj = notifyObj;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mNotifyObj);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<NotifyObject> CREATOR = new Parcelable.Creator<NotifyObject>() {
        @Override
        public NotifyObject createFromParcel(Parcel in) {
            return new NotifyObject(in);
        }

        @Override
        public NotifyObject[] newArray(int size) {
            return new NotifyObject[size];
        }
    };

    public void setNotifyObject(NOTIFY_OBJECT obj) {
        mNotifyObj = obj;
    }

    public NOTIFY_OBJECT getNotifyObject() {
        return mNotifyObj;
    }

}
