/*
 * Sine easing singleton that maps time / duration through a quarter or half cosine or sine wave.
 * For example, easeInOut at half the duration gives −change/2·(cos(π/2) − 1) + begin = begin +
 * change/2.
 */
package com.ralvavan.easing.function;

import com.ralvavan.easing.EasingInstance;

/**
 * Easing sine.
 */
public class Sine implements EasingInstance {

    private final static Sine instance = new Sine();

    private Sine() {

    }

    public final static Sine get() {
        return instance;
    }

    @Override
    public float easeIn(float time, float begin, float change, float duration) {
        // At time 0 the cosine is 1, so the value starts at begin. At the full duration the cosine
        // is about 0, giving about begin + change.
        return -change * (float) Math.cos(time / duration * (Math.PI / 2)) + change + begin;
    }

    @Override
    public float easeOut(float time, float begin, float change, float duration) {
        return change * (float) Math.sin(time / duration * (Math.PI / 2)) + begin;
    }

    @Override
    public float easeInOut(float time, float begin, float change, float duration) {
        return -change / 2 * (float) (Math.cos(Math.PI * time / duration) - 1) + begin;
    }

}
