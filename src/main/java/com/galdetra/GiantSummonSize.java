/*
 * Sizing for the giant animal summons. Each Summon scales its model to 8 units tall and multiplies
 * its former width and height by the new scale over the former scale. Static constants give
 * scales, spawn distances and tail lengths, and two helpers find a spawn point ahead of a caster
 * and check it.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class GiantSummonSize {
    public static final float HEIGHT = 10.0f;
    public static final float SNAKE_WIDTH = 8.0f;
    public static final float TOAD_WIDTH = 12.0f;

    public enum Summon {
        MANDA(1.8164133f, 5.4f, 8.0f, 10.0f),
        AODA(1.4227511f, 7.0f, 8.0f, 10.0f),
        GAMABUNTA(1.6374332f, 6.1f, 12.0f, 10.0f),
        KATSUYU(1.7952651f, 6.0f, 14.0f, 10.8f),
        LEGACY_TOAD(0.875f, 10.0f, 12.0f, 10.0f);

        private final float modelHeight;
        private final float previousScale;
        private final float previousWidth;
        private final float previousHeight;

        Summon(float modelHeight, float previousScale, float previousWidth,
               float previousHeight) {
            this.modelHeight = modelHeight;
            this.previousScale = previousScale;
            this.previousWidth = previousWidth;
            this.previousHeight = previousHeight;
        }

        public float modelHeight() {
            return modelHeight;
        }

        /** Scale that makes the model 8 units tall. */
        public float modelScale() { return 8.0f / modelHeight; }

        /** Former width, scaled by the change from the former model scale. */
        public float width() {
            // For MANDA, the scale is 8 / 1.8164133 ≈ 4.404, so width is 8 × 4.404 / 5.4 ≈ 6.52;
            // LEGACY_TOAD gives 12 × 9.143 / 10 ≈ 10.97.
            return previousWidth * modelScale() / previousScale;
        }

        /**
         * Same ratio as width: MANDA gives 10 × 4.404 / 5.4 ≈ 8.16.
         */
        public float height() {
            return previousHeight * modelScale() / previousScale;
        }

        public float shadowRadius() {
            return width() / 2.0f;
        }
    }

    /**
     * Initialised after the enum constants exist, so these hold the computed model scales.
     */
    public static final float MANDA_SCALE = Summon.MANDA.modelScale();
    public static final float AODA_SCALE = Summon.AODA.modelScale();
    public static final float GAMABUNTA_SCALE = Summon.GAMABUNTA.modelScale();

    public static final int MANDA_DISTANCE = 3;
    public static final int AODA_DISTANCE = 3;
    public static final int TOAD_DISTANCE = 3;
    /**
     * The tail length is rescaled by the same ratio as the body: 34 × 4.404 / 5.4 ≈ 27.73 for
     * MANDA, and 58 × 5.623 / 7 ≈ 46.59 for AODA.
     */
    public static final float MANDA_TAIL = 34.0f * MANDA_SCALE / 5.4f;
    public static final float AODA_TAIL = 58.0f * AODA_SCALE / 7.0f;

    private GiantSummonSize() {}

    /** Point {@code distance} blocks ahead of the caster along its yaw. */
    public static Vec3 position(LivingEntity caster, int distance) {
        return caster.m_20182_().m_82549_(Vec3.m_82498_(0.0f, caster.m_146908_())
                .m_82490_(distance));
    }

    /**
     * Fails off a ServerLevel or for a null or non-finite point; otherwise Level.m_46741_ decides
     * for the BlockPos built from the point.
     */
    public static boolean validPosition(LivingEntity caster, Vec3 pos) {
        if (!(caster.m_9236_() instanceof ServerLevel) || pos == null
                || !Double.isFinite(pos.f_82479_) || !Double.isFinite(pos.f_82480_)
                || !Double.isFinite(pos.f_82481_)) {
            return false;
        }
        BlockPos block = BlockPos.m_274446_(pos);
        return Level.m_46741_(block);
    }
}
