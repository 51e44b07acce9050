// Stand-in for the haptic device SDK's PeriodicEffectDefinition (com.dortara): a periodic effect read from
// an IVT buffer, its magnitude on the device's 0..10000 scale.
package com.dortara;

public class PeriodicEffectDefinition {
    private int mMagnitude;

    PeriodicEffectDefinition(int magnitude) {
        mMagnitude = magnitude;
    }

    public int getMagnitude() {
        return mMagnitude;
    }

    public void setMagnitude(int magnitude) {
        mMagnitude = magnitude;
    }
}
