/*
 * Implements cubic easing as a stateless singleton over time normalized by duration.
 */
package com.ralvavan.easing.function;

import com.ralvavan.easing.EasingInstance;

/**
 * Easing Cubic.
 */
public class Cubic implements EasingInstance {

    private final static Cubic instance = new Cubic();

    private Cubic() {

    }

    public final static Cubic get() {
        return instance;
    }

    @Override
    public float easeIn(float time, float begin, float change, float duration) {
        return change * (time /= duration) * time * time + begin;
    }

    @Override
    public float easeOut(float time, float begin, float change, float duration) {
        // Shifting normalized time to t-1 gives (t-1)^3+1, which runs from 0 to 1 and is steepest
        // at the start.
        return change * ((time = time / duration - 1) * time * time + 1) + begin;
    }

    @Override
    public float easeInOut(float time, float begin, float change, float duration) {
        // At half the duration time becomes 1, so the second branch gives ((1-2)^3+2)*change/2 =
        // change/2 above begin.
        if ((time /= duration / 2) < 1) return change / 2 * time * time * time + begin;
        return change / 2 * ((time -= 2) * time * time + 2) + begin;
    }

}
