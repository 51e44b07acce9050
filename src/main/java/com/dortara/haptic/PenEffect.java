/*
 * Base for pen-driven haptic effects. It turns pen speed, direction and width into a strength on a
 * 0 to 10000 scale. update posts the work to the manager's haptic thread, or runs it inline, and
 * each call pushes back a stopper that stops all effects 50 ms after the last update. Subclasses
 * do their playback in do_update. Tuning fields are public and are copied between effects by
 * setProps.
 */
package com.dortara.haptic;

import android.util.Log;

import com.dortara.Device;
import com.dortara.EffectHandle;

import java.util.Random;

public class PenEffect {
    private static final String TAG = "PenEffect";
    protected HapticEffectManager mgr;
    protected Device deviceLeft;
    protected Device deviceRight;
    protected EffectHandle effectLeft, effectRight;
    /**
     * Ramp bounds for width (w), speed (v) and direction (d), the random reduction limit vrnd, and
     * the speed multiplier drng.
     */
    public float wmin, wmax, vmin, vmax, vrnd, dmin, dmax, drng;
    public boolean log;
    public Hysteresis hysteresis;
    protected Random random;
    protected boolean useThread = true;
    private static final long STOPPER_TIME = 50;
    /**
     * Removed and posted again on every update, so it runs only after updates stop for
     * STOPPER_TIME ms.
     */
    private Runnable stopper = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "stopper called");
            mgr.stopAllEffects();
        }
    };

    public PenEffect(HapticEffectManager mgr) {
        this.mgr = mgr;
        this.deviceLeft = mgr.deviceLeft;
        this.deviceRight = mgr.deviceRight;
        random = new Random();
        hysteresis = new Hysteresis(5);
        wmin = 0;
        wmax = 0;
        vmin = 0;
        vmax = 0;
        vrnd = 0;
        dmin = 0;
        dmax = 0;
        drng = 1;
        log = false;
    }

    private float clamp(float v, float min, float max) {
        // Works even when min > max, because the bounds are ordered first; clamp(1.5, 0, 1) gives
        // 1.
        return Math.min(Math.max(max, min), Math.max(Math.min(max, min), v));
    }

    public void setProps(PenEffect props) {
        this.wmin = props.wmin;
        this.wmax = props.wmax;
        this.vmin = props.vmin;
        this.vmax = props.vmax;
        this.vrnd = props.vrnd;
        this.dmin = props.dmin;
        this.dmax = props.dmax;
        this.drng = props.drng;
        this.log = props.log;
        // Copies the reference, so both effects then share and advance one Hysteresis state.
        this.hysteresis = props.hysteresis;
    }

    public void update(final float speed, final float direction, final float width) {
        // The stopper is rescheduled before the update is queued, so a steady stream of updates
        // keeps the effects playing.
        mgr.getHapticHandler().removeCallbacks(stopper);
        mgr.getHapticHandler().postDelayed(stopper, STOPPER_TIME);
        // When true, do_update runs on the haptic thread in the same queue as stop and close
        // calls; when false, it runs on the caller's thread.
        if (useThread) {
            mgr.getHapticHandler().post(new Runnable() {
                @Override
                public void run() {
                    do_update(speed, direction, width);
                }
            });
        } else {
            do_update(speed, direction, width);
        }
    }

    protected void do_update(float speed, float direction, float width) {
    }

    protected float calcWidthScale(float width) {
        width = Math.abs(width);
        // Linear ramp from wmin to wmax; with wmin 2 and wmax 6, width 4 gives 0.5. When the
        // bounds are equal it is a step, so the defaults of 0 always give 1.
        return (wmax != wmin) ? clamp((width - wmin) / (wmax - wmin), 0, 1) : (width < wmin) ? 0 : 1;
    }

    protected float calcSpeedScale(float speed) {
        // With drng 2 and rng 1, speed 3 becomes 6 before the ramp from vmin to vmax is applied.
        speed = Math.abs(speed * (drng / mgr.rng));
        return (vmax != vmin) ? clamp((speed - vmin) / (vmax - vmin), 0, 1) : (speed < vmin) ? 0 : 1;
    }

    protected float calcDirScale(float direction) {
        float d = 1;
        // With only one device the direction scale stays 1, so a single device ignores direction.
        if (deviceRight != null) {
            d = (dmax != dmin) ? clamp((direction - dmin) / (dmax - dmin), 0, 1) : (direction < dmin) ? 0 : 1;
        }
        return d;
    }

    protected int calcStrength(float strength, float speed, float direction, float width) {
        float r = 0, w = calcWidthScale(width), s = calcSpeedScale(speed), d = calcDirScale(direction);
        // r is drawn from [0, vrnd), which lowers strength by up to that fraction.
        if (vrnd > 0) r = vrnd * (random.nextFloat());
        // Example: strength 0.5, s 1, w 0.8, r 0 and d 1 give (int)(0.5 * 0.8 * 10000) = 4000; the
        // cast truncates toward zero.
        int retVal = (int) (strength * s * w * (1 - r) * d * 10000);
        if (log)Log.i(TAG, "width,magnitude,speed,direction(" + width + "," + strength + "," + speed + "," + direction + ")->w,s,d,r(" + w + "," + s + "," + d + "," + r + ")->" + retVal);
        return retVal;
    }

    public void setUseThread(boolean useThread) {
        this.useThread = useThread;
    }
}
