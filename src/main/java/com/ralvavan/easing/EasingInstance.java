package com.ralvavan.easing;

/**
 * An easing curve in its three directions. Each method maps time (0..duration) to a value going
 * from begin to begin + change.
 */
public interface EasingInstance {

    float easeIn(float time, float begin, float change, float duration);

    float easeOut(float time, float begin, float change, float duration);

    float easeInOut(float time, float begin, float change, float duration);
}
