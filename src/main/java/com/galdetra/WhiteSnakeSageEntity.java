/*
 * Defines a tameable GeckoLib-animated creature that holds its position and fights through target
 * goals and its melee hook. Its movement-related overrides either reset m_20256_ to Vec3.f_82478_
 * or do nothing, and the push and knockback entry points are empty, so none of those inherited
 * paths move it. Spawning is limited to eggs and commands, and breeding yields no offspring.
 * Animation runs through two controllers: a looping movement controller keyed on m_21825_() and an
 * action controller that plays only clips triggered by name.
 */
package com.galdetra;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class WhiteSnakeSageEntity extends TamableAnimal implements GeoEntity {
    public static final float WIDTH = 12.0F;
    public static final float HEIGHT = 12.0F;
    public static final float MODEL_WIDTH_SCALE = 6.26087F;
    public static final float MODEL_HEIGHT_SCALE = 6.5454545F;
    public static final int FLOOR_RADIUS = 6;
    public static final int CLEARANCE_HEIGHT = 12;

    /**
     * Both looping clips are built once and shared by every instance; the movement controller
     * picks between them each time its handler runs.
     */
    private static final RawAnimation IDLE = RawAnimation.begin()
            .thenLoop("animation.white_snake_sage.idle");
    private static final RawAnimation SIT = RawAnimation.begin()
            .thenLoop("animation.white_snake_sage.sit");
    /**
     * GeckoLib keeps this entity's animation state here, and getAnimatableInstanceCache must keep
     * returning this same cache.
     */
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    private int snakeCooldown = 40;

    public WhiteSnakeSageEntity(EntityType<? extends TamableAnimal> entityType, Level level) {
        super(entityType, level);
        m_20242_(true);
        m_21530_();
    }

    /**
     * Chains six attribute values onto the builder from PathfinderMob.m_21552_(), for example
     * 200.0 for f_22276_ and 0.0 for f_22279_.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 200.0D)
                .m_22268_(Attributes.f_22279_, 0.0D)
                .m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(Attributes.f_22281_, 12.0D)
                .m_22268_(Attributes.f_22284_, 10.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
        ;
    }

    public static boolean checkSpawnRules(EntityType<? extends WhiteSnakeSageEntity> type,
            ServerLevelAccessor level,
            MobSpawnType spawnType,
            BlockPos position,
            RandomSource random) {
        // Only SPAWN_EGG and COMMAND pass; level, position and random are ignored, so every other
        // spawn type, such as NATURAL or CHUNK_GENERATION, is rejected.
        return spawnType == MobSpawnType.SPAWN_EGG || spawnType == MobSpawnType.COMMAND;
    }

    @Override
    protected void m_8099_() {
        // The look goals sit on f_21345_, while the four target goals on f_21346_ rank its own
        // attackers first, then whatever hurt its owner, then whatever its owner hit, then the
        // nearest monster.
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        f_21346_.m_25352_(2, new OwnerHurtByTargetGoal(this));
        f_21346_.m_25352_(3, new OwnerHurtTargetGoal(this));
        // The predicate excludes any monster for which ShindoNpcRelations.isFriendlyNpc is true;
        // 10 is the goal's random check interval, and the two flags require sight but not
        // reachability.
        f_21346_.m_25352_(4,
                new NearestAttackableTargetGoal<>(this, Monster.class, 10, true, false,
                        target -> !ShindoNpcRelations.isFriendlyNpc(target)));
    }

    @Override
    public void m_8107_() {
        // m_21573_().m_26573_() and the m_20256_ reset run on every call, on client and server
        // alike, before super.m_8107_(); VillageGuardEvents.clear runs only when f_46443_ is
        // false.
        m_21573_().m_26573_();
        m_20256_(Vec3.f_82478_);
        if (!m_9236_().f_46443_) {
            VillageGuardEvents.clear(this);
        }
        super.m_8107_();
        if (m_9236_().f_46443_) {
            return;
        }
    }

    @Override
    public void m_7023_(Vec3 travelVector) {
        // Replaces the inherited m_7023_ without calling super, so the travel vector is discarded
        // and only the m_20256_ reset happens.
        m_20256_(Vec3.f_82478_);
    }

    @Override
    public void m_6478_(MoverType type, Vec3 movement) {
        // Likewise drops every m_6478_ request regardless of MoverType, so the movement passed in
        // is never applied.
        m_20256_(Vec3.f_82478_);
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    public boolean m_6063_() {
        return false;
    }

    @Override
    public void m_5997_(double x, double y, double z) {
    }

    /**
     * Empty override, so m_147240_ calls are ignored, including the knockback that
     * WitherJutsu.blast applies to each target it damages.
     */
    @Override
    public void m_147240_(double strength, double x, double z) {
    }

    public boolean m_6573_(Player player) {
        return false;
    }

    protected boolean m_7341_(Entity vehicle) {
        return false;
    }

    public PushReaction m_7752_() {
        return PushReaction.IGNORE;
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The attack clip is triggered only after super.m_7327_ returns true and only when
        // f_46443_ is false; a failed hit plays nothing, and the result is passed through
        // unchanged.
        boolean hurt = super.m_7327_(target);
        if (hurt && !m_9236_().f_46443_) {
            triggerAnim("actions", "attack");
        }
        return hurt;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The movement controller blends over 5 ticks and checks m_21825_() on each evaluation to
        // choose SIT or IDLE.
        controllers.add(new AnimationController<>(this, "movement", 5,
                state -> state.setAndContinue(m_21825_() ? SIT : IDLE)));
        // This controller's own handler always returns STOP, so it plays nothing until triggerAnim
        // names one of its two registered clips; m_7327_ triggers "attack".
        controllers.add(new AnimationController<>(this, "actions", 0,
                state -> PlayState.STOP)
                .triggerableAnim("attack", RawAnimation.begin().thenPlay("animation.white_snake_sage.attack"))
                .triggerableAnim("cast", RawAnimation.begin().thenPlay("animation.white_snake_sage.cast")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    @Nullable
    public WhiteSnakeSageEntity getBreedOffspring(ServerLevel level, AgeableMob otherParent) {
        // Always null, so m_142606_ below also yields null for any pair of parents.
        return null;
    }

    @Nullable
    @Override
    public AgeableMob m_142606_(ServerLevel level, AgeableMob otherParent) {
        return getBreedOffspring(level, otherParent);
    }
}
