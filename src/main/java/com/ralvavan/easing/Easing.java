/*
 * Keeps a process-wide registry of named easing curves, each pairing a name with a function and
 * numbered by its position in one static list. The public constants register themselves through
 * create during class initialization, so the list holds every shipped curve before any lookup
 * runs. Lookups go by position, by name ignoring case, or at random, and ease delegates to the
 * stored function. ordinal, name and toString make instances read like enum constants.
 */
package com.ralvavan.easing;

import com.ralvavan.easing.function.Back;
import com.ralvavan.easing.function.Bounce;
import com.ralvavan.easing.function.Circular;
import com.ralvavan.easing.function.Cubic;
import com.ralvavan.easing.function.Elastic;
import com.ralvavan.easing.function.Exponential;
import com.ralvavan.easing.function.Linear;
import com.ralvavan.easing.function.Quadratic;
import com.ralvavan.easing.function.Quartic;
import com.ralvavan.easing.function.Quintic;
import com.ralvavan.easing.function.Sine;

import java.util.ArrayList;
import java.util.List;

/**
 * Easing.
 */
public class Easing {

    /**
     * Must stay above the constants: static fields initialize top to bottom, and each constant's
     * create call adds to this list, which would still be null if it were declared later.
     */
    private static final List<Easing> EASINGS = new ArrayList<Easing>();

    public static final Easing BACK_IN = create("backIn", new EaseWrapper(Back.get(), EaseWrapper.IN));
    public static final Easing BACK_OUT = create("backOut", new EaseWrapper(Back.get(), EaseWrapper.OUT));
    public static final Easing BACK_IN_OUT = create("backInOut", new EaseWrapper(Back.get(), EaseWrapper.IN_OUT));

    public static final Easing BOUNCE_IN = create("bounceIn", new EaseWrapper(Bounce.get(), EaseWrapper.IN));
    public static final Easing BOUNCE_OUT = create("bounceOut", new EaseWrapper(Bounce.get(), EaseWrapper.OUT));
    public static final Easing BOUNCE_IN_OUT = create("bounceInOut", new EaseWrapper(Bounce.get(), EaseWrapper.IN_OUT));

    public static final Easing CIRCULAR_IN = create("circularIn", new EaseWrapper(Circular.get(), EaseWrapper.IN));
    public static final Easing CIRCULAR_OUT = create("circularOut", new EaseWrapper(Circular.get(), EaseWrapper.OUT));
    public static final Easing CIRCULAR_IN_OUT = create("circularInOut", new EaseWrapper(Circular.get(), EaseWrapper.IN_OUT));

    public static final Easing CUBIC_IN = create("cubicIn", new EaseWrapper(Cubic.get(), EaseWrapper.IN));
    public static final Easing CUBIC_OUT = create("cubicOut", new EaseWrapper(Cubic.get(), EaseWrapper.OUT));
    public static final Easing CUBIC_IN_OUT = create("cubicInOut", new EaseWrapper(Cubic.get(), EaseWrapper.IN_OUT));

    public static final Easing ELASTIC_IN = create("elasticIn", new EaseWrapper(Elastic.get(), EaseWrapper.IN));
    public static final Easing ELASTIC_OUT = create("elasticOut", new EaseWrapper(Elastic.get(), EaseWrapper.OUT));
    public static final Easing ELASTIC_IN_OUT = create("elasticInOut", new EaseWrapper(Elastic.get(), EaseWrapper.IN_OUT));

    public static final Easing EXPONENTIAL_IN = create("exponentialIn", new EaseWrapper(Exponential.get(), EaseWrapper.IN));
    public static final Easing EXPONENTIAL_OUT = create("exponentialOut", new EaseWrapper(Exponential.get(), EaseWrapper.OUT));
    public static final Easing EXPONENTIAL_IN_OUT = create("exponentialInOut", new EaseWrapper(Exponential.get(), EaseWrapper.IN_OUT));

    public static final Easing LINEAR_IN = create("linearIn", new EaseWrapper(Linear.get(), EaseWrapper.IN));
    /**
     * The linear curve is registered once; LINEAR, LINEAR_OUT and LINEAR_IN_OUT are the same
     * object, so they share one id and the name linearIn.
     */
    public static final Easing LINEAR = LINEAR_IN;
    public static final Easing LINEAR_OUT = LINEAR;
    public static final Easing LINEAR_IN_OUT = LINEAR_OUT;

