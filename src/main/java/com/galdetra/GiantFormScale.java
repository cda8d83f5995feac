/*
 * Derives render sizes for the giant player beast forms. Each Beast scales its model span to
 * DRAGON_SPAN, and its body width, height and shadow radius follow from that scale.
 */
package com.galdetra;

/** Visual scales for the hardcoded player beast form bodies. */
public final class GiantFormScale {
    public static final float DRAGON_SPAN = 16.0f;
    public static final float DRAGON_HEIGHT = 8.0f;
    public static final float HUMANOID_SCALE = 8.888889f;
    public static final float SUSANOO_SCALE = 4.4444447f;

    public enum Beast {
        KURAMA(3.919714f, 0.8f, 1.5f),
        SHUKAKU(1.5289634f, 0.7f, 1.0f),
        MATATABI(1.7894473f, 0.7f, 1.0f),
        ISOBU(2.188635f, 0.9f, 1.0f),
        SON_GOKU(2.3029700f, 0.9f, 1.2f),
        KOKUO(3.1118220f, 0.7f, 1.5f),
        SAIKEN(3.060101f, 0.9f, 1.3f),
        CHOMEI(4.617568f, 0.8f, 2.0f),
        GYUKI(4.026744f, 1.0f, 1.6f),
        GEDO_MAZO(5.25f, 4.0f, 5.25f);

        /**
         * Divisor in modelScale, so it must be nonzero.
         */
        private final float modelSpan;
        private final float bodyWidth;
        private final float bodyHeight;

        Beast(float modelSpan, float bodyWidth, float bodyHeight) {
            this.modelSpan = modelSpan;
            this.bodyWidth = bodyWidth;
            this.bodyHeight = bodyHeight;
        }

        /**
         * For GEDO_MAZO, 16 / 5.25 ≈ 3.048, so width is 4.0 × 3.048 ≈ 12.19, height is 5.25 ×
         * 3.048 = 16.0 and the shadow radius is ≈ 6.10.
         */
        public float modelScale() { return DRAGON_SPAN / modelSpan; }
        public float width() { return bodyWidth * modelScale(); }
        public float height() { return bodyHeight * modelScale(); }
        public float shadowRadius() { return width() / 2.0f; }
    }

    private GiantFormScale() {}
}
