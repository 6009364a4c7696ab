package com.ralvavan.easing;

/**
 * An easing curve in one direction: maps time (0..duration) to a value going from begin to
 * begin + change.
 */
interface EasingFunction {

    float ease(float time, float begin, float change, float duration);
}
