package com.lanrerex.core;

/**
 * Pure numeric helpers for clamping untrusted / config-backed values to finite bounds.
 */
public final class NumericGuard {

    public static final float SCALE_MIN = 0.4f;
    public static final float SCALE_MAX = 2.5f;
    public static final float SCALE_DEFAULT = 1.0f;

    public static final float SPEED_MULT_MIN = 0.5f;
    public static final float SPEED_MULT_MAX = 1.8f;
    public static final float SPEED_MULT_DEFAULT = 1.0f;

    public static final float FOLLOW_DIST_MIN = 1.5f;
    public static final float FOLLOW_DIST_MAX = 12.0f;
    public static final float FOLLOW_DIST_DEFAULT = 3.5f;

    public static final float VOICE_VOL_MIN = 0.2f;
    public static final float VOICE_VOL_MAX = 1.5f;
    public static final float VOICE_VOL_DEFAULT = 1.0f;

    public static final float FOOD_SATURATION_MIN = 0.0f;
    public static final float FOOD_SATURATION_MAX = 20.0f;
    public static final float FOOD_EXHAUSTION_MIN = 0.0f;
    public static final float FOOD_EXHAUSTION_MAX = 40.0f;

    private NumericGuard() {
    }

    /**
     * Clamps {@code value} into {@code [min, max]} (swapping bounds if reversed).
     * A non-finite {@code value}, a NaN bound, or a non-finite clamped result
     * returns {@code fallback}.
     */
    public static float clampFinite(float value, float min, float max, float fallback) {
        // Infinite bounds are allowed, and one infinite bound leaves that side open. For example,
        // [0, +inf] passes 5 through unchanged.
        if (!Float.isFinite(value) || Float.isNaN(min) || Float.isNaN(max)) {
            return fallback;
        }
        // Reversed bounds are swapped, so (value 5, min 3, max 1) clamps into [1, 3] and yields 3.
        float lo = Math.min(min, max);
        float hi = Math.max(min, max);
        // When both bounds are the same infinity, no finite value can satisfy them.
        if (!Float.isFinite(lo) && lo == hi) {
            return fallback;
        }
        float clamped = Math.max(lo, Math.min(hi, value));
        // fallback is returned as given and is never clamped itself.
        return Float.isFinite(clamped) ? clamped : fallback;
    }

    /** Same semantics as {@link #clampFinite(float, float, float, float)} for doubles. */
    public static double clampFinite(double value, double min, double max, double fallback) {
        if (!Double.isFinite(value) || Double.isNaN(min) || Double.isNaN(max)) {
            return fallback;
        }
        double lo = Math.min(min, max);
        double hi = Math.max(min, max);
        // Same rule as the float version: both bounds equal to one infinity leave no finite
        // result.
        if (!Double.isFinite(lo) && lo == hi) {
            return fallback;
        }
        double clamped = Math.max(lo, Math.min(hi, value));
        return Double.isFinite(clamped) ? clamped : fallback;
    }
}
