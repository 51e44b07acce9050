// Stand-in for the haptic device SDK's IVTBuffer (com.dortara): the effects of an IVT effect file. The
// stand-in reads the file as UTF-8 text, one effect a line: "<type> <name> <magnitude>", where type is
// periodic, magsweep or timeline, the name may carry {properties}, and magnitude is 0..10000. Empty lines
// and lines starting with # are skipped (see src/main/assets/immrpen.ivt).
package com.dortara;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IVTBuffer {
    private static final String[] TYPES = {"periodic", "magsweep", "timeline"};
    private static final int TYPE_PERIODIC = 0;
    private static final int TYPE_MAGSWEEP = 1;

    private final List<String> mNames = new ArrayList<String>();
    private final List<Integer> mTypes = new ArrayList<Integer>();
    private final List<Integer> mMagnitudes = new ArrayList<Integer>();

    public IVTBuffer(byte[] ivt) {
        for (String line : new String(ivt, StandardCharsets.UTF_8).split("\n")) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\s+");
            int type = Arrays.asList(TYPES).indexOf(fields[0]);
            if (fields.length != 3 || type < 0) {
                throw new RuntimeException("Bad IVT effect: " + line);
            }
            mTypes.add(type);
            mNames.add(fields[1]);
            mMagnitudes.add(Integer.parseInt(fields[2]));
        }
    }

    public int getEffectCount() {
        return mNames.size();
    }

    public String getEffectName(int index) {
        return mNames.get(index);
    }

    /** 0 periodic, 1 magnitude sweep, 2 timeline. */
    public int getEffectType(int index) {
        return mTypes.get(index);
    }

    public PeriodicEffectDefinition getPeriodicEffectDefinitionAtIndex(int index) {
        checkType(index, TYPE_PERIODIC);
        return new PeriodicEffectDefinition(mMagnitudes.get(index));
    }

    public MagSweepEffectDefinition getMagSweepEffectDefinitionAtIndex(int index) {
        checkType(index, TYPE_MAGSWEEP);
        return new MagSweepEffectDefinition(mMagnitudes.get(index));
    }

    private void checkType(int index, int type) {
        if (getEffectType(index) != type) {
            throw new RuntimeException("IVT effect " + index + " is not " + TYPES[type]);
        }
    }
}
