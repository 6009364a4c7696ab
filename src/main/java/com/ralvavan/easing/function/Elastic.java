/*
 * Elastic easing shared as one stateless singleton through get(). Each method returns exactly
 * begin at time 0 and begin + change at the end. In between, it multiplies change by a
 * power-of-two envelope and a sine whose period is 0.3 × duration (0.45 × duration for in-out).
 * The value therefore oscillates around its range before settling.
 */
package com.ralvavan.easing.function;

import com.ralvavan.easing.EasingInstance;

/**
 * Easing elastic.
 */
public class Elastic implements EasingInstance {

    private final static Elastic instance = new Elastic();

    private Elastic() {

    }

    public final static Elastic get() {
        return instance;
    }

    @Override
    public float easeIn(float time, float begin, float change, float duration) {
        if (time == 0) return begin;
        float t = time / duration;
        if (t == 1) return begin + change;
        float period = duration * 0.3f;
        float shift = period / 4;
        t -= 1;
        return -(change * (float) Math.pow(2, 10 * t) * (float) Math.sin((t * duration - shift) * (2 * Math.PI) / period)) + begin;
    }

    @Override
    public float easeOut(float time, float begin, float change, float duration) {
        if (time == 0) return begin;
        float t = time / duration;
        if (t == 1) return begin + change;
        float period = duration * 0.3f;
        // The quarter-period shift puts the sine at -1 when t is 0, so change·1·(−1) + change +
        // begin gives begin, matching the early return.
        float shift = period / 4;
        return change * (float) Math.pow(2, -10 * t) * (float) Math.sin((t * duration - shift) * (2 * Math.PI) / period) + change + begin;
    }

    @Override
    public float easeInOut(float time, float begin, float change, float duration) {
        if (time == 0) return begin;
        float t = time / (duration / 2);
        if (t == 2) return begin + change;
        float period = duration * (0.3f * 1.5f);
        float shift = period / 4;
        t -= 1;
        if (t < 0) return -0.5f * (change * (float) Math.pow(2, 10 * t) * (float) Math.sin((t * duration - shift) * (2 * Math.PI) / period)) + begin;
        return change * (float) Math.pow(2, -10 * t) * (float) Math.sin((t * duration - shift) * (2 * Math.PI) / period) * 0.5f + change + begin;
    }

}
