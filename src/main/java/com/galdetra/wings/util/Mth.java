package com.galdetra.wings.util;

/** Math helpers of the wings models. */
public final class Mth {
    private static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    private Mth() {}

    public static float toRadians(float degrees) { return degrees * DEG_TO_RAD; }
}
