/*
 * Implements quintic easing, the fifth power of time normalized by duration, as a stateless
 * singleton.
 */
package com.ralvavan.easing.function;

import com.ralvavan.easing.EasingInstance;

/**
 * Easing Quintic.
 */
public class Quintic implements EasingInstance {

    private final static Quintic instance = new Quintic();

    private Quintic() {

    }

    public final static EasingInstance get() {
        return instance;
    }

    @Override
    public float easeIn(float time, float begin, float change, float duration) {
        return change * (time /= duration) * time * time * time * time + begin;
    }

    @Override
    public float easeOut(float time, float begin, float change, float duration) {
        // At half the duration, (0.5-1)^5+1 = 0.96875, so almost all of the change happens early.
        return change * ((time = time / duration - 1) * time * time * time * time + 1) + begin;
    }

    @Override
    public float easeInOut(float time, float begin, float change, float duration) {
        // At half the duration both branches give change/2 above begin, so the two halves join
        // without a jump.
        if ((time /= duration / 2) < 1) return change / 2 * time * time * time * time * time + begin;
        return change / 2 * ((time -= 2) * time * time * time * time + 2) + begin;
    }

}
