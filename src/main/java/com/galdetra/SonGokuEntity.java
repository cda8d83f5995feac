/*
 * Defines a boss monster that fights in melee and, when other code calls spitLava with a
 * direction, sprays a widening cone of fire that burns, damages and pushes enemies in its line of
 * sight. Each AI step keeps a red boss bar in step with health and records whether a bomb is
 * charging and whether a lava stream is still flowing. The melee goal stands down while either of
 * those is active. The lava counter depends on spitLava being called on consecutive ticks, because
 * a gap of more than one tick resets it. GeckoLib drives a looping walk/idle animation and a
 * triggerable lava animation.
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

public final class SonGokuEntity extends Monster implements GeoEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.son_goku.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.son_goku.walk");
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Boss bar shown to players who are tracking this entity. Its title follows the display name
     * and its progress follows health.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(
            Component.m_237115_("entity.galdetra.son_goku"), BossEvent.BossBarColor.RED,
            BossEvent.BossBarOverlay.PROGRESS);
    private int bombCooldown = 80;
    /**
     * Set to 1 while NpcJutsuCasting reports a bomb being charged, else 0; refreshed on every AI
     * step.
     */
    private int bombCharge;
    private int lavaCooldown = 40;
    /**
     * Number of consecutive ticks on which spitLava has run; 0 means no stream is active.
     */
    private int lavaTicks;
    /**
     * Tick of the latest spitLava call. Starting at -2 means a fresh entity never looks as if it
     * spat on the previous tick: at tick 0, 0 - (-2) = 2 > 1, so lavaTicks stays 0, and a first
     * spit at tick 0 starts the count at 1 because -2 is not -1.
     */
    private int lastLavaTick = -2;

    public SonGokuEntity(EntityType<? extends SonGokuEntity> type, Level level) {
        super(type, level);
        // Sets the experience reward and a step height of 1.5, so the boss can walk up ledges up
        // to one and a half blocks high without jumping.
        this.f_21364_ = 100;
        this.m_274367_(1.5F);
    }

    /**
     * Boss stats on top of the base monster set: 500 health, 20 attack damage, full knockback
     * resistance (1.0), a 48-block follow range and 16 armor.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 500.0D)
                .m_22268_(Attributes.f_22281_, 20.0D)
                .m_22268_(Attributes.f_22282_, 2.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.27D)
                .m_22268_(Attributes.f_22277_, 48.0D)
                .m_22268_(Attributes.f_22284_, 16.0D);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Melee chasing only starts or continues while no bomb is charging and no lava stream is
        // running, so the boss stays put to cast instead of running at its target mid-jutsu.
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0D, true) {
            @Override
            public boolean m_8036_() { return SonGokuEntity.this.bombCharge == 0 && SonGokuEntity.this.lavaTicks == 0 && super.m_8036_(); }
            @Override
            public boolean m_8045_() { return SonGokuEntity.this.bombCharge == 0 && SonGokuEntity.this.lavaTicks == 0 && super.m_8045_(); }
        });
        this.f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 24.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Hitting back at whatever hurt it takes priority over hunting the nearest player.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Health divided by max health gives the 0..1 bar fraction; for example, 250 of 500 shows
        // half a bar.
        this.bossEvent.m_142711_(this.m_21223_() / this.m_21233_());
        this.bombCharge = NpcJutsuCasting.chargingBomb(this) ? 1 : 0;
        // If the last spitLava call is more than one tick old, the stream is treated as over and
        // lavaTicks drops to 0. This releases the melee goal again.
        if (this.f_19797_ - this.lastLavaTick > 1) { this.lavaTicks = 0; }
    }

    /**
     * Runs one tick of the lava stream along direction, and only on the server. The distance and
     * cone arithmetic below treats direction as a unit vector.
     */
    void spitLava(Vec3 direction) {
        if (this.m_9236_() instanceof ServerLevel server) {
        // A call exactly one tick after the previous one extends the streak; any other call
        // restarts it at 1. The count advances even when the mouth check below aborts the tick.
        this.lavaTicks = this.lastLavaTick == this.f_19797_ - 1 ? this.lavaTicks + 1 : 1;
        this.lastLavaTick = this.f_19797_;
        // The stream starts from a point 4.8 blocks above the feet and 3 blocks out along
        // direction. If a block lies between those two points, no lava is produced this tick.
        Vec3 base = this.m_20182_().m_82520_(0.0D, 4.8D, 0.0D);
        Vec3 mouth = base.m_82549_(direction.m_82490_(3.0D));
        if (!clearLavaLine(base, mouth)) { return; }
        // Casts a ray up to 24 blocks from the mouth that block collision shapes stop and fluids
        // do not. end is the first block hit, or the far end of the ray.
        BlockHitResult hit = server.m_45547_(new ClipContext(mouth, mouth.m_82549_(direction.m_82490_(24.0D)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 end = hit.m_82450_();
        double range = mouth.m_82554_(end);
        // Draws one orange line effect for the whole stream, then particle puffs every 0.6 blocks
        // whose spread grows with distance: 0.15 at the mouth and 0.15 + 24 × 0.045 = 1.23 at full
        // range.
        JutsuVisuals.send(this, JutsuVisuals.Shape.LINE, mouth, end, 0xFF690D, 1.0D, 2);
        for (double d = 0.0D; d < range; d += 0.6D) {
            Vec3 point = mouth.m_82549_(direction.m_82490_(d));
            double spread = 0.15D + d * 0.045D;
            server.m_8767_(ParticleTypes.f_123756_, point.f_82479_, point.f_82480_, point.f_82481_, 5, spread, spread, spread, 0.025D);
        }
        // Candidates come from the box spanning mouth to end, grown by 2.5 blocks. Only enemies of
        // this boss that are not fire-immune are kept.
        for (LivingEntity victim : server.m_6443_(LivingEntity.class, new AABB(mouth, end).m_82400_(2.5D),
                entity -> CanonJutsuEvents.enemy(this, entity) && !entity.m_5825_())) {
            // forward is how far the victim's centre lies along the stream. The allowed distance
            // from the axis grows with forward and with the victim's width: forward 10 and width
            // 0.6 give 0.4 + 0.6 + 0.3 = 1.3 blocks.
            Vec3 offset = victim.m_20191_().m_82399_().m_82546_(mouth);
            double forward = offset.m_82526_(direction);
            double radius = 0.4D + forward * 0.06D + victim.m_20205_() * 0.5D;
            // Only targets inside the widening stream with a clear line to the mouth are hit.
            if (forward < 0.0D || forward > range || offset.m_82546_(direction.m_82490_(forward)).m_82556_() > radius * radius
                    || !clearLavaLine(mouth, victim.m_146892_())) { continue; }
            // Victims are set alight for 8 seconds even if the damage below does not land.
            victim.m_20254_(8);
            // Deals 14 damage of a registry-resolved damage type with this boss as the source.
            // Only a hit that lands pushes the victim along the stream's horizontal heading and
            // flags it so the new motion reaches clients.
            if (victim.m_6469_(new DamageSource(this.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                    .m_246971_(DamageTypes.f_268546_), this), 14.0F)) {
                victim.m_5997_(direction.f_82479_ * 1.2D, 0.2D, direction.f_82481_ * 1.2D);
                victim.f_19864_ = true;
            }
        }
        // The sound plays when lavaTicks is 1, 7, 13 and so on.
        if (this.lavaTicks % 6 == 1) { this.m_5496_(SoundEvents.f_12032_, 3.0F, 0.6F); }
        }
    }

    /**
     * Returns true when a block-collision ray between the two points hits nothing. Fluids are
     * ignored, so water does not block the stream.
     */
    private boolean clearLavaLine(Vec3 from, Vec3 to) {
        return this.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Never despawns for being far from players.
     */
    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    /**
     * The boss bar is added for a player when tracking begins; the next override removes it when
     * tracking stops.
     */
    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        this.bossEvent.m_6543_(player);
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        this.bossEvent.m_6539_(player);
    }

    /**
     * The bar title is refreshed when a custom name is set, and again after loading saved data,
     * which may carry one.
     */
    @Override
    public void m_6593_(Component name) {
        super.m_6593_(name);
        this.bossEvent.m_6456_(this.m_5446_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.bossEvent.m_6456_(this.m_5446_());
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The movement controller blends over 4 ticks between the walk and idle loops. The actions
        // controller plays nothing until the "lava" animation is triggered by name.
        controllers.add(new AnimationController<>(this, "movement", 4,
                state -> state.setAndContinue(state.isMoving() ? WALK : IDLE)));
        controllers.add(new AnimationController<>(this, "actions", 0, state -> PlayState.STOP)
                .triggerableAnim("lava", RawAnimation.begin().thenPlay("animation.son_goku.lava")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }
}
