/*
 * Holds ImageData entries that carry bitmaps, keyed by string. When the running size exceeds a
 * limit, it evicts entries by lowest score, then lowest weight, then oldest time stamp. put adds
 * the entry's bitmap size in kilobytes and then trims. Each trimming pass sorts all entries
 * through getOrder and removes the first, until the total fits. Size bookkeeping and map access
 * happen under the instance lock, and subclasses can observe removals through entryRemoved.
 */
package com.galdador.android.acernote.ui;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WeightCache<K, V> {
    private static final String TAG = "WeightCache";
    private static final boolean DEBUG = false;
    
    private Map<String, ImageData> mMap = null;
    
    /**
     * Limit in the same units as mMemorySize; a limit of 0 is accepted.
     */
    private int mMaxMemorySize = 0;
    /**
     * Running total, raised by put and lowered by the entry's getSize on removal or replacement.
     */
    private int mMemorySize = 0;
    
    public WeightCache(int maxSize) {
        if (maxSize < 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        
        mMaxMemorySize = maxSize;
        
        if (mMap == null) {
            mMap = new HashMap<String, ImageData>();
        }
    }
    
    /**
     * On a hit, calls setCount on the entry before returning it; a miss returns null and changes
     * nothing.
     */
    public final ImageData get(K key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        
        synchronized (this) {
            ImageData mapValue = mMap.get(key);                  
            if (mapValue != null) {
                mapValue.setCount();
            } else {
                mapValue = null;
            }
            
            return mapValue;
        }
    }
    
    public final boolean contains(K key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        
        synchronized (this) {
            ImageData mapValue = mMap.get(key);             
            return (mapValue != null);
        }
    }
  
    /**
     * Evicts one entry per pass until the total is at most maxSize or the map is empty. State
     * changes happen under the lock, and entryRemoved is called after the synchronized block. When
     * put calls this, put's lock is still held, which works because Java monitors are reentrant.
     */
    private void trimToSize(int maxSize) {
        while (true) {
            String key = null;
            ImageData value = null;
            Map.Entry<String, ImageData> toEvict = null;
        
            synchronized (this) {
                if (mMemorySize <= maxSize) {
                    break;
                }
                
                toEvict = getLowestScore();
                if (toEvict == null) {
                    break;
                }
                
                key = toEvict.getKey();
                value = toEvict.getValue();
                mMemorySize -= value.getSize();
                
                mMap.remove(key);
            }
            entryRemoved(true, key, value.getBitmap(), null);
        }
      
        return;
    }
    
    /**
     * A replaced entry's getSize is subtracted before the new size is added. The added size is the
     * bitmap's byte count in whole kilobytes; for example, a 100 by 100 ARGB_8888 bitmap has 40000
     * bytes and adds 39.
     */
    public void put(String key, ImageData value) {
        if (key == null || value == null) {
            throw new NullPointerException("key == null || value == null");
        }
        
        synchronized (this) {
            ImageData previous = mMap.put(key, value);
            if (previous != null) {
                mMemorySize -= previous.getSize();
            }
            mMemorySize += value.getBitmap().getByteCount() / 1024;
            
            trimToSize(mMaxMemorySize);
        }
    }
      
    /**
     * Returns the first entry of the sorted copy from getOrder, which is the eviction candidate,
     * or null for an empty map. The whole map is copied and sorted on every call, so each eviction
     * costs a sort of all entries.
     */
    private Map.Entry<String, ImageData> getLowestScore() {
        Map.Entry<String, ImageData> toEvict = null;
            
        LinkedHashMap<String, ImageData> newMap = new LinkedHashMap<String, ImageData>(getOrder(mMap));
        Iterator<Map.Entry<String, ImageData>> iter = newMap.entrySet().iterator();

        while (iter.hasNext()) {  
            Map.Entry<String, ImageData> entry = iter.next();
            
            if (toEvict == null) {
                toEvict = entry;
            }
            
            int i = entry.getValue().getName().length() - 10;
        }
      
        return toEvict;
    }
    
    /**
     * Returns a new insertion-ordered map with entries sorted ascending by score, ties broken by
     * weight and then by time stamp. For example, scores 2 and 5 put the score-2 entry first, and
     * with equal score and weight the lower stamp comes first. The input map is left unchanged.
     */
    public static LinkedHashMap<String, ImageData> getOrder(Map<String, ImageData> map) {
        List<Map.Entry<String, ImageData>> infoIds = new ArrayList<Map.Entry<String, ImageData>>(map.entrySet());
           
        Collections.sort(infoIds, new Comparator<Map.Entry<String, ImageData>>() {
            @Override
            public int compare(Map.Entry<String, ImageData> o1, Map.Entry<String, ImageData> o2) {
                ImageData p1 = o1.getValue();
                ImageData p2 = o2.getValue();

                // in ascending order of score, then weight, then time stamp
                return (p1.getScore() == p2.getScore()) ? 
                        ((p1.getWeight() == p2.getWeight()) ? (int) (p1.getTimeStamp() - p2.getTimeStamp()) : p1.getWeight() - p2.getWeight())
                        : (p1.getScore() - p2.getScore());
            }
        });
           
        LinkedHashMap<String, ImageData> newMap = new LinkedHashMap<String, ImageData>();
        for (Map.Entry<String, ImageData> entity : infoIds) {
            newMap.put(entity.getKey(), entity.getValue());
        }
           
        return newMap;
    }
    
    protected int sizeOf(String key, Bitmap bitmap) {
        return 1;
    }
  
    /**
     * Hook for subclasses: evicted is true for trims and false for remove, and every call here
     * passes null as newValue.
     */
    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) { }

    /**
     * The total is lowered before the removal is reported; a missing key returns null without
     * calling entryRemoved.
     */
    public ImageData remove(String key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }

        ImageData previous = null;
        synchronized (this) {
            previous = mMap.get(key);
            if (previous != null) {
                mMemorySize -= previous.getSize();
            }
            
            mMap.remove(key);
        }

        if (previous != null) {
            Bitmap bitmap = previous.getBitmap();
            entryRemoved(false, key, bitmap, null);
        }
        
        return previous;
    }
    
    public void evictAll() {
        // A limit of -1 is below any total, including 0, so trimming continues until
        // getLowestScore finds the map empty.
        trimToSize(-1);
    }
    
    /**
     * Returns the running size total, not the number of entries.
     */
    public final synchronized int size() {
        return mMemorySize;
    }
}
