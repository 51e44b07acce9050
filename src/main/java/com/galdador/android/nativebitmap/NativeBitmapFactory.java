/*
 * Decodes bitmaps through a native library chosen by platform version, with file, stream and
 * resource entry points like BitmapFactory's, and wraps each result in a NativeBitmap. File and
 * resource calls open a stream; resources first pass through decodeResourceStream to fill in
 * density options. Every path ends in decodeStream, which picks the scaled or unscaled native
 * decoder. The static initializer loads the library when the class is initialized, so a missing
 * library makes the class unusable.
 */
package com.galdador.android.nativebitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class NativeBitmapFactory {
	private static final String TAG = "NativeBitmapFactory";

	private static final int PLATFORM_JB_4_3 = 18; // 4.3
	private static final int PLATFORM_KITKAT = 19; // 4.4
	private static final int PLATFORM_L      = 21;
	private static final int PLATFORM_M      = 23;
	 
    /**
     * Buffer size used to wrap streams that lack mark support.
     */
    private static final int DECODE_BUFFER_SIZE = 128 * 1024;
    
    static {  
        loadLibrary(); 
    } 
    
    /**
     * Any exception, including a missing file, is logged and gives null. The stream is closed in
     * every case, and errors on close are ignored.
     */
    public static NativeBitmap decodeFile(String pathName, BitmapFactory.Options opts) {  
        NativeBitmap nBmp = null;
        InputStream stream = null;
        try {
            stream = new FileInputStream(pathName);
            nBmp = decodeStream(stream, null, opts);
        } catch (Exception e) {
        	Log.e("BitmapFactory", "Unable to decode stream: " + e);
        } finally {
        	if (stream != null) {
        		try {
        			stream.close();
        		} catch (IOException e) { }
        	}
        }

        return nBmp;
    }
    
    public static NativeBitmap decodeFile(String pathName) {  
        return decodeFile(pathName, null);
    }
    
    public static NativeBitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) { 
        if (is == null) {
            return null;
        }

        // we need mark/reset to work properly
        if (!is.markSupported()) {
            is = new BufferedInputStream(is, DECODE_BUFFER_SIZE);
        }

        // so we can call reset() if a given codec gives up after reading up to
        // this many bytes.
        is.mark(1024);

        Bitmap bm;

        // Reuses the caller's inTempStorage if one is set; otherwise a 16 KB scratch buffer is
        // handed to the native decoder.
        byte [] tempStorage = null;
        if (opts != null) tempStorage = opts.inTempStorage;
        if (tempStorage == null) tempStorage = new byte [16 * 1024];

        // The scaled path runs when there are no options, or when scaling is requested with no
        // bitmap to reuse.
        if (opts == null || (opts.inScaled && opts.inBitmap == null)) {
            float scale = 1.0f;
            int targetDensity = 0;

            if (opts != null) {
                final int density = opts.inDensity;
                targetDensity = opts.inTargetDensity;
                // Example: inDensity 160 and inTargetDensity 480 give scale 3.0. If either is 0,
                // scale stays 1.0.
                if (density != 0 && targetDensity != 0){
                    scale = targetDensity / (float)density;
				}
            }

            bm = nativeDecodeStreamScaled(is, tempStorage, outPadding, opts, true, scale);
            if (bm != null && targetDensity != 0) {
                bm.setDensity(targetDensity);
            }
        } else {
            // The unscaled path runs when inScaled is false or inBitmap is set.
            bm = nativeDecodeStream(is, tempStorage, outPadding, opts);
        }

        // A failed decode into a reused bitmap becomes an exception instead of a result.
        if (bm == null && opts != null && opts.inBitmap != null) {
            throw new IllegalArgumentException("Problem decoding into existing bitmap");
        }

        // The result is wrapped even when the decoder returned null, so callers may get a
        // NativeBitmap whose bitmap is null.
        return new NativeBitmap(bm);
    }

    /**
     * Decode a bitmap from the resources.
     */
    public static NativeBitmap decodeResource(Resources res, int id) {
        return decodeResource(res, id, null);
    }


    /**
     * Decode a bitmap from the resources.
     * Note that the bitmap has a density affected by the resources' display
     * density.
     *
     * @param res The resources object containing the image data.
     * @param id  The resource id of the image data.
     * @return The decoded bitmap, or null if the image data could not be
     *         decoded.
     */
    public static NativeBitmap decodeResource(Resources res, int id, BitmapFactory.Options opts) {
        NativeBitmap nBmp = null;
        InputStream is = null;
        try {
            final TypedValue value = new TypedValue();
            is = res.openRawResource(id, value);

            // The caller's opts object is passed on and may have its density fields filled in.
            nBmp = decodeResourceStream(res, value, is, null, opts);
        } catch (Exception e) {
            // On any exception the error is printed and nBmp stays null.
            e.printStackTrace();
        } finally {
        	if (is != null) {
        		try {
        			is.close();
        		} catch (IOException e) { }
        	}
        }
        
        // This checks the wrapped bitmap, because decodeStream does not return null for an open
        // stream.
        if (nBmp != null && nBmp.getBitmap() == null && opts != null && opts.inBitmap != null) {
            throw new IllegalArgumentException("Problem decoding into existing bitmap");
        }
 
        return nBmp;
    }
    
    private static NativeBitmap decodeResourceStream(Resources res, TypedValue value,
            InputStream is, Rect pad, BitmapFactory.Options opts) { 

        if (opts == null) {
            opts = new BitmapFactory.Options();
        }
 
        // Values the caller already set take priority. DENSITY_DEFAULT maps to
        // DisplayMetrics.DENSITY_DEFAULT, and DENSITY_NONE leaves inDensity at 0, so decodeStream
        // keeps scale 1.0.
        if (opts.inDensity == 0 && value != null) {
            final int density = value.density;
            if (density == TypedValue.DENSITY_DEFAULT) {
                opts.inDensity = DisplayMetrics.DENSITY_DEFAULT;
            } else if (density != TypedValue.DENSITY_NONE) {
                opts.inDensity = density;
            }
        }
        
        // The target density defaults to the display's dpi.
        if (opts.inTargetDensity == 0 && res != null) {
            opts.inTargetDensity =  res.getDisplayMetrics().densityDpi;
        }
        
        return decodeStream(is, pad, opts);
    }
 
    /**
     * Logs build details, then loads exactly one library. SDK 23 and up, 21–22 and 18 each have
     * their own library. SDK 19 uses a separate one for releases 4.4.3 and 4.4.4. All other
     * versions, including 20 and below 18, use the generic one.
     */
    private static void loadLibrary(){
        int version = Build.VERSION.SDK_INT;
        
    	StringBuffer buf = new StringBuffer();
    	buf.append("VERSION.RELEASE {" + Build.VERSION.RELEASE + "}");
    	buf.append("\\nVERSION.INCREMENTAL {" + Build.VERSION.INCREMENTAL + "}");
    	buf.append("\\nVERSION.SDK {" + Build.VERSION.SDK_INT + "}");
    	buf.append("\\nBRAND {" + Build.BRAND + "}");
    	buf.append("\\nDEVICE {" + Build.DEVICE + "}");
    	Log.i(TAG, buf.toString());
		
        if(version >= PLATFORM_M){ 
            System.loadLibrary("native_bmp_m");
        }else if(version >= PLATFORM_L && version < PLATFORM_M) {
			System.loadLibrary("native_bmp_l");
		}else if(version == PLATFORM_KITKAT){
	        if(Build.VERSION.RELEASE.equals("4.4.4") ||
	        		Build.VERSION.RELEASE.equals("4.4.3"))
                System.loadLibrary("native_bmp_kitkat_4_4_4");
            else
				System.loadLibrary("native_bmp_kitkat");
        }else if(version == PLATFORM_JB_4_3){
            System.loadLibrary("native_bmp_jb_4_3");
        }else{
            System.loadLibrary("native_bmp");
        }
    }
 
    /**
     * These resolve against whichever library loadLibrary loaded; this class does not call the
     * asset variants.
     */
    private static native Bitmap nativeDecodeAsset(int asset, Rect padding, BitmapFactory.Options opts); 
    private static native Bitmap nativeDecodeAssetScaled(int asset, Rect padding, BitmapFactory.Options opts,
            boolean applyScale, float scale);
    private static native Bitmap nativeDecodeStream(InputStream is, byte[] storage,
            Rect padding, BitmapFactory.Options opts);
    private static native Bitmap nativeDecodeStreamScaled(InputStream is,
            byte[] storage, Rect padding, BitmapFactory.Options opts, boolean applyScale, float scale);
}