    public static final Easing QUADRATIC_IN = create("quadraticIn", new EaseWrapper(Quadratic.get(), EaseWrapper.IN));
    public static final Easing QUADRATIC_OUT = create("quadraticOut", new EaseWrapper(Quadratic.get(), EaseWrapper.OUT));
    public static final Easing QUADRATIC_IN_OUT = create("quadraticInOut", new EaseWrapper(Quadratic.get(), EaseWrapper.IN_OUT));

    public static final Easing QUARTIC_IN = create("quarticIn", new EaseWrapper(Quartic.get(), EaseWrapper.IN));
    public static final Easing QUARTIC_OUT = create("quarticOut", new EaseWrapper(Quartic.get(), EaseWrapper.OUT));
    public static final Easing QUARTIC_IN_OUT = create("quarticInOut", new EaseWrapper(Quartic.get(), EaseWrapper.IN_OUT));

    public static final Easing QUINTIC_IN = create("quinticIn", new EaseWrapper(Quintic.get(), EaseWrapper.IN));
    public static final Easing QUINTIC_OUT = create("quinticOut", new EaseWrapper(Quintic.get(), EaseWrapper.OUT));
    public static final Easing QUINTIC_IN_OUT = create("quinticInOut", new EaseWrapper(Quintic.get(), EaseWrapper.IN_OUT));

    public static final Easing SINE_IN = create("sineIn", new EaseWrapper(Sine.get(), EaseWrapper.IN));
    public static final Easing SINE_OUT = create("sineOut", new EaseWrapper(Sine.get(), EaseWrapper.OUT));
    public static final Easing SINE_IN_OUT = create("sineInOut", new EaseWrapper(Sine.get(), EaseWrapper.IN_OUT));

    private int id;
    private String name;

    private EasingFunction ease;

    /**
     * The id is the list size before adding, so it equals the instance's index and get(getId())
     * returns this same object.
     */
    private Easing(String name, EasingFunction ease) {
        this.id = EASINGS.size();
        this.name = name;
        this.ease = ease;

        EASINGS.add(this);
    }

    /**
     * Returns the already registered curve when the name matches ignoring case, discarding the
     * given function; otherwise registers a new one. Synchronized so two threads cannot both miss
     * the lookup and register the same name twice.
     */
    public static final synchronized Easing create(String name, EasingFunction ease) {
        Easing easing = get(name);
        if (easing != null) {
            return easing;
        } else {
            return new Easing(name, ease);
        }
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to size minus one.
     */
    public final static Easing get(int index) {
        return EASINGS.get(index);
    }

    /**
     * Linear scan comparing names ignoring case, so "cubicin" finds cubicIn; returns null when
     * nothing matches, and a null name throws NullPointerException.
     */
    public final static Easing get(String name) {
        for (Easing easing : EASINGS) {
            if (name.equalsIgnoreCase(easing.getName())) {
                return easing;
            }
        }

        return null;
    }

    /**
     * Picks a whole number from 1 to size, then shifts it down to an index. It rounds a value from
     * 0 up to size+1 and retries when the result is 0 or size+1. With 10 entries, length is 11:
     * 10.6 rounds to 11 and 0.4 rounds to 0, and both are retried. Each kept number covers a band
     * one unit wide, so all entries are about equally likely.
     */
    public final static Easing random() {
        int length = EASINGS.size() + 1;
        int value = 0;

        do {
            value = (int)Math.round(Math.random() * length);
        } while (value <= 0 || value >= length);

        return EASINGS.get(value - 1);
    }

    /**
     * Returns a fresh array, so changing it does not change the registry.
     */
    public final static Easing[] values() {
        return EASINGS.toArray(new Easing[EASINGS.size()]);
    }

    public float ease(float time, float begin, float change, float duration) {
        return this.ease.ease(time, begin, change, duration);
    }

    public final int getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    public final int ordinal() {
        return this.getId();
    }

    public final String name() {
        return this.getName();
    }

    @Override
    public String toString() {
        return this.name();
    }

}
