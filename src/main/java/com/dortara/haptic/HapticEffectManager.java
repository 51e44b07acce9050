/*
 * Holds up to two haptic devices (index 0 as left, index 1 as right), a background handler thread,
 * and the effect resources loaded through it. The device references and the rng field are shared
 * with every PenEffect: each PenEffect copies the device references when it is built, so this
 * manager must be constructed first. Pen-effect updates, stop calls and device shutdown are all
 * posted to the one handler thread, so device calls run in posting order. loadPenEffect reads an
 * effect's type from a buffer and wraps it in the matching pen-effect class.
 */
package com.dortara.haptic;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dortara.Device;
import com.dortara.EffectHandle;
import com.dortara.IVTBuffer;
import com.dortara.haptic.utils.OverrideableResource;

import java.util.ArrayList;
import java.util.List;

public class HapticEffectManager {
    private static final String TAG = "IVTEffectManager";
    Device deviceLeft;
    Device deviceRight;
    EffectHandle effectLeft;
    EffectHandle effectRight;
    /**
     * Divisor in PenEffect.calcSpeedScale, where speed is multiplied by drng / rng; the default of
     * 1 leaves speed as drng scales it.
     */
    float rng = 1;
    /**
     * Every resource returned by loadIvt is kept here so that onDestroy can release each one.
     */
    private List<OverrideableResource> ivts = new ArrayList<OverrideableResource>(1);
    private Handler hapticHandler;
    /**
     * Started in the constructor; its looper backs hapticHandler for the whole life of the
     * manager.
     */
    private HandlerThread hapticHandlerThread = new HandlerThread("HapticHandlerThread");

    public HapticEffectManager() {
        hapticHandlerThread.start();
        hapticHandler = new Handler(hapticHandlerThread.getLooper());
        try {
            int count = Device.getCount();
            // With a single device only deviceLeft is set and deviceRight stays null; every effect
            // skips a null device.
            if (count > 0) {
                deviceLeft = Device.newDevice(0);
                effectLeft = null;
            }

            if (count > 1) {
                deviceRight = Device.newDevice(1);
                effectRight = null;
            }
        } catch(RuntimeException re) {
            Log.e(TAG, "IVTEffectManager failed", re);
        }
    }

    Handler getHapticHandler() {
        return hapticHandler;
    }

    public OverrideableResource loadIvt(Context context, String resource, OverrideableResource.OnBytesReadyListener listener) {
        OverrideableResource loaded = new OverrideableResource(context, resource, listener);
        ivts.add(loaded);
        return loaded;
    }

    public void onDestroy() {
        // Posted rather than run directly so the close happens after any effect updates already
        // queued on the haptic thread.
        hapticHandler.post(new Runnable() {
            @Override
            public void run() {
                if (deviceLeft != null) {
                    deviceLeft.stopAllPlayingEffects(); // Stop all Immersion effects, if any are still playing
                    deviceLeft.close();
                }
                if (deviceRight != null) {
                    deviceRight.stopAllPlayingEffects(); // Stop all Immersion effects, if any are still playing
                    deviceRight.close();
                }
            }
        });
        // quitSafely still delivers messages that are already due, including the close runnable
        // just posted, but it drops delayed ones such as a pending PenEffect stopper.
        hapticHandlerThread.quitSafely();
        for (OverrideableResource ivt : ivts) {
            ivt.release();
        }
    }

    public void stopAllEffects() {
        hapticHandler.post(new Runnable() {
            @Override
            public void run() {
                if (deviceLeft != null) {
                    deviceLeft.stopAllPlayingEffects();  // Stop all Immersion effects, if any are still playing
                    // 10000 is the most calcStrength can return when the base strength is 1, so
                    // this sets the property back to that full-scale value.
                    deviceLeft.setPropertyInt32(3, 10000);
                }
                if (deviceRight != null) {
                    deviceRight.stopAllPlayingEffects();  // Stop all Immersion effects, if any are still playing
                    deviceRight.setPropertyInt32(3, 10000);
                }
            }
        });
    }

    public IVTPenEffect loadPenEffect(IVTBuffer buf, String name) {
        IVTEffect ive = new IVTEffect(buf, name);
        IVTPenEffect effect = null;
        // Effect type 0 gives a periodic wrapper, 1 a mag sweep wrapper and 2 a timeline wrapper;
        // any other type returns null, so callers must check the result.
        switch(ive.getEffectType()) {
            case 0:
                effect = new IVTPeriodicPenEffect(this, ive);
                break;
            case 1:
                effect = new IVTMagSweepPenEffect(this, ive);
                break;
            case 2:
                effect = new IVTTimelinePenEffect(this, ive);
                break;
        }
        return effect;
    }

    /**
     * Same dispatch as the name overload, but the effect is picked by its position in the buffer.
     */
    public IVTPenEffect loadPenEffect(IVTBuffer buf, int index) {
        IVTEffect ive = new IVTEffect(buf, index);
        IVTPenEffect effect = null;
        switch(ive.getEffectType()) {
            case 0:
                effect = new IVTPeriodicPenEffect(this, ive);
                break;
            case 1:
                effect = new IVTMagSweepPenEffect(this, ive);
                break;
            case 2:
                effect = new IVTTimelinePenEffect(this, ive);
                break;
        }
        return effect;
    }
}
