/*
 * Checks both the float and double forms of NumericGuard.clampFinite. A non-finite value or lower
 * bound yields the fallback, and bounds given in reverse order are swapped before clamping.
 */
package com.lanrerex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NumericGuardTest {

    @Test
    void clampFiniteFallsBackOnNonFiniteAndSwapsReversedBounds() {
        assertEquals(1.0f, NumericGuard.clampFinite(Float.NaN, 0.5f, 2.0f, 1.0f));
        assertEquals(1.0f, NumericGuard.clampFinite(Float.POSITIVE_INFINITY, 0.5f, 2.0f, 1.0f));
        // A NaN bound yields the fallback even though the value 3.0 is finite.
        assertEquals(1.0f, NumericGuard.clampFinite(3.0f, Float.NaN, 2.0f, 1.0f));
        // Bounds 3 and 1 are swapped to the range 1..3, so 5 clamps to 3. An infinite upper bound
        // keeps 5, but two negative-infinity bounds give the fallback -7.
        assertEquals(3.0f, NumericGuard.clampFinite(5.0f, 3.0f, 1.0f, 0.0f));
        assertEquals(5.0f, NumericGuard.clampFinite(5.0f, 0.0f, Float.POSITIVE_INFINITY, 0.0f));
        assertEquals(-7.0f, NumericGuard.clampFinite(5.0f, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, -7.0f));
        // Double form: the bounds 2.5 and 0.4 become 0.4..2.5, so 9.0 clamps to 2.5.
        assertEquals(2.5, NumericGuard.clampFinite(9.0, 2.5, 0.4, 1.0));
        assertEquals(1.0, NumericGuard.clampFinite(Double.NaN, 0.4, 2.5, 1.0));
    }
}
