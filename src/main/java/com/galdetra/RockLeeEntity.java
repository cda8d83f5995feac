/*
 * Defines a tameable fighter that sits on command, follows its owner or returns to a post through
 * village guard goals, and hunts monsters that ShindoNpcRelations does not mark as friendly NPCs.
 * A kick pose is driven by entity status byte 61. That byte sets a 12-tick counter, which the tick
 * override counts down and getKickTicks exposes. The kick hooks give damage, cooldown and
 * knockback values, and breeding never yields offspring.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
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

import org.jetbrains.annotations.Nullable;

public class RockLeeEntity extends TamableAnimal {
    private int kickTicks;
    private int nextKick;

    /** Remaining ticks of the kick pose. */
    public int getKickTicks() {
        return kickTicks;
    }

    // Tuning hooks for the kick; the kid variant hits softer.
    protected float kickDamage() {
        // Any KidRockLeeEntity instance, subclasses included, gets 12; every other instance gets
        // 20.
        return this instanceof KidRockLeeEntity ? 12f : 20f;
    }

    protected int kickCooldown() {
        return 80;
    }

    protected double kickKnockback() {
        return 0.9;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Counts down once per tick and stops at 0, so a status 61 pose lasts 12 ticks and a
        // repeated status restarts it at 12.
        if (this.kickTicks > 0) this.kickTicks--;
    }

    @Override
    public void m_7822_(byte status) {
        if (status == 61) {
            // Start the kick pose.
            this.kickTicks = 12;
        } else {
            // Other status bytes keep the inherited handling.
            super.m_7822_(status);
        }
    }

    @Override
    public boolean m_7327_(Entity target) {
        return super.m_7327_(target);
    }

    public RockLeeEntity(EntityType<? extends RockLeeEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return TamableAnimal.m_21552_()
                .m_22268_(Attributes.f_22276_, 125.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22277_, 16.0)
                .m_22268_(Attributes.f_22281_, 5.0);
    }

    public static boolean checkSpawnRules(EntityType<? extends RockLeeEntity> type, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos position, RandomSource random) {
        // The block below must allow this type to spawn, and m_45524_ with a second argument of 0
        // must exceed 8, so only positions at light 9 or more qualify.
        return level.m_8055_(position.m_7495_()).m_60643_(level, position.m_7495_(), type) && level.m_45524_(position, 0) > 8;
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(1, new SitWhenOrderedToGoal(this));
        f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.2, true));
        // Registered at priority 1 like the sit goal, ahead of melee at 2 and owner following at
        // 4.
        f_21345_.m_25352_(1, new VillageGuardEvents.ReturnToPostGoal(this));
        f_21345_.m_25352_(4, new VillageGuardEvents.GuardAwareFollowOwnerGoal(this, 1.1, 5.0f, 2.0f, false));
        f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.8));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0f));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        f_21346_.m_25352_(2, new OwnerHurtByTargetGoal(this));
        f_21346_.m_25352_(3, new OwnerHurtTargetGoal(this));
        // Attack monsters that are not friendly NPCs.
        f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, Monster.class, 10, true, false,
                target -> !ShindoNpcRelations.isFriendlyNpc(target)));
    }

    @Nullable
    public RockLeeEntity getBreedOffspring(ServerLevel level, AgeableMob partner) {
        // Always null, so breeding through m_142606_ produces no child.
        return null;
    }

    @Nullable
    @Override
    public AgeableMob m_142606_(ServerLevel level, AgeableMob mob) {
        return getBreedOffspring(level, mob);
    }
}
