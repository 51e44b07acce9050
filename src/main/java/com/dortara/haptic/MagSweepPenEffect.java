/*
 * Drives a mag sweep effect on each available device by rewriting its magnitude on every update.
 * The shared definition's magnitude is set from calcStrength, first for the left side and then for
 * the right. The playing effect is then modified, or a new one is started when there is nothing to
 * modify.
 */
package com.dortara.haptic;

import android.util.Log;

import com.dortara.MagSweepEffectDefinition;

public class MagSweepPenEffect extends PenEffect {
    private static final String TAG = "MagSweepPenEffect";
    private float magnitude;
    private MagSweepEffectDefinition magsweep;

    public MagSweepPenEffect(HapticEffectManager mgr, MagSweepEffectDefinition magsweep) {
        super(mgr);
        this.magsweep = magsweep;
        // Stored as a fraction of 10000, so a definition magnitude of 8000 gives 0.8, which
        // calcStrength scales back up.
        this.magnitude = (float) magsweep.getMagnitude() / 10000;
    }

    @Override
    protected void do_update(float speed, float direction, float width) {
        try {
            if (deviceLeft != null) {
                // The single definition object is reused for both sides, so each magnitude must be
                // sent to its device before the next side overwrites it.
                magsweep.setMagnitude(calcStrength(magnitude, speed, 1 - direction, width));
                try {
                    // On the first update effectLeft is null, so the call throws
                    // NullPointerException and the catch starts the effect; it does the same after
                    // a modify fails.
                    effectLeft.modifyPlayingMagSweepEffect(magsweep);
                } catch (RuntimeException e) {
                    effectLeft = deviceLeft.playMagSweepEffect(magsweep);
                }
            }
            if (deviceRight != null) {
                magsweep.setMagnitude(calcStrength(magnitude, speed, direction, width));
                try {
                    effectRight.modifyPlayingMagSweepEffect(magsweep);
                } catch (RuntimeException e) {
                    effectRight = deviceRight.playMagSweepEffect(magsweep);
                }
            }
        } catch (RuntimeException re) {
            Log.e(TAG, "fail sauce", re);
        }
    }
}
