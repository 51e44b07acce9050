/*
 * Names one effect inside an IVT buffer by its index and parses optional properties from that
 * effect's stored name. Pen effects read those properties and the effect type from it, and play it
 * on a device by buffer and index.
 */
package com.dortara.haptic;

import com.dortara.Device;
import com.dortara.EffectHandle;
import com.dortara.IVTBuffer;
import com.dortara.haptic.utils.IVTBufferNameIterator;
import com.dortara.haptic.utils.OptionalProperties;

public class IVTEffect {
    protected IVTBuffer ivtBuffer;
    protected int index;
    protected OptionalProperties props;

    public IVTEffect(IVTBuffer ivtBuffer) {
        this(ivtBuffer, 0);
    }

    public IVTEffect(IVTBuffer ivtBuffer, int index) {
        this.ivtBuffer = ivtBuffer;
        this.index = index;
        // Properties come from the effect's own name in the buffer, so each effect carries its own
        // tuning values.
        this.props = new OptionalProperties(ivtBuffer.getEffectName(index));
    }

    public IVTEffect(IVTBuffer ivtBuffer, String name) {
        // The name is resolved to an index by OptionalProperties.indexOfNameWithProperties,
        // searching the buffer's names through an IVTBufferNameIterator.
        this(ivtBuffer, OptionalProperties.indexOfNameWithProperties(name, new IVTBufferNameIterator(ivtBuffer)));
    }

    public EffectHandle play(Device device) {
        return device.playIVTEffect(ivtBuffer, index);
    }

    public int getEffectType() {
        return ivtBuffer.getEffectType(index);
    }

    public String getName() {
        return props.getName();
    }
}
