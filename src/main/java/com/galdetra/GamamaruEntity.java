/*
 * Defines a tamable mob that fights in melee and, on the server, casts a ranged water dragon at
 * distant non-player targets, with GeckoLib animations for movement, blinking and triggered
 * actions. m_8099_ registers the movement and targeting goals, and m_8107_ counts down a private
 * cooldown and fires the cast through WaterReleaseJutsus. m_8107_ and m_7327_ both trigger named
 * animations on the "actions" controller that registerControllers declares, so those names must
 * stay in step. Only spawn-egg and command spawns pass its spawn rules, and those spawns are
 * tagged in persistent data.
 */
package com.galdetra;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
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

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class GamamaruEntity extends TamableAnimal implements GeoEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.gamamaru.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.gamamaru.walk");
    private static final RawAnimation SIT = RawAnimation.begin().thenLoop("animation.gamamaru.sit");
    private static final RawAnimation BLINK = RawAnimation.begin().thenLoop("animation.gamamaru.blink");
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Counts down once per m_8107_ call on the server side. Starting at 40 means the first cast
     * comes no sooner than the 40th call, and each cast resets it to 100.
     */
    private int waterDragonCooldown = 40;

    public GamamaruEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
        this.m_274367_(1f);
        this.m_21530_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Builds on PathfinderMob's base attribute set and overrides six attributes.
        return PathfinderMob.m_21552_().m_22268_(Attributes.f_22276_, 200.0)
                .m_22268_(Attributes.f_22279_, 0.18).m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22281_, 12.0).m_22268_(Attributes.f_22284_, 10.0)
                .m_22268_(Attributes.f_22278_, 0.35);
    }

    public static boolean checkSpawnRules(EntityType<? extends GamamaruEntity> type, ServerLevelAccessor level,
                                          MobSpawnType spawnType, BlockPos position, RandomSource random) {
        // Every spawn reason other than spawn egg and command fails, so no natural spawn passes.
        return spawnType == MobSpawnType.SPAWN_EGG || spawnType == MobSpawnType.COMMAND;
    }

    @Override
    protected void m_8099_() {
        // Each goal is added with a priority number, and RestGoal, SitWhenOrderedToGoal and
        // ReturnToPostGoal all share priority 1.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new SageThrones.RestGoal(this));
        this.f_21345_.m_25352_(1, new SitWhenOrderedToGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.3, true));
        this.f_21345_.m_25352_(1, new VillageGuardEvents.ReturnToPostGoal(this));
        this.f_21345_.m_25352_(3, new VillageGuardEvents.GuardAwareFollowOwnerGoal(this, 1.15, 5.0f, 2.0f, false));
        this.f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.9));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));

        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, new Class[0]));
        this.f_21346_.m_25352_(2, new OwnerHurtByTargetGoal(this));
        this.f_21346_.m_25352_(3, new OwnerHurtTargetGoal(this));
        // Monsters that ShindoNpcRelations counts as friendly NPCs are filtered out, which matches
        // the exclusion m_8107_ applies before casting.
        this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, Monster.class, 10, true, false,
                target -> !ShindoNpcRelations.isFriendlyNpc(target)));
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Everything below runs only when f_46443_ is false, so the cooldown and the cast both
        // advance on one side only.
        if (this.m_9236_().f_46443_) {
            return;
        }
        if (this.waterDragonCooldown > 0) {
            this.waterDragonCooldown--;
        }
        // A cast needs m_21827_ false, a cooldown of zero, a non-player target with m_6084_ true
        // that is not a friendly NPC, m_142582_ true, and m_20280_ between 25 and 900, which are
        // the squares of 5 and 30.
        LivingEntity target = this.m_5448_();
        // Ranged water dragon against non-player targets between 5 and 30 blocks away
        if (!this.m_21827_() && this.waterDragonCooldown == 0 && target != null && target.m_6084_()
                && !(target instanceof Player) && !ShindoNpcRelations.isFriendlyNpc(target)
                && this.m_142582_(target) && this.m_20280_(target) >= 25.0 && this.m_20280_(target) <= 900.0) {
            target.m_20191_().m_82399_().m_82546_(this.m_146892_()).m_82541_();
            this.m_21563_().m_24960_(target, 90.0f, 90.0f);
            // The cooldown is reset after each cast, so at 100 the next cast is at least 100 calls
            // away even if the target stays in range.
            WaterReleaseJutsus.dragon(this, target);
            // The "cast" name must match a triggerableAnim registered on the "actions" controller
            // in registerControllers.
            this.triggerAnim("actions", "cast");
            this.waterDragonCooldown = 100;
        }
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The attack animation plays only when the superclass reports a hit and f_46443_ is false,
        // and the hit result is returned unchanged.
        boolean hit = super.m_7327_(target);
        if (hit && !this.m_9236_().f_46443_) {
            this.triggerAnim("actions", "attack");
        }
        return hit;
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  SpawnGroupData group, CompoundTag tag) {
        if (reason == MobSpawnType.SPAWN_EGG || reason == MobSpawnType.COMMAND) {
            // The flag is set for the same two reasons checkSpawnRules accepts, before delegating
            // to the superclass for the returned group data.
            this.getPersistentData().m_128379_("MyobokuManualSpawn", true);
        }
        return super.m_6518_(level, difficulty, reason, group, tag);
    }

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // m_21825_ is checked first, so SIT wins even while moving; otherwise the controller picks
        // WALK when moving and IDLE when not, blending over 5 ticks.
        controllers.add(new AnimationController<>(this, "movement", 5,
                state -> state.setAndContinue(this.m_21825_() ? SIT : state.isMoving() ? WALK : IDLE)));
        controllers.add(new AnimationController<>(this, "eyes", 0, state -> state.setAndContinue(BLINK)));
        // This controller returns STOP on its own, so it plays only the attack and cast animations
        // that m_7327_ and m_8107_ trigger by name.
        controllers.add(new AnimationController<>(this, "actions", 0, state -> PlayState.STOP)
                .triggerableAnim("attack", RawAnimation.begin().thenPlay("animation.gamamaru.attack"))
                .triggerableAnim("cast", RawAnimation.begin().thenPlay("animation.gamamaru.cast")));
    }

    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        // Returns false whatever the distance to the nearest player.
        return false;
    }

    @Nullable
    public GamamaruEntity getBreedOffspring(ServerLevel level, AgeableMob partner) {
        // Returns null for any partner, and m_142606_ forwards to this method, so no offspring
        // object is produced.
        return null;
    }

    @Override
    @Nullable
    public AgeableMob m_142606_(ServerLevel level, AgeableMob mob) {
        return this.getBreedOffspring(level, mob);
    }
}
