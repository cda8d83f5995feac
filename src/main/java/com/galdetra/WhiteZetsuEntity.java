/*
 * Defines a hostile melee monster that wanders, attacks players and hunts mobs flagged as friendly
 * NPCs. A spawn goes ahead only if m_45527_ holds at the position, the biome is neither of two
 * excluded ones, and the standard Monster.m_219013_ check passes.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biomes;

public final class WhiteZetsuEntity extends Monster {

    public WhiteZetsuEntity(EntityType<? extends WhiteZetsuEntity> type, Level level) {
        super(type, level);
        this.f_21364_ = 5;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 30.0)
                .m_22268_(Attributes.f_22281_, 4.0)
                .m_22268_(Attributes.f_22284_, 2.0)
                .m_22268_(Attributes.f_22279_, 0.23)
                .m_22268_(Attributes.f_22277_, 35.0);
    }

    public static boolean checkSpawnRules(EntityType<WhiteZetsuEntity> type,
            ServerLevelAccessor level,
            MobSpawnType reason,
            BlockPos pos,
            RandomSource random) {
        // The checks short-circuit in order, so the biome lookups and Monster.m_219013_ run only
        // when m_45527_(pos) is true; a match on either biome rejects the spawn.
        return level.m_45527_(pos)
                && !level.m_204166_(pos).m_203565_(Biomes.f_48215_)
                && !level.m_204166_(pos).m_203565_(Biomes.f_220594_)
                && Monster.m_219013_(type, level, reason, pos, random);
    }

    @Override
    protected void m_8099_() {
        // Lower numbers rank first: FloatGoal at 0 outranks melee at 2, and wandering at 5 gives
        // way to both.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0, false));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Passing WhiteZetsuEntity.class makes the hurt-by goal ignore damage from other
        // WhiteZetsuEntity instances, so they do not retarget each other.
        this.f_21346_.m_25352_(1,
                new HurtByTargetGoal(this, WhiteZetsuEntity.class).m_26044_());
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        // Unlike the predicate in WhiteSnakeSageEntity, this one selects mobs for which
        // isFriendlyNpc is true; 10 is the random check interval, and only targets in sight
        // qualify.
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(
                this, Mob.class, 10, true, false,
                target -> ShindoNpcRelations.isFriendlyNpc(target)));
    }
}
