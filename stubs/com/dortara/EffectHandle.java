// Stand-in for the haptic device SDK's EffectHandle (com.dortara): an effect started on a Device. It plays
// until the device stops it; modifying it after that throws, as on the device.
package com.dortara;

public class EffectHandle {
    private final Device mDevice;
    private int mMagnitude;
    private boolean mPlaying = true;

    EffectHandle(Device device, int magnitude) {
        mDevice = device;
        mMagnitude = magnitude;
    }

    public boolean isPlaying() {
        synchronized (mDevice) {
            return mPlaying;
        }
    }

    public void modifyPlayingPeriodicEffect(PeriodicEffectDefinition definition) {
        modify(definition.getMagnitude());
    }

    public void modifyPlayingMagSweepEffect(MagSweepEffectDefinition definition) {
        modify(definition.getMagnitude());
    }

    private void modify(int magnitude) {
        synchronized (mDevice) {
            if (!mPlaying) {
                throw new RuntimeException("Effect is not playing");
            }
            mMagnitude = magnitude;
        }
    }

    void stopped() {
        mPlaying = false;
    }
}
