/*
 * Implements circular-arc easing as a stateless singleton, built on sqrt(1 - t*t) over time
 * normalized by duration.
 */
package com.ralvavan.easing.function;

import com.ralvavan.easing.EasingInstance;

/**
 * Easing Circular.
 */
public class Circular implements EasingInstance {

    private final static Circular instance = new Circular();

    private Circular() {

    }

    public final static Circular get() {
        return instance;
    }

    @Override
    public float easeIn(float time, float begin, float change, float duration) {
        // Time must stay within 0 to duration; beyond that the square root gets a negative
        // argument and the result is NaN.
        return -change * ((float) Math.sqrt(1 - (time /= duration) * time) - 1) + begin;
    }

    @Override
    public float easeOut(float time, float begin, float change, float duration) {
        return change * (float) Math.sqrt(1 - (time = time / duration - 1) * time) + begin;
    }

    @Override
    public float easeInOut(float time, float begin, float change, float duration) {
        // The halves meet at begin+change/2: half the duration makes time 1, taking the second
        // branch with sqrt(1-1)+1 = 1.
        if ((time /= duration / 2) < 1) {
            return -change / 2 * ((float) Math.sqrt(1 - time * time) - 1) + begin;
        }

        return change / 2 * ((float) Math.sqrt(1 - (time -= 2) * time) + 1) + begin;
    }

}
