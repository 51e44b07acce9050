/*
 * Drives a periodic effect on each available device by updating its magnitude on every pen update.
 * Both sides share one definition object, whose magnitude is set from calcStrength per side. The
 * playing effect is modified, or a new one is started when modifying throws.
 */
package com.dortara.haptic;

import com.dortara.PeriodicEffectDefinition;

public class PeriodicPenEffect extends PenEffect {
    float magnitude;
    PeriodicEffectDefinition periodic;

    public PeriodicPenEffect(HapticEffectManager mgr, PeriodicEffectDefinition periodic) {
        super(mgr);
        this.periodic = periodic;
        // Kept as a fraction of 10000, so a definition magnitude of 5000 gives 0.5 as
        // calcStrength's base strength.
        this.magnitude = (float) periodic.getMagnitude() / 10000;
    }

    @Override
    protected void do_update(float speed, float direction, float width) {
        try {
            if (deviceLeft != null) {
                // Written just before the left modify, because the right side reuses this
                // definition with its own magnitude.
                periodic.setMagnitude(calcStrength(magnitude, speed, 1 - direction, width));
                try {
                    // effectLeft is null until the first play, so the first call throws
                    // NullPointerException and the catch starts the effect.
                    effectLeft.modifyPlayingPeriodicEffect(periodic);
                } catch (RuntimeException e) {
                    effectLeft = deviceLeft.playPeriodicEffect(periodic);
                }
            }
            if (deviceRight != null) {
                periodic.setMagnitude(calcStrength(magnitude, speed, direction, width));
                try {
                    effectRight.modifyPlayingPeriodicEffect(periodic);
                } catch (RuntimeException e) {
                    effectRight = deviceRight.playPeriodicEffect(periodic);
                }
            }
        } catch (RuntimeException re) {}
    }
}
