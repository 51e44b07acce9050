/*
 * Adapts a periodic effect stored in an IVT buffer to the pen-effect interface. Each update is
 * forwarded to an inner PeriodicPenEffect that is built from the buffer's periodic definition at
 * the effect's index and carries this effect's parsed properties.
 */
package com.dortara.haptic;

import com.dortara.IVTBuffer;

public class IVTPeriodicPenEffect extends IVTPenEffect {
    PeriodicPenEffect periodicPenEffect;

    public IVTPeriodicPenEffect(HapticEffectManager mgr, IVTBuffer buf) {
        this(mgr, buf, 0);
    }
    public IVTPeriodicPenEffect(HapticEffectManager mgr, IVTBuffer buf, int index) {
        this(mgr, new IVTEffect(buf, index));
    }
    public IVTPeriodicPenEffect(HapticEffectManager mgr, IVTBuffer buf, String name) {
        this(mgr, new IVTEffect(buf, name));
    }

    public IVTPeriodicPenEffect(HapticEffectManager mgr, IVTEffect ivtEffect) {
        // The temporary IVTPenEffect exists only to parse properties; the constructor below parses
        // them again for itself through super.
        this(new IVTPenEffect(mgr, ivtEffect));
    }

    public IVTPeriodicPenEffect(IVTPenEffect ivtPenEffect) {
        super(ivtPenEffect.mgr, ivtPenEffect.ivtEffect);
        periodicPenEffect = new PeriodicPenEffect(ivtPenEffect.mgr, ivtPenEffect.ivtEffect.ivtBuffer
                .getPeriodicEffectDefinitionAtIndex(ivtPenEffect.ivtEffect.index));
        // The inner effect shares the wrapper's Hysteresis instance, because setProps copies the
        // reference.
        periodicPenEffect.setProps(ivtPenEffect);
    }

    @Override
    protected void do_update(float speed, float direction, float width) {
        periodicPenEffect.do_update(speed, direction, width);
    }
}
