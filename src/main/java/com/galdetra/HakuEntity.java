/*
 * Defines Haku, a SasukeEntity variant with a blue boss bar and no Susanoo, whose special attacks
 * are ice projectiles and ground spikes. tickExclusiveAbility counts iceCooldown down while a
 * living target exists. When it runs out, it casts a shard ring at close range, and at longer
 * range a spike line one time in three or a single aimed shard otherwise. A custom spawn predicate
 * limits natural spawns.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class HakuEntity extends SasukeEntity {
    private static final int ABILITY_COOLDOWN = 55;
    private int iceCooldown = 25;

    public HakuEntity(EntityType<? extends HakuEntity> type, Level level) {
        super(type, level, "entity.galdetra.haku", "chakra", BossEvent.BossBarColor.BLUE);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 150.0).m_22268_(Attributes.f_22279_, 0.36)
                .m_22268_(Attributes.f_22277_, 48.0).m_22268_(Attributes.f_22281_, 8.0)
                .m_22268_(Attributes.f_22284_, 6.0).m_22268_(Attributes.f_22278_, 0.25);
    }

    /** Rare natural spawn: surface only, one in five, and no other living Haku within 128 blocks. */
    public static boolean checkHakuSpawnRules(EntityType<? extends HakuEntity> type, ServerLevelAccessor level,
            MobSpawnType reason, BlockPos pos, RandomSource random) {
        // Spawn reasons other than NATURAL and CHUNK_GENERATION skip the surface, chance and
        // proximity checks and use only the plain Monster rule.
        if (reason != MobSpawnType.NATURAL && reason != MobSpawnType.CHUNK_GENERATION)
            return Monster.m_219013_(type, level, reason, pos, random);
        // The && chain short-circuits, so the entity search runs only after the surface match, the
        // Monster rule and the one-in-five roll all pass; the inflated AABB is a box, so its
        // corners reach beyond 128 blocks.
        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos).m_123342_() == pos.m_123342_()
                && Monster.m_219013_(type, level, reason, pos, random)
                && random.m_188503_(5) == 0
                && level.m_6443_(HakuEntity.class, new AABB(pos).m_82400_(128.0),
                        entity -> entity.m_6084_()).isEmpty();
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected net.minecraft.world.item.ItemStack getBossWeapon() { return net.minecraft.world.item.ItemStack.f_41583_; }

    /** Haku cannot use Susanoo. */
    @Override
    protected boolean canUseSusanoo() { return false; }

    @Override
    protected void tickExclusiveAbility() {
        LivingEntity target = m_5448_();
        if (target == null || !target.m_6084_()) return;
        // Post-decrement: starting from 25, the 26th call with a live target passes, casts and
        // resets the counter to 55, so later casts are 56 calls apart; calls without a target do
        // not count down.
        if (iceCooldown-- > 0) return;
        m_21563_().m_24960_(target, 90, 90);
        double distance = m_20280_(target);
        // A m_20280_ value of 36 or less casts the shard ring; otherwise m_188503_(3) == 0 picks
        // the spike line one time in three.
        if (distance <= 36) castCrystalShardBurst();
        else if (f_19796_.m_188503_(3) == 0) castGlacialImpalement(target);
        else castIceShardBullet(target);
        iceCooldown = ABILITY_COOLDOWN;
    }

    private void castIceShardBullet(LivingEntity target) {
        Vec3 direction = target.m_20191_().m_82399_().m_82546_(m_146892_()).m_82541_();
        IceShardEntity shard = new IceShardEntity(GaldeTra.ICE_SHARD.get(), m_9236_());
        shard.m_5602_(this); shard.m_6034_(m_20185_(), m_20188_() - 0.15D, m_20189_());
        shard.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 2.4F, 0.0F); m_9236_().m_7967_(shard);
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12473_, SoundSource.HOSTILE, 1.0F, 0.75F);
    }

    private void castCrystalShardBurst() {
        // Fires 24 shards 15 degrees apart from a ring of radius 0.8, each flat and outward along
        // its own angle; for i = 6 the angle is pi/2, giving an x/z offset of (0, 0.8) and a
        // direction of (0, 0, 1).
        for (int i = 0; i < 24; i++) {
            double angle = Math.PI * 2.0D * i / 24.0D;
            IceShardEntity shard = new IceShardEntity(GaldeTra.ICE_SHARD.get(), m_9236_());
            shard.m_5602_(this); shard.m_6034_(m_20185_() + Math.cos(angle) * 0.8D, m_20188_() - 0.2D,
                    m_20189_() + Math.sin(angle) * 0.8D);
            shard.m_6686_(Math.cos(angle), 0.0D, Math.sin(angle), 2.15F, 0.0F);
            m_9236_().m_7967_(shard);
        }
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11983_, SoundSource.HOSTILE, 1.2F, 1.45F);
    }

    private void castGlacialImpalement(LivingEntity target) {
        // Scaling by (1, 0, 1) drops the vertical part so the line runs along the ground; a target
        // almost straight above or below leaves a near-zero vector, and the early return avoids
        // normalising it.
        Vec3 forward = target.m_20182_().m_82546_(m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (forward.m_82556_() < 1.0E-5D) return;
        forward = forward.m_82541_(); Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        // Rows 1 to 7 sit 2.0 apart along forward; rows 1 and 2 hold one centred spike and rows 3
        // to 7 hold three at lateral offsets -1.35, 0 and 1.35, which comes to at most 17 spikes.
        for (int row = 1; row <= 7; row++) {
            int columns = row < 3 ? 1 : 3;
            for (int column = 0; column < columns; column++) {
                double lateral = columns == 1 ? 0.0D : (column - 1) * 1.35D;
                Vec3 point = m_20182_().m_82549_(forward.m_82490_(row * 2.0D)).m_82549_(side.m_82490_(lateral));
                // A collider ray from 4 above to 6 below each point looks for ground; a MISS means
                // no block in that 10-block span, so that spike is skipped; otherwise the spike
                // stands at the hit height.
                var hit = m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(point.m_82520_(0,4,0), point.m_82520_(0,-6,0),
                        net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.NONE, this));
                if (hit.m_6662_() == HitResult.Type.MISS) continue;
                IceGroundSpikeEntity spike = new IceGroundSpikeEntity(GaldeTra.ICE_GROUND_SPIKE.get(), m_9236_());
                spike.m_5602_(this); spike.m_6034_(point.f_82479_, hit.m_82450_().f_82480_, point.f_82481_);
                m_9236_().m_7967_(spike);
            }
        }
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11983_, SoundSource.HOSTILE, 1.5F, 0.75F);
    }
}
