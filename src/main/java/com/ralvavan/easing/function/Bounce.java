/*
 * Implements the bounce curve as a stateless singleton, with easeOut as the base that the in and
 * in-out forms reuse.
 */
package com.ralvavan.easing.function;

import com.ralvavan.easing.EasingInstance;

/**
 * Easing Bounce.
 */
public class Bounce implements EasingInstance {

    private final static Bounce instance = new Bounce();

    private Bounce() {

    }

    public final static Bounce get() {
        return instance;
    }

    @Override
    public float easeIn(float time, float begin, float change, float duration) {
        // Mirrors easeOut in both time and value: at time 0, easeOut(duration) is change, so the
        // result is begin.
        return change - this.easeOut(duration - time, 0, change, duration) + begin;
    }

    @Override
    public float easeOut(float time, float begin, float change, float duration) {
        // Four parabolic arcs split at 1, 2 and 2.5 over 2.75; 7.5625 is 2.75 squared, so the
        // first arc reaches exactly change at t = 1/2.75.
        if ((time /= duration) < (1 / 2.75f)) {
            return change * (7.5625f * time * time) + begin;
        } else if (time < (2 / 2.75f)) {
            return change * (7.5625f * (time -= (1.5f / 2.75f)) * time + 0.75f) + begin;
        } else if (time < (2.5f / 2.75f)) {
            return change * (7.5625f * (time -= (2.25f / 2.75f)) * time + 0.9375f) + begin;
        } else {
            return change * (7.5625f * (time -= (2.625f / 2.75f)) * time + 0.984375f) + begin;
        }
    }

    @Override
    public float easeInOut(float time, float begin, float change, float duration) {
        // Each half replays a whole curve at double speed and half height, the second half shifted
        // up by change/2.
        if (time < duration / 2) {
            return easeIn(time * 2, 0, change, duration) * 0.5f + begin;
        } else {
            return easeOut(time * 2 - duration, 0, change, duration) * 0.5f + change * 0.5f + begin;
        }
    }

}
