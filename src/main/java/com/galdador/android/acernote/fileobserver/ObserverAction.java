/*
 * Wraps one ACTION constant that names a kind of note change and can be sent in a Parcel.
 * NoteDataObserver uses the ids as SparseArray keys. For the three page thumbnail kinds it passes
 * the id around as a plain int and turns it back into a constant with byId.
 */
package com.galdador.android.acernote.fileobserver;

import android.os.Parcel;
import android.os.Parcelable;

public class ObserverAction implements Parcelable {

    /**
     * Ids must stay unique and at least 1, because NoteDataObserver uses -1 as its no-match value.
     * byName matches the descriptive text, ignoring case.
     */
    public enum ACTION {
        CREATE_BOOK(1, "add a book"), DELETE_BOOKS(2, "delete books"), 
                MODIFY_BOOK(3, "book was modified"), MODIFY_PAGE_THUMBNAIL(4,
                "page thumbnail was modified"), MODIFY_PAGE_MINI_THUMBNAIL(5,
                "page mini thumbnail was modified"), MODIFY_PAGE_MICRO_THUMBNAIL(6,
                "page micro thumbnail was modified"), MODIFY_BOOKMARKS_THUMBNAIL(7, "bookmarks thumbnail was modified"),
                DELETE_PAGE(8, "delete page");

        private int id;
        private String name;

        private ACTION(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String toString() {
            return name;
        }

        public static ACTION byName(String name) {
            for (ACTION action : values()) {
                if (action.name.equalsIgnoreCase(name)) {
                    return action;
                }
            }
            return null;
        }

        public static ACTION byId(int id) {
            for (ACTION action : values()) {
                if (action.id == id) {
                    return action;
                }
            }
            return null;
        }
    }

    /**
     * Public because NoteDataObserver.notifyEvent reads it directly; it may be null after the
     * no-argument constructor.
     */
    public ACTION mAction;

    protected ObserverAction(Parcel in) {
        // Mirrors writeToParcel: the enum is read back with writeValue's encoding.
        mAction = (ACTION) in.readValue(ACTION.class.getClassLoader());
    }

    public ObserverAction() {
        // empty
    }

    public ObserverAction(ACTION action) {
        mAction = action;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mAction);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<ObserverAction> CREATOR = new Parcelable.Creator<ObserverAction>() {
        @Override
        public ObserverAction createFromParcel(Parcel in) {
            return new ObserverAction(in);
        }

        @Override
        public ObserverAction[] newArray(int size) {
            return new ObserverAction[size];
        }
    };

    public void setAction(ACTION action) {
        mAction = action;
    }

    public ACTION getAction() {
        return mAction;
    }

}
