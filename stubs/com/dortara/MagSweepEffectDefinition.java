// Stand-in for the haptic device SDK's MagSweepEffectDefinition (com.dortara): a magnitude-sweep effect read from
// an IVT buffer, its magnitude on the device's 0..10000 scale.
package com.dortara;

public class MagSweepEffectDefinition {
    private int mMagnitude;

    MagSweepEffectDefinition(int magnitude) {
        mMagnitude = magnitude;
    }

    public int getMagnitude() {
        return mMagnitude;
    }

    public void setMagnitude(int magnitude) {
        mMagnitude = magnitude;
    }
}
