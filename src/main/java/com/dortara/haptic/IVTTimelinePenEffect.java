/*
 * Plays a timeline effect from an IVT buffer on each available device. Before each play it sets
 * the device property from calcStrength with a base strength of 1, weighted toward one side by
 * direction. The overlap property chooses whether a playing effect is restarted on every update.
 */
package com.dortara.haptic;

import com.dortara.IVTBuffer;

public class IVTTimelinePenEffect extends IVTPenEffect {
    private static final String TAG = "IVTTimelinePenEffect";
    /**
     * True unless the overlap property is set; while true, an effect that is still playing is left
     * to finish instead of being restarted.
     */
    boolean letFinish = true;

    public IVTTimelinePenEffect(HapticEffectManager mgr, IVTBuffer buf) {
        this(mgr, buf, 0);
    }

    public IVTTimelinePenEffect(HapticEffectManager mgr, IVTBuffer buf, int index) {
        this(mgr, new IVTEffect(buf, index));
    }
    public IVTTimelinePenEffect(HapticEffectManager mgr, IVTBuffer buf, String name) {
        this(mgr, new IVTEffect(buf, name));
    }


    public IVTTimelinePenEffect(HapticEffectManager mgr, IVTEffect ivtEffect) {
        super(mgr, ivtEffect);
        // Type 2 is the one loadPenEffect maps to this class; any other type fails at
        // construction.
        if(ivtEffect.ivtBuffer.getEffectType(ivtEffect.index) != 2) {
            throw new RuntimeException("Not a Timeline");
        }
        letFinish = !ivtEffect.props.getPropBoolean("overlap", false);
    }

    @Override
    protected void do_update(float speed, float direction, float width) {
        try {
            if (deviceLeft != null) {
                // The left side uses 1 - direction and the right side uses direction, so the two
                // sides get opposite weights; with dmin 0 and dmax 1, direction 0.25 gives left
                // 0.75 and right 0.25.
                deviceLeft.setPropertyInt32(3, calcStrength(1, speed, 1 - direction, width));
                // Plays again when there is no handle yet, when overlap is allowed, or when the
                // previous play has ended.
                if (effectLeft == null || !letFinish || !effectLeft.isPlaying()) {
                    effectLeft = ivtEffect.play(deviceLeft);
                }
            }
            if (deviceRight != null) {
                deviceRight.setPropertyInt32(3, calcStrength(1, speed, direction, width));
                if (effectRight == null || !letFinish || !effectRight.isPlaying()) {
                    effectRight = ivtEffect.play(deviceRight);
                }
            }
        } catch(RuntimeException re) { }
    }
}
