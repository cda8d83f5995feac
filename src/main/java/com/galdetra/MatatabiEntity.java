/*
 * Boss monster with a blue boss bar that follows its health fraction, melee and nearest-player
 * targeting, and GeckoLib walk and idle animations plus a triggerable fire animation.
 * breatheBlueFire, called from outside, casts a widening fire stream. fireTicks and lastFireTick
 * count consecutive breath ticks, and the server AI step ends the count once a tick passes without
 * a breath. While a bomb charges, as reported by NpcJutsuCasting each step, or while a stream
 * runs, the melee goal neither starts nor continues.
 */
package com.galdetra;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class MatatabiEntity extends Monster implements GeoEntity {
    private static final RawAnimation IDLE =
            RawAnimation.begin().thenLoop("animation.matatabi.idle");
    private static final RawAnimation WALK =
            RawAnimation.begin().thenLoop("animation.matatabi.walk");
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    private final ServerBossEvent bossEvent = new ServerBossEvent(
            Component.m_237115_("entity.galdetra.matatabi"),
            BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.PROGRESS);
    private int bombCooldown = 80;
    /**
     * 1 while NpcJutsuCasting reports a bomb charging and 0 otherwise, refreshed on every server
     * AI step.
     */
    private int bombCharge;
    private int fireCooldown = 40;
    /**
     * Length in consecutive ticks of the current breath stream, or 0 when no stream is running.
     */
    private int fireTicks;
    /**
     * Starts at -2, so tick 0 neither continues a stream nor counts as within one tick of a
     * breath.
     */
    private int lastFireTick = -2;

    public MatatabiEntity(EntityType<? extends MatatabiEntity> type, Level level) {
        super(type, level);
        f_21364_ = 100;
        m_274367_(1.5F);
    }

    /**
     * Adds 500 health, 20 attack damage, 12 armour, full knockback resistance and a 48-block
     * follow range on top of the monster defaults.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 500.0)
                .m_22268_(Attributes.f_22281_, 20.0)
                .m_22268_(Attributes.f_22282_, 2.0)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22284_, 12.0);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        // Melee is held off while a bomb charges or a breath stream runs.
        f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0, true) {
            @Override public boolean m_8036_() {
                return bombCharge == 0 && fireTicks == 0 && super.m_8036_();
            }

            @Override public boolean m_8045_() {
                return bombCharge == 0 && fireTicks == 0 && super.m_8045_();
            }
        });
        f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.8));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 24.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Bar progress is current health over maximum health; e.g. 250 of 500 shows half.
        bossEvent.m_142711_(m_21223_() / m_21233_());
        bombCharge = NpcJutsuCasting.chargingBomb(this) ? 1 : 0;
        // The stream counts as ended once a tick passes without a breath.
        if (f_19797_ - lastFireTick > 1) fireTicks = 0;
    }

    /** Breathes a widening fire stream along direction, igniting and hurting enemies inside it. */
    void breatheBlueFire(Vec3 direction) {
        if (!(m_9236_() instanceof ServerLevel server)) return;
        // Calls on consecutive ticks extend the count and a gap restarts it at 1; e.g. calls on
        // ticks 10, 11 and 12 give 1, 2 and 3, and a call on tick 14 gives 1.
        fireTicks = lastFireTick == f_19797_ - 1 ? fireTicks + 1 : 1;
        lastFireTick = f_19797_;
        // The stream starts 3.2 blocks up and 3.4 along direction; distances below are in blocks
        // only if direction has unit length.
        Vec3 base = m_20182_().m_82520_(0.0, 3.2, 0.0);
        Vec3 mouth = base.m_82549_(direction.m_82490_(3.4));
        // A block between body and mouth cancels this tick's effects, but the stream count has
        // already advanced.
        if (!clearFireLine(base, mouth)) return;
        // The stream reaches up to 24 blocks and stops at the first solid block; fluids do not
        // stop it.
        BlockHitResult hit = server.m_45547_(new ClipContext(
                mouth, mouth.m_82549_(direction.m_82490_(24.0)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 end = hit.m_82450_();
        double range = mouth.m_82554_(end);
        for (double d = 0.0; d < range; d += 0.6) {
            Vec3 point = mouth.m_82549_(direction.m_82490_(d));
            // Spread grows with distance: 0.15 at the mouth and 0.6 at 10 blocks.
            double spread = 0.15 + d * 0.045;
            server.m_8767_(ParticleTypes.f_123745_, point.f_82479_, point.f_82480_,
                    point.f_82481_, 5, spread, spread, spread, 0.025);
        }
        // Only enemies, as judged by CanonJutsuEvents, that are not fire immune are gathered from
        // the stream's box grown by 2.5 blocks.
        for (LivingEntity victim : server.m_6443_(LivingEntity.class,
                new AABB(mouth, end).m_82400_(2.5), target ->
                        CanonJutsuEvents.enemy(this, target) && !target.m_5825_())) {
            // Projects the victim's centre onto the stream, so forward is its distance along the
            // stream. Its perpendicular distance must stay within a radius that grows with forward
            // and with half the victim's width; e.g. at forward 10 with width 0.6 the radius is
            // 0.4 + 0.6 + 0.3 = 1.3.
            Vec3 offset = victim.m_20191_().m_82399_().m_82546_(mouth);
            double forward = offset.m_82526_(direction);
            double radius = 0.4 + forward * 0.06 + victim.m_20205_() * 0.5;
            // Victims behind the mouth, past the blocked range, outside the cone, or with a block
            // between the mouth and their eyes are skipped.
            if (forward < 0.0 || forward > range
                    || offset.m_82546_(direction.m_82490_(forward)).m_82556_() > radius * radius
                    || !clearFireLine(mouth, victim.m_146892_())) {
                continue;
            }
            // Sets the victim on fire for 6 seconds and deals 10 damage of the looked-up damage
            // type, with this entity as the source.
            victim.m_20254_(6);
            victim.m_6469_(new DamageSource(m_9236_().m_9598_()
                    .m_175515_(Registries.f_268580_)
                    .m_246971_(DamageTypes.f_268631_), this), 10.0f);
        }
        // Limits the sound to every sixth tick of a stream, starting with the first.
        if (fireTicks % 6 == 1) {
            m_5496_(SoundEvents.f_11705_, 3.0f, 0.6f);
        }
    }

    /**
     * True only when a block ray between the two points hits nothing.
     */
    private boolean clearFireLine(Vec3 from, Vec3 to) {
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }

    /** Never despawns when far from players. */
    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        // Players tracking the entity see the boss bar, and they are removed from it when tracking
        // stops.
        bossEvent.m_6543_(player);
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        bossEvent.m_6539_(player);
    }

    @Override
    public void m_6593_(Component name) {
        super.m_6593_(name);
        // Renaming and loading saved data both refresh the bar title from the display name, so a
        // custom name appears on the bar.
        bossEvent.m_6456_(m_5446_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        bossEvent.m_6456_(m_5446_());
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 4 ticks between the looping walk and idle animations, depending on movement.
        controllers.add(new AnimationController<>(this, "movement", 4,
                state -> state.setAndContinue(state.isMoving() ? WALK : IDLE)));
        // This controller stays stopped unless the "fire" animation is triggered by name.
        controllers.add(new AnimationController<>(this, "actions", 0, state -> PlayState.STOP)
                .triggerableAnim("fire",
                        RawAnimation.begin().thenPlay("animation.matatabi.fire")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }
}
