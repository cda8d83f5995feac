/*
 * Defines a large boss monster with GeckoLib animations and a red boss bar. The bar shows the
 * fraction of health left and is updated in the server AI step. It is shown to players while they
 * track the entity and takes its title from the display name. While roarTicks is positive, both
 * the melee goal and direct attacks are blocked. Natural spawns are rare and allow only one living
 * instance in a wide area.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class KuramaEntity extends Monster implements GeoEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.kurama.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.kurama.walk");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    private final ServerBossEvent bossEvent = new ServerBossEvent(
            Component.m_237115_("entity.galdetra.kurama"),
            BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
    private int roarCooldown = 100;
    private int roarTicks;
    private Vec3 fireBreathDirection = Vec3.f_82478_;
    private float roarYaw;

    public KuramaEntity(EntityType<? extends KuramaEntity> entityType, Level level) {
        super(entityType, level);
        // Experience reward of 100. A step height of 1.5 lets it walk up full blocks.
        this.f_21364_ = 100;
        this.m_274367_(1.5F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Base stats: 600 health, 24 attack damage, 2 knockback, full knockback resistance (1.0),
        // 0.3 speed, 48 follow range and 10 armor.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 600.0D).m_22268_(Attributes.f_22281_, 24.0D)
                .m_22268_(Attributes.f_22282_, 2.0D).m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.3D).m_22268_(Attributes.f_22277_, 48.0D)
                .m_22268_(Attributes.f_22284_, 10.0D);
    }

    public static boolean checkSpawnRules(EntityType<KuramaEntity> entityType, ServerLevelAccessor level,
                                           MobSpawnType reason, BlockPos pos, RandomSource random) {
        // All checks must pass: the normal monster rules, a 1-in-40 roll, the position at the
        // surface height that ignores leaves, no structure of the tagged kind there, and no living
        // Kurama within 256 blocks on each axis. The roll comes before the structure and entity
        // lookups, so 39 attempts in 40 skip them.
        return Monster.m_219013_(entityType, level, reason, pos, random)
                && random.m_188503_(40) == 0
                && level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos).m_123342_() == pos.m_123342_()
                && !level.m_6018_().m_215010_().m_220491_(pos, StructureTags.f_215889_).m_73603_()
                && level.m_6443_(KuramaEntity.class, new AABB(pos).m_82400_(256.0D), Entity::m_6084_).isEmpty();
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Gated on roarTicks so a roar stops melee pursuit from starting or continuing.
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.15D, true) {
            @Override
            public boolean m_8036_() {
                return roarTicks == 0 && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return roarTicks == 0 && super.m_8045_();
            }
        });
        this.f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 24.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Retaliating against an attacker outranks seeking the nearest player.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public boolean m_7327_(Entity entity) {
        // Attacks are refused during a roar. A landed hit on the server triggers the attack
        // animation on the actions controller.
        if (roarTicks > 0) {
            return false;
        }
        boolean attacked = super.m_7327_(entity);
        if (attacked && !m_9236_().f_46443_) {
            this.triggerAnim("actions", "attack");
        }
        return attacked;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Progress is health over max health: 300 of 600 shows half a bar.
        bossEvent.m_142711_(m_21223_() / m_21233_());
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public void m_6457_(ServerPlayer player) {
        // Players join the boss bar when they start tracking the entity and leave it when they
        // stop, so only nearby viewers see it.
        super.m_6457_(player);
        bossEvent.m_6543_(player);
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        bossEvent.m_6539_(player);
    }

    @Override
    public void m_6593_(Component name) {
        // Renaming refreshes the bar title, which is otherwise set only at construction.
        super.m_6593_(name);
        bossEvent.m_6456_(m_5446_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Loading saved data can restore a custom name, so the bar title is refreshed here too.
        bossEvent.m_6456_(m_5446_());
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The movement controller blends between walk and idle over 4 ticks. The actions
        // controller returns STOP by itself and plays attack or roar only when triggered by name.
        controllers.add(new AnimationController<>(this, "movement", 4,
                state -> state.setAndContinue(state.isMoving() ? WALK : IDLE)));
        controllers.add(new AnimationController<>(this, "actions", 0, state -> PlayState.STOP)
                .triggerableAnim("attack", RawAnimation.begin().thenPlay("animation.kurama.attack"))
                .triggerableAnim("roar", RawAnimation.begin().thenPlay("animation.kurama.roar")));
    }

    @Override
    public AABB m_6921_() {
        return super.m_6921_().m_82400_(13.0D);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return animationCache; }
}
