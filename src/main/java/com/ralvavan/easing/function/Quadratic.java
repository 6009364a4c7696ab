/*
 * Quadratic easing singleton with t = time / duration. In grows as change·t², and out grows as
 * change·t·(2 − t). In-out runs each half over half the change.
 */
package com.ralvavan.easing.function;

import com.ralvavan.easing.EasingInstance;

/**
 * Easing quadratic.
 */
public class Quadratic implements EasingInstance {

    private final static Quadratic instance = new Quadratic();

    private Quadratic() {

    }

    public final static Quadratic get() {
        return instance;
    }

    @Override
    public float easeIn(float time, float begin, float change, float duration) {
        float t = time / duration;
        return change * t * t + begin;
    }

    @Override
    public float easeOut(float time, float begin, float change, float duration) {
        float t = time / duration;
        return -change * t * (t - 2) + begin;
    }

    @Override
    public float easeInOut(float time, float begin, float change, float duration) {
        float t = time / (duration / 2);
        // Here t counts half-durations. Time 5 of 10 gives t = 1, so the second branch runs: t
        // becomes 0 and −change/2·(−1) + begin gives begin + change/2.
        if (t < 1) return change / 2 * t * t + begin;
        t--;
        return -change / 2 * (t * (t - 2) - 1) + begin;
    }

}
