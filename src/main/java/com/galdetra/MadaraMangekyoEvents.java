/*
 * Runs two Mangekyo abilities tied to the madara power: one grants an effect that turns incoming
 * projectiles back toward whoever fired them, and the other traces up to 24 units ahead and
 * afflicts the first living entity found with a pinning effect. pressed turns ability toggles into
 * one-shot triggers by keeping each toggle's last state in persistent data. Reflection works in
 * two stages: a START level tick checks each projectile's next move, and onImpact catches whatever
 * got through; both call reflect, which tags the projectile so it later skips its reflector.
 * updatePressure enforces the pin each tick, saving sneak and pose before overriding them and
 * restoring them once the effect ends.
 */
package com.galdetra;

import com.galdetra.mixin.ShulkerBulletAccessor;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class MadaraMangekyoEvents {
    /**
     * Power id whose ability toggles pressed reads; ownsReflection also accepts the eternal
     * variant by matching its path.
     */
    private static final ResourceLocation POWER = new ResourceLocation("galdetra", "madara_mangekyo_sharingan");
    /**
     * Shared prefix for every persistent-data key this class writes on players, entities and
     * projectiles, including the per-ability edge flags and the reflection immunity tags.
     */
    private static final String PREFIX = "galdetra:madara_";
    private static final String PINNED = "galdetra:madara_pinned";
    private static final String SNEAK = "galdetra:madara_previous_sneak";
    private static final String POSE = "galdetra:madara_previous_pose";
    private static final String FORCED_POSE = "galdetra:madara_previous_forced_pose";
    /**
     * Ticks granted by each trigger of either effect; 100 ticks is five seconds at the standard 20
     * ticks per second.
     */
    private static final int DURATION = 100;

    private MadaraMangekyoEvents() {}

    /**
     * Fires each ability once per enable: tenchi_gyakuten grants the reflection effect for
     * DURATION ticks, and korin traces for a target. The reflection effect is then stripped if the
     * player fails m_6084_ or no longer owns the power, so switching the Mangekyo toggle off ends
     * it early.
     */
    static void tickAbilities(Player player) {
        if (pressed(player, "tenchi_gyakuten")) {
            player.m_7292_(new MobEffectInstance(GaldeTra.TENCHI_GYAKUTEN.get(), DURATION, 0, false, false, true));
        }
        if (pressed(player, "korin")) {
            Vec3 origin = player.m_146892_();
            // The block trace runs first so the entity search cannot reach past walls; blocked is
            // where that trace ends, at most 24 units out.
            Vec3 blocked = player.m_9236_().m_45547_(new ClipContext(origin, origin.m_82549_(player.m_20154_().m_82490_(24.0D)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_();
            // The entity sweep uses the player's box stretched along the segment and grown by 1,
            // and it keeps only living candidates that pass both flag checks.
            EntityHitResult hit = ProjectileUtil.m_37287_(player, origin, blocked,
                player.m_20191_().m_82369_(blocked.m_82546_(origin)).m_82400_(1.0D),
                entity -> entity instanceof LivingEntity && entity.m_6084_() && !entity.m_5833_(), origin.m_82557_(blocked));
            // Afflictions go through MangekyoAfflictions, which refuses client-side calls and
            // absorbing targets.
            if (hit != null && hit.m_82443_() instanceof LivingEntity target) {
                MangekyoAfflictions.applyEffect(target,
                    new MobEffectInstance(GaldeTra.KORIN.get(), DURATION, 0, false, false, true));
            } else {
                // With no target found, a miss visual is shown at the aimed point 24 units out.
                JutsuAim.miss(player, JutsuAim.point(player, 24.0D), 0x8E59B5);
            }
        }
        if (!player.m_6084_() || !ownsReflection(player)) {
            player.m_21195_(GaldeTra.TENCHI_GYAKUTEN.get());
        }
    }

    // True only on the tick the ability switches from disabled to enabled.
    private static boolean pressed(Player player, String ability) {
        boolean active = player.m_6084_() && SharinganEvents.isAbilityEnabled(player, POWER, ability);
        boolean was = player.getPersistentData().m_128471_(PREFIX + ability);
        // The flag is rewritten on every call, so pressed must run once per tick per ability; a
        // second call in the same tick would always return false. For example, disabled, enabled,
        // enabled over three ticks yields false, true, false.
        player.getPersistentData().m_128379_(PREFIX + ability, active);
        return active && !was;
    }

    /**
     * Either madara power qualifies, matched exactly or by path name, but only if MangekyoEyes
     * allows tenchi_gyakuten for it and its mangekyo_sharingan toggle is on.
     */
    private static boolean ownsReflection(Player player) {
        return SharinganPowerProvider.activePowers(player).stream().filter(power ->
                power.equals(POWER) || power.m_135815_().equals("madara_eternal_mangekyo_sharingan")
            ).anyMatch(power -> MangekyoEyes.allowed(player, power, "tenchi_gyakuten")
                && SharinganEvents.isAbilityEnabled(player, power, "mangekyo_sharingan"));
    }

    /**
     * Players reflect only while they hold the effect and still own the power; any other living
     * entity defers to BossCombatTechniques.
     */
    private static boolean reflecting(LivingEntity entity) {
        if (entity instanceof Player player) {
            return player.m_6084_()
                && player.m_21023_(GaldeTra.TENCHI_GYAKUTEN.get()) && ownsReflection(player);
        }
        return entity.m_6084_() && BossCombatTechniques.reflecting(entity);
    }

    // Catches projectiles about to hit a reflecting entity before they move this tick.
    @SubscribeEvent
    public static void beforeProjectilesMove(TickEvent.LevelTickEvent event) {
        // Only the server START phase is used, so hits are predicted before projectiles advance
        // this tick.
        if (event.phase != TickEvent.Phase.START || !(event.level instanceof ServerLevel level)) {
            return;
        }
        // Early exit: the per-projectile traces below run only when something in m_6907_ is
        // reflecting or a boss reflector is present.
        boolean any = level.m_6907_().stream().anyMatch(MadaraMangekyoEvents::reflecting);
        if (!any && !BossCombatTechniques.hasReflector(level)) {
            return;
        }
        for (Entity entity : level.m_8583_()) {
            if (!(entity instanceof Projectile projectile) || projectile.m_213877_()) {
                continue;
            }
            Vec3 start = projectile.m_20182_();
            Vec3 motion = projectile.m_20184_();
            // Projectiles with a squared motion under 1.0E-8 are treated as not moving and cannot
            // reach anyone this tick.
            if (motion.m_82556_() < 1.0E-8D) {
                continue;
            }
            // Mirrors the projectile's own move: a block trace over one tick of motion, then an
            // entity sweep up to that end that excludes the projectile's shooter.
            Vec3 end = level.m_45547_(new ClipContext(start, start.m_82549_(motion),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile)).m_82450_();
            EntityHitResult hit = ProjectileUtil.m_37304_(level, projectile, start, end,
                projectile.m_20191_().m_82369_(motion).m_82400_(1.0D),
                candidate -> candidate.m_6087_() && !candidate.m_5833_()
                    && candidate != projectile.m_19749_());
            // Reflecting before the move lets the projectile leave on its new heading instead of
            // landing the hit.
            if (hit != null && hit.m_82443_() instanceof LivingEntity player && reflecting(player)) {
                reflect(projectile, player);
            }
        }
    }

    /**
     * Per-reflector key built from the entity's m_20148_ value, so one projectile can carry
     * immunity for several reflectors at once.
     */
    private static String immunityKey(Entity player) {
        return PREFIX + "reflected_by_" + player.m_20148_();
    }

    /**
     * Keeps the projectile's speed but changes its heading: toward the centre of the shooter's box
     * if the shooter is alive in the same level, otherwise straight back. For example, motion (0,
     * 0, -2) with no shooter becomes (0, 0, 2).
     */
    static void reflect(Projectile projectile, LivingEntity player) {
        Entity shooter = projectile.m_19749_();
        // Nothing to turn back when the reflector is the projectile's own shooter.
        if (shooter == player) {
            return;
        }
        Vec3 motion = projectile.m_20184_();
        Vec3 direction = shooter != null && shooter.m_6084_() && shooter.m_9236_() == projectile.m_9236_()
            ? shooter.m_20191_().m_82399_().m_82546_(projectile.m_20182_()).m_82541_()
            : motion.m_82541_().m_82490_(-1.0D);
        // A near-zero direction arises when the projectile sits at the shooter's box centre or had
        // no motion; the reflector's m_20154_ vector is used instead.
        if (direction.m_82556_() < 1.0E-8D) {
            direction = player.m_20154_();
        }
        projectile.m_5602_(player);
        // onImpact and onReflectedDamage read this tag, so the redirected projectile passes
        // through this reflector and cannot damage it.
        projectile.getPersistentData().m_128379_(immunityKey(player), true);
        projectile.m_20256_(direction.m_82490_(motion.m_82553_()));
        // The accessor mixin retargets shulker bullets at the shooter and clears their cached
        // target id and direction.
        if (projectile instanceof ShulkerBullet bullet) {
            ShulkerBulletAccessor homing = (ShulkerBulletAccessor) bullet;
            homing.galdetra$setTarget(shooter);
            homing.galdetra$setTargetId(null);
            homing.galdetra$selectDirection(null);
        }
        // These projectiles carry their own push fields f_36813_ to f_36815_; they are pointed
        // along direction with unchanged magnitude so they don't keep driving the old heading.
        if (projectile instanceof AbstractHurtingProjectile fireball) {
            double speed = new Vec3(fireball.f_36813_, fireball.f_36814_, fireball.f_36815_).m_82553_();
            fireball.f_36813_ = direction.f_82479_ * speed;
            fireball.f_36814_ = direction.f_82480_ * speed;
            fireball.f_36815_ = direction.f_82481_ * speed;
        }
        projectile.f_19812_ = true;
        projectile.f_19864_ = true;
        SharinganNetwork.syncReflection(projectile);
        // Draws a short reflection visual from the projectile one unit along the new direction.
        JutsuVisuals.send(player, JutsuVisuals.Shape.MANGEKYO_REFLECTION,
            projectile.m_20182_(), projectile.m_20182_().m_82549_(direction), 0xB897D4, 0.9D, 10);
    }

    /**
     * HIGHEST priority so the hit is rerouted before other listeners act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onImpact(ProjectileImpactEvent event) {
        Projectile projectile = event.getProjectile();
        // Only entity hits are handled, and only when f_46443_ is false.
        if (projectile.m_9236_().f_46443_ || !(event.getRayTraceResult() instanceof EntityHitResult hit)) {
            return;
        }
        // Fallback for projectiles the START-tick scan missed: reflect, then skip the entity so
        // the hit does nothing.
        if (hit.m_82443_() instanceof LivingEntity player && reflecting(player)
            && projectile.m_19749_() != player) {
            reflect(projectile, player);
            event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
        } else if (projectile.getPersistentData().m_128471_(immunityKey(hit.m_82443_()))) {
            event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
        }
    }

    /**
     * Cancels the attack when the projectile in the damage source carries the victim's immunity
     * tag, which covers damage that does not go through the impact event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onReflectedDamage(LivingAttackEvent event) {
        if (event.getSource().m_7640_() instanceof Projectile projectile
            && projectile.getPersistentData().m_128471_(immunityKey(event.getEntity()))) {
            event.setCanceled(true);
        }
    }

    /**
     * Every living entity runs updatePressure each tick, and that call also restores its state
     * after the effect ends.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        updatePressure(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Affected players run again at END so the pin applies after their own movement, and the
        // server then resends their motion because player movement is driven by the client.
        if (event.phase == TickEvent.Phase.END && event.player.m_21023_(GaldeTra.KORIN.get())) {
            updatePressure(event.player);
            if (event.player instanceof ServerPlayer player) {
                player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
            }
        }
    }

    @SubscribeEvent
    public static void onJump(LivingEvent.LivingJumpEvent event) {
        if (event.getEntity().m_21023_(GaldeTra.KORIN.get())) {
            pinVelocity(event.getEntity());
        }
    }

    /**
     * Cuts horizontal motion to a tenth and caps vertical motion at -0.6; for example (1.0, 0.42,
     * 0.5) becomes (0.1, -0.6, 0.05). f_19789_ is zeroed each time.
     */
    private static void pinVelocity(LivingEntity entity) {
        Vec3 motion = entity.m_20184_();
        entity.m_20334_(motion.f_82479_ * 0.1D, Math.min(motion.f_82480_, -0.6D), motion.f_82481_ * 0.1D);
        entity.f_19812_ = true;
        entity.f_19789_ = 0.0F;
    }

    /**
     * The effect is removed first so updatePressure takes its restore branch in this same call.
     */
    static void clearPressure(LivingEntity entity) {
        entity.m_21195_(GaldeTra.KORIN.get());
        updatePressure(entity);
    }

    // Forces the entity down while the effect lasts and restores its previous sneak and pose afterwards.
    private static void updatePressure(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        if (entity.m_6084_() && entity.m_21023_(GaldeTra.KORIN.get())) {
            // Server only, every 8 ticks, centred 0.8 above the entity.
            if (entity.m_9236_() instanceof ServerLevel && entity.f_19797_ % 8 == 0) {
                Vec3 center = entity.m_20182_().m_82520_(0.0D, 0.8D, 0.0D);
                JutsuVisuals.refresh(entity, JutsuVisuals.Shape.MANGEKYO_PRESSURE, center, center,
                    0x826A8E, 1.0D, 10, entity.m_19879_());
            }
            // State is saved once, on the first affected tick, so later ticks cannot overwrite it
            // with the forced crouch.
            if (!data.m_128471_(PINNED)) {
                data.m_128379_(PINNED, true);
                data.m_128379_(SNEAK, entity.m_6144_());
                data.m_128359_(POSE, entity.m_20089_().name());
                // The forced pose is saved only when one is set, so the restore can tell no forced
                // pose apart from a saved one.
                if (entity instanceof Player p && p.getForcedPose() != null) {
                    data.m_128359_(FORCED_POSE, p.getForcedPose().name());
                }
            }
            if (entity instanceof Player p && p.getForcedPose() != Pose.CROUCHING) {
                p.setForcedPose(Pose.CROUCHING);
            }
            entity.m_20260_(true);
            entity.m_20124_(Pose.CROUCHING);
            entity.m_6862_(false);
            if (entity instanceof Mob body) {
                body.m_21573_().m_26573_();
            }
            pinVelocity(entity);
        } else if (data.m_128471_(PINNED)) {
            entity.m_20260_(data.m_128471_(SNEAK));
            // A forced or current pose is reset only if it is still the crouch set here, so a pose
            // changed by something else in the meantime is left alone.
            if (entity instanceof Player p && p.getForcedPose() == Pose.CROUCHING) {
                p.setForcedPose(data.m_128441_(FORCED_POSE)
                    ? Pose.valueOf(data.m_128461_(FORCED_POSE)) : null);
            }
            if (entity.m_20089_() == Pose.CROUCHING) {
                entity.m_20124_(Pose.valueOf(data.m_128461_(POSE)));
            }
            data.m_128473_(PINNED);
            data.m_128473_(SNEAK);
            data.m_128473_(POSE);
            data.m_128473_(FORCED_POSE);
        }
    }
}
