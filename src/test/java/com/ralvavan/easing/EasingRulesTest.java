/*
 * Checks every Easing value against begin 10, change 50 and duration 2: at time 0 it must give 10
 * and at time 2 it must give 60, within 0.01.
 */
package com.ralvavan.easing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Every registered easing starts at begin and ends at begin + change.
 */
public class EasingRulesTest {

    @Test
    public void everyEasingStartsAtBeginAndEndsAtBeginPlusChange() {
        for (Easing easing : Easing.values()) {
            assertEquals(easing.getName(), 10f, easing.ease(0f, 10f, 50f, 2f), 0.01f);
            assertEquals(easing.getName(), 60f, easing.ease(2f, 10f, 50f, 2f), 0.01f);
        }
    }

    @Test
    public void inOutEasingsPassTheMiddleAtHalfTime() {
        for (Easing easing : Easing.values()) {
            if (easing.getName().endsWith("InOut")) {
                // An in-out easing must be halfway at half time: 10 + 50 / 2 = 35 at time 1 of 2.
                assertEquals(easing.getName(), 35f, easing.ease(1f, 10f, 50f, 2f), 0.01f);
            }
        }
    }
}
