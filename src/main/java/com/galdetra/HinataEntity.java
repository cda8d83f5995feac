/*
 * Defines a tameable ally that follows its owner, can return to a guard post, fights monsters that
 * are not friendly NPCs and never breeds.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.AgeableMob;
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

public class HinataEntity extends TamableAnimal {
    public HinataEntity(EntityType<? extends HinataEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // These values are layered on the TamableAnimal defaults from m_21552_.
        return TamableAnimal.m_21552_()
                .m_22268_(Attributes.f_22276_, 80.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22277_, 16.0)
                .m_22268_(Attributes.f_22281_, 5.0);
    }
    public static boolean checkSpawnRules(EntityType<? extends HinataEntity> type,
                                          ServerLevelAccessor level, MobSpawnType spawnType,
                                          BlockPos position, RandomSource random) {
        // m_45524_ at the position with 0 must be strictly above 8, so a value of 8 fails. The
        // shared KidNinjaSpawning rules run only after that check passes.
        return level.m_45524_(position, 0) > 8
                && KidNinjaSpawning.checkSpawnRules(type, level, spawnType, position, random);
    }

    @Override
    protected void m_8099_() {
        // Lower numbers win in the goal selector, so sitting at 1 keeps melee at 3 from starting.
        this.f_21345_.m_25352_(0, new FloatGoal(this)); this.f_21345_.m_25352_(1, new SitWhenOrderedToGoal(this)); this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.1, true));
        // ReturnToPostGoal shares priority 1 with sitting and outranks the guard-aware follow goal
        // at 4, which is built with 1.1, 5 and 2.
        this.f_21345_.m_25352_(1, new VillageGuardEvents.ReturnToPostGoal(this)); this.f_21345_.m_25352_(4, new VillageGuardEvents.GuardAwareFollowOwnerGoal(this, 1.1, 5.0F, 2.0F, false));
        this.f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Target order: revenge first, then the owner's attacker, then the owner's own target, and
        // only then any nearby Monster.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this)); this.f_21346_.m_25352_(2, new OwnerHurtByTargetGoal(this)); this.f_21346_.m_25352_(3, new OwnerHurtTargetGoal(this));
        this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, Monster.class, 10, true, false,
                target -> !ShindoNpcRelations.isFriendlyNpc(target)));
    }

    @Nullable
    public HinataEntity getBreedOffspring(ServerLevel level, AgeableMob partner) { return null; }

    @Override
    @Nullable
    public AgeableMob m_142606_(ServerLevel level, AgeableMob mob) { return this.getBreedOffspring(level, mob); }
}
