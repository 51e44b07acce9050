// Stand-in for the haptic device SDK's Device (com.dortara): one haptic actuator of the pen. These machines
// have no actuators, so the device keeps the effects it plays and its properties itself.
package com.dortara;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Device {
    /** The pen tablets carry two actuators: index 0 the left one, index 1 the right one. */
    private static final int COUNT = 2;

    private final List<EffectHandle> mPlaying = new ArrayList<EffectHandle>();
    private final Map<Integer, Integer> mProperties = new HashMap<Integer, Integer>();

    private Device() {
    }

    public static int getCount() {
        return COUNT;
    }

    public static Device newDevice(int index) {
        if (index < 0 || index >= COUNT) {
            throw new RuntimeException("No haptic device " + index);
        }
        return new Device();
    }

    public synchronized void setPropertyInt32(int property, int value) {
        mProperties.put(property, value);
    }

    public EffectHandle playIVTEffect(IVTBuffer buffer, int index) {
        // A bad index throws here, as on the device. Its strength is the device's property 3.
        buffer.getEffectType(index);
        return play(10000);
    }

    public EffectHandle playPeriodicEffect(PeriodicEffectDefinition definition) {
        return play(definition.getMagnitude());
    }

    public EffectHandle playMagSweepEffect(MagSweepEffectDefinition definition) {
        return play(definition.getMagnitude());
    }

    /** Every effect started on this device stops; their handles then report not playing. */
    public synchronized void stopAllPlayingEffects() {
        for (EffectHandle handle : mPlaying) {
            handle.stopped();
        }
        mPlaying.clear();
    }

    public void close() {
        stopAllPlayingEffects();
    }

    private synchronized EffectHandle play(int magnitude) {
        EffectHandle handle = new EffectHandle(this, magnitude);
        mPlaying.add(handle);
        return handle;
    }
}
