/*
 * Adapts one shared curve object to a single-method easing by choosing its in, out or in-out
 * variant from a fixed type flag on each call.
 */
package com.ralvavan.easing;

class EaseWrapper implements EasingFunction {

    public static final int IN = 0x01;
    public static final int OUT = 0x02;
    /**
     * IN_OUT is both bits set, value 3; a type other than 1, 2 or 3 is accepted by the constructor
     * but makes ease throw.
     */
    public static final int IN_OUT = IN | OUT;

    private EasingInstance function;
    private int type;

    public EaseWrapper(EasingInstance function, int type) {
        this.function = function;
        this.type = type;
    }

    @Override
    public float ease(float time, float begin, float change, float duration) {
        switch (this.type) {
            case IN:
                return this.function.easeIn(time, begin, change, duration);
            case OUT:
                return this.function.easeOut(time, begin, change, duration);
            case IN_OUT:
                return this.function.easeInOut(time, begin, change, duration);
            default:
                throw new RuntimeException("Invalid ease type: " + this.type);
        }
    }
}
