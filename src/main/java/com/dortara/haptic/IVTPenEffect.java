/*
 * Pen effect backed by an IVTEffect. It replaces PenEffect's default width, speed, direction,
 * random and log settings with values parsed from the effect's name properties. Subclasses add the
 * playback for each effect type.
 */
package com.dortara.haptic;

import com.dortara.IVTBuffer;

public class IVTPenEffect extends PenEffect {
    protected IVTEffect ivtEffect;

    public IVTPenEffect(HapticEffectManager mgr, IVTBuffer buf) {
        this(mgr, buf, 0);
    }
    public IVTPenEffect(HapticEffectManager mgr, IVTBuffer buf, int index) {
        this(mgr, new IVTEffect(buf, index));
    }

    public IVTPenEffect(HapticEffectManager mgr, IVTBuffer buf, String name) {
        this(mgr, new IVTEffect(buf, name));
    }

    public IVTPenEffect(HapticEffectManager mgr, IVTEffect ivtEffect) {
        super(mgr);
        this.ivtEffect = ivtEffect;

        // Each property falls back to the value PenEffect's constructor set, so a name without
        // properties keeps those defaults, for example drng 1.
        wmin = ivtEffect.props.getPropFloat("wmin", wmin);
        wmax = ivtEffect.props.getPropFloat("wmax", wmax);
        vmin = ivtEffect.props.getPropFloat("vmin", vmin);
        vmax = ivtEffect.props.getPropFloat("vmax", vmax);
        vrnd = ivtEffect.props.getPropFloat("vrnd", vrnd);
        dmin = ivtEffect.props.getPropFloat("dmin", dmin);
        dmax = ivtEffect.props.getPropFloat("dmax", dmax);
        drng = ivtEffect.props.getPropFloat("drng", drng);
        log = ivtEffect.props.getPropBoolean("log", log);

        // Replaces the Hysteresis(5) built by the super constructor; missing keys give band widths
        // of 5 and forward offsets of 0.
        hysteresis = new Hysteresis(
                ivtEffect.props.getPropFloat("hmax", 5),
                ivtEffect.props.getPropFloat("hmin", 5),
                ivtEffect.props.getPropFloat("mmax", 0),
                ivtEffect.props.getPropFloat("mmin", 0)
        );
    }

    public IVTEffect getIvtEffect() {
        return ivtEffect;
    }
}
