/*
 * Watches a whole directory tree, because an Android FileObserver covers only one directory: one
 * SingleFileObserver is created for each directory found. startWatching walks the tree with a
 * stack and registers each directory through addToWatchingList, which adds a trailing separator
 * and skips paths already watched. Each child observer prefixes event names with its own directory
 * and passes them to the outer onEvent, which hands them to the EventListener. Set the listener
 * before startWatching, or the finished callback and any early events are lost. The stop methods
 * stop child observers and remove them from the shared mObservers list.
 */
package com.galdador.android.acernote.fileobserver;

import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * File observer helper class
 * 
 * @see FileObserver
 */
public class RecursiveFileObserver extends FileObserver {

    private static final String TAG = "RecursiveFileObserver";
    /**
     * Combines the events that signal written, created, deleted or moved entries, for callers that
     * want changes only.
     */
    public static int CHANGES_ONLY = CLOSE_WRITE | MOVED_FROM | MOVED_TO | CREATE | DELETE | MOVE_SELF;
    /**
     * Holds one observer per watched directory; each path ends with a separator and appears at
     * most once, because addToWatchingList checks for duplicates.
     */
    List<SingleFileObserver> mObservers;
    String mPath;
    /**
     * Every child observer is created with this mask.
     */
    int mMask;
    EventListener mEventListener;

    public RecursiveFileObserver(String path) {
        this(path, ALL_EVENTS);
    }

    public RecursiveFileObserver(String path, int mask) {
        super(path, mask);
        mPath = path;
        mMask = mask;
        mObservers = new ArrayList<SingleFileObserver>();
    }

    public void setOnEventListener(EventListener listener) {
        mEventListener = listener;
    }
    
    /**
     * Normalizing first makes "/a/b" and "/a/b/" the same entry. The scan is linear, and a new
     * observer starts watching as soon as it is added.
     */
    public void addToWatchingList(String parent) {
        String path = checkWatchingDirectoryFormat(parent);
        for (SingleFileObserver sfo : mObservers) {
            if (path.equals(sfo.mPath)) {
                return;
            }
        }
        SingleFileObserver sfo = new SingleFileObserver(path, mMask);
        mObservers.add(sfo);
        sfo.startWatching();
    }
    
    /**
     * Registers parent and every directory below it, but only if parent is a directory. Unlike
     * startWatching(), it does not call onStartWatchingFinished.
     */
    public void startWatching(String parent) {
        // <String> is directory path
        Stack<String> stack = new Stack<String>();

        File root = new File(parent);
        if(root.isDirectory()) {
            stack.push(parent);
        }

        while(!stack.isEmpty()){
            String currentFolder = String.valueOf(stack.pop());

            addToWatchingList(currentFolder);

            File path = new File(currentFolder);
            // listFiles returns null when the path is not a readable directory, and then no
            // children are pushed.
            File[] files = path.listFiles();

            if(files != null) {
                for(File f : files) {
                    // The name checks keep the walk from pushing the current or parent directory
                    // back onto the stack.
                    if(f.isDirectory() && !f.getName().equals(".") && !f.getName().equals("..")) {
                        stack.push(f.getPath());
                    }
                }
            }
        }
    }

    /**
     * Stops only the observer whose stored path equals the normalized parent; observers on its
     * subdirectories keep running.
     */
    public void stopWatching(String parent) {
        String path = checkWatchingDirectoryFormat(parent);
        Iterator<SingleFileObserver> ite = mObservers.iterator();
        while (ite.hasNext()) {
            SingleFileObserver sfo = ite.next();
            if (path.equals(sfo.mPath)) {
                sfo.stopWatching();
                ite.remove();
            }
        }
    }
    
    @Override
    public void startWatching() {
        // <String> is directory path
        Stack<String> stack = new Stack<String>();

        // Push the directory path to the stack 
        stack.push(mPath);

        // Pop a path, look for all subdirectories, add a SingleFileObserver and 
        // the subdirectory into the stack 
        while(!stack.isEmpty()){
            // Depth-first: each popped directory is registered before its subdirectories are
            // pushed.
            String parent = String.valueOf(stack.pop());

            addToWatchingList(parent);

            File path = new File(parent);
            File[] files = path.listFiles();
            
            if(files != null) {
                for(File f : files) {
                    if(f.isDirectory() && !f.getName().equals(".") && !f.getName().equals("..")) {
                        stack.push(f.getPath());
                    }
                }
            }
        }
        
        // Called only after the whole tree has been registered.
        if (mEventListener != null) {
            mEventListener.onStartWatchingFinished();
        }
    }

    @Override
    public void stopWatching() {
        // Stops every child and empties the list, so a later startWatching registers the whole
        // tree again.
        for (FileObserver sfo : mObservers) {
            sfo.stopWatching();
        }
        mObservers.clear();
    }

    public void stopWatching(ArrayList<String> list) {
        for (String uuidPath : list) {
            Iterator<SingleFileObserver> ite = mObservers.iterator();
            while (ite.hasNext()) {
                SingleFileObserver sfo = ite.next();
                // Matches by substring, not equality. For example, "abc" removes "/notes/abc/" and
                // also "/notes/abc/pages/".
                if (sfo.mPath.contains(uuidPath)) {
                    sfo.stopWatching();                 
                    ite.remove();
                }
            }
        }
    }
    
    @Override
    public void onEvent(int event, String path) {
        if (mEventListener != null) {
            mEventListener.onEvent(event, path);
        }
    }

    interface EventListener {
        public void onEvent(int event, String path);
        public void onStartWatchingFinished();
    }
    
    // Makes sure the directory path ends with a separator
    private String checkWatchingDirectoryFormat(String path) {
        String newPath = path;
        
        int end = path.lastIndexOf(File.separator);
        if (end != path.length() - 1) {
            newPath = newPath + File.separatorChar;
        }
        
        return newPath;
    }
    
    class SingleFileObserver extends FileObserver {
        /**
         * The directory path, ending in a separator, used to turn relative event names into full
         * paths.
         */
        String mPath;

        public SingleFileObserver(String path) {
            this(path, ALL_EVENTS);
            mPath = path;
        }

        public SingleFileObserver(String path, int mask) {
            super(path, mask);
            mPath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            // FileObserver reports a name relative to the watched directory, or null for the
            // directory itself. For example, "/sdcard/notes/" plus "a.txt" becomes
            // "/sdcard/notes/a.txt".
            String newPath = path == null ? mPath : mPath + path;
            RecursiveFileObserver.this.onEvent(event, newPath);
        }
    }
}
