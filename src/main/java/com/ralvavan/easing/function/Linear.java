/*
 * Linear easing singleton: all three directions give change × time / duration + begin. For
 * example, time 5 of 10 from 0 by 100 gives 50. A duration of 0 gives NaN or infinity from float
 * division.
 */
package com.ralvavan.easing.function;

import com.ralvavan.easing.EasingInstance;

/**
 * Easing linear.
 */
public class Linear implements EasingInstance {

    private final static Linear instance = new Linear();

    private Linear() {

    }

    public final static Linear get() {
        return instance;
    }

    @Override
    public float easeIn(float time, float begin, float change, float duration) {
        return change * time / duration + begin;
    }

    @Override
    public float easeOut(float time, float begin, float change, float duration) {
        return change * time / duration + begin;
    }

    @Override
    public float easeInOut(float time, float begin, float change, float duration) {
        return change * time / duration + begin;
    }

}
