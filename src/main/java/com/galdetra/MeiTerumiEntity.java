/*
 * Gives this TobiramaEntity subclass its own combat step, which alternates a timed lava channel
 * with water bullets, and a static spawn check. Both cooldowns and the channel counter are
 * instance state that tickWaterCombat advances once per call, so every duration here is counted in
 * calls to that method.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class MeiTerumiEntity extends TobiramaEntity {

    /**
     * Counts down once per tickWaterCombat call. A bullet fires only when it reaches zero, and
     * firing resets it to 40, so the first bullet waits 20 calls.
     */
    private int waterCooldown = 20;
    /**
     * Reset to 240 when a channel starts. The 80 channel calls come out of those 240, so the next
     * channel can begin about 160 calls after one completes.
     */
    private int lavaCooldown = 60;
    /**
     * Remaining calls of the current lava channel, with 0 meaning none is running. Every early
     * exit zeros it, so an interrupted channel is cancelled rather than paused, while lavaCooldown
     * keeps running.
     */
    private int lavaTicks;

    public MeiTerumiEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /**
     * Joins four conditions with short-circuit AND: the check on the block below pos, a roll that
     * passes only when m_188503_(3) returns 0, an empty search for MeiTerumiEntity inside a box
     * inflated by 96, and the structure lookup. The reason argument is not consulted.
     */
    public static boolean checkMeiSpawnRules(
            EntityType<? extends MeiTerumiEntity> type,
            ServerLevelAccessor level,
            MobSpawnType reason,
            BlockPos pos,
            RandomSource random
    ) {
        // Only one Mei within 96 blocks, and only inside a structure of the tag.
        return level.m_8055_(pos.m_7495_()).m_60643_(level, pos.m_7495_(), type)
                && random.m_188503_(3) == 0
                && level.m_6443_(MeiTerumiEntity.class, new AABB(pos).m_82400_(96.0), entity -> entity.m_6084_()).isEmpty()
                && level.m_6018_()
                .m_215010_()
                .m_220491_(pos, StructureTags.f_215889_)
                .m_73603_();
    }

    @Override
    protected void tickWaterCombat() {
        // Both cooldowns tick down before the target checks, so they keep counting while there is
        // no valid target.
        if (waterCooldown > 0) {
            waterCooldown--;
        }
        if (lavaCooldown > 0) {
            lavaCooldown--;
        }
        LivingEntity target = m_5448_();
        // Any failed condition ends the step and cancels a running channel.
        if (m_21827_()
                || target == null
                || !target.m_6084_()
                || !m_142582_(target)
                || !WaterReleaseJutsus.enemy(this, target)
                || m_20280_(target) > 1024.0D) {
            lavaTicks = 0;
            return;
        }
        m_21563_().m_24960_(target, 90.0F, 90.0F);
        // Start an 80-tick lava channel when close enough and out of water.
        if (lavaTicks == 0 && lavaCooldown == 0 && m_20280_(target) <= 196.0D && !m_20069_()) {
            lavaTicks = 80;
            lavaCooldown = 240;
        }
        if (lavaTicks > 0) {
            if (m_20069_() || m_20280_(target) > 196.0D) {
                lavaTicks = 0;
                return;
            }
            m_21573_().m_26573_();
            Vec3 aim = target.m_20191_().m_82399_().m_82546_(m_146892_().m_82520_(0.0D, -0.12D, 0.0D));
            // 81 - lavaTicks is the channel step. It is 1 on the first call, when lavaTicks is 80,
            // and 80 on the last call, when lavaTicks is 1.
            LavaReleaseJutsus.meltingApparition(this, aim, 81 - lavaTicks);
            lavaTicks--;
            return;
        }
        // Bullets are reached only when no channel is running, because the channel branch always
        // returns first.
        if (waterCooldown == 0) {
            WaterReleaseJutsus.bullet(this, target);
            waterCooldown = 40;
        }
    }
}
