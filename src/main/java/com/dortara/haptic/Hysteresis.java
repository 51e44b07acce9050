/*
 * Decides whether a 2D point has moved far enough to count as movement, using a band around the
 * last accepted position. Each axis has a high and a low bound. A point inside the band is
 * ignored. A point past a bound moves that bound forward and pulls the opposite bound along behind
 * it. Band widths are drawn at random between the configured min and max.
 */
package com.dortara.haptic;

import java.util.Random;

public class Hysteresis {
    public float min, max, fmin, fmax;
    private float value, fvalue;
    private float hx, lx;
    private float hy, ly;
    private Random random;

    public Hysteresis(float value) {
        this(value, value);
    }

    public Hysteresis(float max, float min) {
        this(max, min, 0, 0);
    }

    // max, min: hysteresis amount
    // fmax, fmin: forward approach to the hysteresis boundary
    public Hysteresis(float max, float min, float fmax, float fmin) {
        this.max = max;
        this.min = min;
        this.fmax = fmax;
        this.fmin = fmin;
        random = new Random();
    }

    private float nextValue() {
        // Draws uniformly from [min, max); when the bounds are equal no random number is used.
        value = (min == max) ? max : (random.nextFloat() * (max - min)) + min;
        return value;
    }

    private float nextForwardValue() {
        fvalue = (fmin == fmax) ? fmax : (random.nextFloat() * (fmax - fmin)) + fmin;
        return fvalue;
    }

    /**
     * Must be called before the first hasMoved. With fmin = fmax = 0, both bounds sit on the
     * point, so any later change in x or y counts as movement.
     */
    public void reset(float x, float y) {
        hx = x + nextForwardValue();
        hy = y + nextForwardValue();
        lx = x - nextForwardValue();
        ly = y - nextForwardValue();
        value = nextValue();
    }

    /**
     * Example with value 5 and forward 0: after reset(0,0), hasMoved(10,0) sets hx=10 and lx=5. A
     * call with x=7 then returns false, while x=4 sets hx=9 and lx=4 and returns true.
     */
    public boolean hasMoved(float x, float y) {
        boolean moved = false;

        if(hx < x) {
            // The trailing bound is pulled up only when it lags more than value + fvalue behind,
            // so reversing direction needs that much travel.
            if(lx < x - value - fvalue) {
                lx = x - nextValue() - fvalue;
            }
            hx = x + nextForwardValue();
            moved = true;
        } else if(x < lx) {
            if(hx > x + value + fvalue) {
                hx = x + nextValue() + fvalue;
            }
            lx = x - nextForwardValue();
            moved = true;
        }
        if(hy < y) {
            if(ly < y - value - fvalue) {
                ly = y - nextValue() - fvalue;
            }
            hy = y + nextForwardValue();
            moved = true;
        } else if(ly > y) {
            if(hy > y + value + fvalue) {
                hy = y + nextValue() + fvalue;
            }
            ly = y - nextForwardValue();
            moved = true;
        }
        return moved;
    }
}
