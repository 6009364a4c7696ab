/*
 * Implements exponential easing as a stateless singleton using powers of two scaled by 10.
 */
package com.ralvavan.easing.function;

import com.ralvavan.easing.EasingInstance;

/**
 * Easing Exponential.
 */
public class Exponential implements EasingInstance {

    private final static Exponential instance = new Exponential();

    private Exponential() {

    }

    public final static EasingInstance get() {
        return instance;
    }

    @Override
    public float easeIn(float time, float begin, float change, float duration) {
        // At time 0 the formula would give begin plus change/1024 rather than begin, so begin is
        // returned directly to start exactly.
        return (time == 0) ? begin : change * (float) Math.pow(2, 10 * (time / duration - 1)) + begin;
    }

    @Override
    public float easeOut(float time, float begin, float change, float duration) {
        // The end is special-cased in the same way, since the formula stops change/1024 short of
        // begin+change.
        return (time == duration) ? begin + change : change * (float) (-Math.pow(2, -10 * time / duration) + 1) + begin;
    }

    @Override
    public float easeInOut(float time, float begin, float change, float duration) {
        if (time == 0) return begin;
        if (time == duration) return begin + change;
        if ((time /= duration / 2) < 1) return change / 2 * (float) Math.pow(2, 10 * (time - 1)) + begin;

        // --time subtracts 1 before the multiply, mapping the second half's time from 1 to 2 onto
        // 0 to 1.
        return change / 2 * (float) (-Math.pow(2, -10 * --time) + 2) + begin;
    }

}
