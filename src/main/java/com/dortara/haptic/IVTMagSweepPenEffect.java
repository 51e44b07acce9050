/*
 * Adapts a mag sweep effect stored in an IVT buffer to the pen-effect interface. It delegates each
 * update to an inner MagSweepPenEffect that is built from the buffer's definition at the effect's
 * index and given this effect's parsed properties.
 */
package com.dortara.haptic;

import com.dortara.IVTBuffer;

public class IVTMagSweepPenEffect extends IVTPenEffect {
    MagSweepPenEffect magSweepPenEffect;

    public IVTMagSweepPenEffect(HapticEffectManager mgr, IVTBuffer buf) {
        this(mgr, buf, 0);
    }
    public IVTMagSweepPenEffect(HapticEffectManager mgr, IVTBuffer buf, int index) {
        this(mgr, new IVTEffect(buf, index));
    }
    public IVTMagSweepPenEffect(HapticEffectManager mgr, IVTBuffer buf, String name) {
        this(mgr, new IVTEffect(buf, name));
    }

    public IVTMagSweepPenEffect(HapticEffectManager mgr, IVTEffect ivtEffect) {
        // A temporary IVTPenEffect parses the name properties, and the constructor below copies
        // them onto the inner effect.
        this(new IVTPenEffect(mgr, ivtEffect));
    }

    public IVTMagSweepPenEffect(IVTPenEffect ivtPenEffect) {
        super(ivtPenEffect.mgr, ivtPenEffect.ivtEffect);
        magSweepPenEffect = new MagSweepPenEffect(ivtPenEffect.mgr, ivtPenEffect.ivtEffect.ivtBuffer.getMagSweepEffectDefinitionAtIndex(ivtPenEffect.ivtEffect.index));
        // The inner effect gets the same Hysteresis object and tuning values as the temporary
        // effect; it keeps its own effect handles.
        magSweepPenEffect.setProps(ivtPenEffect);
    }

    @Override
    protected void do_update(float speed, float direction, float width) {
        // Runs on whichever thread update chose; the inner effect's update method is skipped, so
        // only this wrapper posts the stopper.
        magSweepPenEffect.do_update(speed, direction, width);
    }
}
