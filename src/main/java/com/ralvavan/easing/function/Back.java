/*
 * Implements the back curve as a stateless singleton; it moves briefly past its start or end
 * before settling.
 */
package com.ralvavan.easing.function;

import com.ralvavan.easing.EasingInstance;

/**
 * Easing back.
 */
public class Back implements EasingInstance {

    private final static Back instance = new Back();

    private Back() {

    }

    public final static Back get() {
        return instance;
    }

    @Override
    public float easeIn(float time, float begin, float change, float duration) {
        // Normalized time: at 1 the bracket is 2.70158 - 1.70158 = 1, giving begin+change, while
        // at 0.5 it gives change*0.25*(-0.35079), slightly below begin.
        float customTime = time / duration;

        return change * (customTime) * customTime * (2.70158f * customTime - 1.70158f) + begin;
    }

    @Override
    public float easeOut(float time, float begin, float change, float duration) {
        float customTime = time / duration - 1;

        return change * ((customTime) * customTime * (2.70158f * customTime + 1.70158f) + 1) + begin;
    }

    @Override
    public float easeInOut(float time, float begin, float change, float duration) {
        float t = time / (duration / 2);
        float b = begin;
        float c = change;

        // At t = 1 the bracket is 3.5949094 - 2.5949094 = 1, so both halves meet at
        // begin+change/2.
        if (t < 1) return c/2 * (t * t * (3.5949094f * t - 2.5949094f)) + b;
        return c/2 * ((t-=2) * t * (3.5949094f * t + 2.5949094f) + 2) + b;
    }

}
