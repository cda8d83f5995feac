/*
 * A tameable guard mob with fixed combat attributes, rare spawn rules, goals for guarding and
 * following its owner, and a cooldown-gated water dragon attack used at mid range. It never
 * despawns by distance and cannot breed.
 */
package com.galdetra;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;

public class TobiramaEntity extends TamableAnimal {

    /**
     * Calls left until the water dragon may fire: the first cast can come 40 calls after spawning,
     * and later casts come 100 calls apart.
     */
    private int waterDragonCooldown = 40;

    public TobiramaEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Health 100, speed 0.31, follow range 32, attack damage 12, armor 10 and knockback
        // resistance 0.35.
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 100.0D)
                .m_22268_(Attributes.f_22279_, 0.31D)
                .m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(Attributes.f_22281_, 12.0D)
                .m_22268_(Attributes.f_22284_, 10.0D)
                .m_22268_(Attributes.f_22278_, 0.35D);
    }

    public static boolean checkSpawnRules(
            EntityType<? extends TobiramaEntity> type,
            ServerLevelAccessor level,
            MobSpawnType spawnType,
            BlockPos position,
            RandomSource random
    ) {
        // All four must hold: a valid spawn block below, a 1-in-3 roll, no living mob of this type
        // within 96 blocks, and a position inside a structure of the checked tag.
        return level.m_8055_(position.m_7495_()).m_60643_(level, position.m_7495_(), type)
                && random.m_188503_(3) == 0
                && level.m_6443_(TobiramaEntity.class, new AABB(position).m_82400_(96.0D),
                    entity -> entity.m_6084_() && entity.m_6095_() == type).isEmpty()
                && level.m_6018_().m_215010_()
                .m_220491_(position, StructureTags.f_215889_).m_73603_();
    }

    @Override protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new SitWhenOrderedToGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.3D, true));
        this.f_21345_.m_25352_(1, new VillageGuardEvents.ReturnToPostGoal(this));
        this.f_21345_
                .m_25352_(3, new VillageGuardEvents.GuardAwareFollowOwnerGoal(
                        this, 1.15D, 5.0F, 2.0F, false));
        this.f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.9D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new OwnerHurtByTargetGoal(this));
        this.f_21346_.m_25352_(3, new OwnerHurtTargetGoal(this));
        // Targets visible monsters that are not friendly NPCs; the 10 sets how rarely the search
        // runs.
        this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this,
                Monster.class, 10, true, false, target -> !ShindoNpcRelations.isFriendlyNpc(target)));
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
    }

    protected void tickWaterCombat() {
        // The countdown runs on every call, even when no attack follows.
        if (waterDragonCooldown > 0) waterDragonCooldown--;

        LivingEntity target = m_5448_();

        if (m_21827_() || waterDragonCooldown != 0 || target == null || !target.m_6084_()) return;
        // Players and friendly NPCs never receive the water dragon, even when one of them is the
        // current target.
        if (target instanceof Player || ShindoNpcRelations.isFriendlyNpc(target)) return;
        if (!m_142582_(target)) return;

        double distance = m_20280_(target);
        // Distance is squared, so the attack fires only between 5 and 30 blocks: a target 4 blocks
        // away gives 16 and is skipped.
        if (distance < 25.0D || distance > 900.0D) return;

        target.m_20191_().m_82399_().m_82546_(m_146892_()).m_82541_();
        // The head is turned first so the cast begins facing the target.
        m_21563_().m_24960_(target, 90.0F, 90.0F);

        WaterReleaseJutsus.dragon(this, target);

        // The cooldown is reset only after a cast, so a skipped call leaves it at zero and the
        // attack is retried on the next call.
        waterDragonCooldown = 100;
    }

    /**
     * Returning false stops it from despawning, however far away the closest player is.
     */
    @Override public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    @Nullable
    public TobiramaEntity getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return null;
    }

    @Override
    @Nullable
    public AgeableMob m_142606_(ServerLevel level, AgeableMob mob) {
        return getBreedOffspring(level, mob);
    }
}
