/*
 * Quartic easing singleton with t = time / duration. In is change·t⁴, and out mirrors it as
 * change·(1 − (t − 1)⁴). In-out joins the two, each over half the duration and half the change.
 */
package com.ralvavan.easing.function;

import com.ralvavan.easing.EasingInstance;

/**
 * Easing quartic.
 */
public class Quartic implements EasingInstance {

    private final static Quartic instance = new Quartic();

    private Quartic() {

    }

    public final static Quartic get() {
        return instance;
    }

    @Override
    public float easeIn(float time, float begin, float change, float duration) {
        float t = time / duration;
        return change * t * t * t * t + begin;
    }

    @Override
    public float easeOut(float time, float begin, float change, float duration) {
        float t = time / duration - 1;
        return -change * (t * t * t * t - 1) + begin;
    }

    @Override
    public float easeInOut(float time, float begin, float change, float duration) {
        float t = time / (duration / 2);
        if (t < 1) return change / 2 * t * t * t * t + begin;
        // Shifting by 2 makes the end of the second half t = 0, where −change/2·(0 − 2) + begin
        // gives begin + change.
        t -= 2;
        return -change / 2 * (t * t * t * t - 2) + begin;
    }

}
