package com.galdetra;

/**
 * Shared body-size values for young Galdetra characters.
 */
public final class ChildSize {
    /**
     * The model is drawn at half size. Keep WIDTH and HEIGHT consistent with it.
     */
    public static final float MODEL_SCALE = 0.5f;
    public static final float WIDTH = 0.30f;
    public static final float HEIGHT = 0.975f;
    private ChildSize() {}
}
