/*
 * Server-side handler that runs once per player tick and drives the Byakugan power's abilities. It
 * first lets ByakuganStorageRead.tick run for server players. It then reads three abilities of the
 * "galdetra:byakugan" power: the rotation, the body blow and allview. Rotation and body blow apply
 * their area effects each tick while enabled. The allview state is pushed to the client through
 * ByakuganNetwork, and a chakra-reserve readout can be shown. LAST_ALLVIEW_STATE holds the last
 * allview value sent per player UUID and is cleared, together with ByakuganStorageRead's state,
 * when the player logs out.
 */
package com.galdetra;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.PowerManager;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ByakuganEvents {
    /**
     * Key used to look up the power holder whose abilities every tick check reads.
     */
    private static final ResourceLocation BYAKUGAN_POWER = new ResourceLocation("galdetra", "byakugan");
    private static final double ROTATION_RADIUS = 4.0D;
    private static final double BODY_BLOW_RADIUS = 10.0D;
    private static final double BODY_BLOW_STRENGTH = 2.3D;
    private static final double BODY_BLOW_UPWARD_STRENGTH = 0.65D;
    /**
     * Last allview value sent to each player. A missing entry counts as false, so the first tick
     * with allview enabled always sends.
     */
    private static final java.util.Map<java.util.UUID, Boolean> LAST_ALLVIEW_STATE = new java.util.HashMap<>();

    /**
     * Returns 128 when EyeCurioItem.otsutsukiByakuganActive holds for the wearer, otherwise 64.
     * showChakraReserve uses it as both the ray length and the square root of its distance limit.
     */
    public static double allviewRange(LivingEntity wearer) {
        return EyeCurioItem.otsutsukiByakuganActive(wearer) ? 128D : 64D;
    }

    private ByakuganEvents() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        Player player = event.player;
        // The tick event fires in both phases, so work is limited to END. It also returns when the
        // level's f_46443_ flag is set.
        if (event.phase != TickEvent.Phase.END || player.m_9236_().f_46443_) {
            return;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            ByakuganStorageRead.tick(serverPlayer);
        }

        // Optional.map turns a missing handler, holder or ability into an empty result, so a
        // player without the power reads as false instead of throwing.
        boolean rotating = PowerManager.getPowerHandler(player)
                .map(handler -> handler.getPowerHolders().get(BYAKUGAN_POWER))
                .map(holder -> holder.getAbilities().get("eight_trigrams_rotation"))
                .map(ability -> ability.isEnabled())
                .orElse(false);

        if (rotating) {
            performRotation(player);
        } else if (player.getPersistentData().m_128471_("galdetra:kaiten_visible")) {
            JutsuVisuals.kaiten(player, 0D);
        }
        player.getPersistentData().m_128379_("galdetra:kaiten_visible", rotating);

        boolean bodyBlowing = PowerManager.getPowerHandler(player)
                .map(handler -> handler.getPowerHolders().get(BYAKUGAN_POWER))
                .map(holder -> holder.getAbilities().get("gentle_fist_body_blow"))
                .map(ability -> ability.isEnabled())
                .orElse(false);

        if (bodyBlowing) {
            performBodyBlow(player);
        }

        boolean allviewActive = PowerManager.getPowerHandler(player)
                .map(handler -> handler.getPowerHolders().get(BYAKUGAN_POWER))
                .map(holder -> holder.getAbilities().get("byakugan_allview"))
                .map(ability -> ability.isEnabled())
                .orElse(false);
        // Example: allview turns on at tick 103, previous is false, so the state is sent and
        // stored. At tick 120 (120 % 20 == 0) it is resent. When it turns off, false is sent and
        // stored.
        boolean previous = LAST_ALLVIEW_STATE.getOrDefault(player.m_20148_(), false);
        if (player instanceof ServerPlayer serverPlayer && (allviewActive != previous || (allviewActive && player.f_19797_ % 20 == 0))) {
            // State changes are sent at once; while active the state is also resent every 20 ticks.
            LAST_ALLVIEW_STATE.put(player.m_20148_(), allviewActive);
            ByakuganNetwork.sendAllviewState(serverPlayer, allviewActive);
        }

        // The readout needs all of these together: allview on, f_19797_ divisible by 10, m_6144_
        // true, EyeCurioItem.otsutsukiByakuganActive true, and m_21023_ false for
        // GaldeTra.KOKUGAN_DISRUPTION.
        if (allviewActive && player instanceof ServerPlayer observer
                && observer.f_19797_ % 10 == 0 && observer.m_6144_()
                && EyeCurioItem.otsutsukiByakuganActive(observer)
                && !observer.m_21023_(GaldeTra.KOKUGAN_DISRUPTION.get())) {
            showChakraReserve(observer);
        }
    }

    /**
     * Casts a ray from m_146892_ along m_20154_ for allviewRange blocks. Candidates are searched
     * in the ray's box grown by 1. Only living entities pass the filter, and they must not be
     * suppressed by ShinobiFieldArts and must have a NormalChakra.
     */
    private static void showChakraReserve(ServerPlayer viewer) {
        net.minecraft.world.phys.Vec3 eye = viewer.m_146892_();
        double range = allviewRange(viewer);
        net.minecraft.world.phys.Vec3 end = eye.m_82549_(viewer.m_20154_().m_82490_(range));
        net.minecraft.world.phys.EntityHitResult hit = net.minecraft.world.entity.projectile.ProjectileUtil.m_37287_(
                viewer, eye, end, new net.minecraft.world.phys.AABB(eye, end).m_82400_(1D),
                entity -> entity instanceof LivingEntity living
                        && living.m_6084_()
                        && !living.m_5833_()
                        && !ShinobiFieldArts.suppressed(living)
                        && NormalChakra.get(living) != null,
                range * range);
        // When nothing on the ray passes the filter, no message is shown.
        if (hit == null) {
            return;
        }
        // The cast holds because the filter only accepts LivingEntity, and that filter also made
        // sure NormalChakra.get was non-null.
        LivingEntity target = (LivingEntity) hit.m_82443_();
        var reserve = NormalChakra.get(target);
        viewer.m_5661_(net.minecraft.network.chat.Component.m_237110_(
                "message.galdetra.byakugan.chakra_reserve",
                target.m_5446_(), reserve.get(), reserve.getMax()), true);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clearing both maps stops them from growing, and a returning player starts with previous
        // = false, so the allview state is sent again.
        LAST_ALLVIEW_STATE.remove(event.getEntity().m_20148_());
        ByakuganStorageRead.forget(event.getEntity().m_20148_());
    }

    /**
     * The visual and the mastery call run on every invocation. Hits only happen when f_19797_ is
     * divisible by 4, so at most once per 4 ticks. A target is hit only if it passes
     * WaterReleaseJutsus.enemy, its box intersects the radius-4 sphere and m_142582_ is true.
     */
    static void performRotation(LivingEntity player) {
        ServerLevel level = (ServerLevel) player.m_9236_();
        JutsuVisuals.kaiten(player, ROTATION_RADIUS);
        JutsuMastery.activePerformed(player, "eight_trigrams_rotation");
        if (player.f_19797_ % 4 != 0) {
            return;
        }

        Vec3 center = player.m_20182_();
        AABB area = new AABB(center, center).m_82400_(ROTATION_RADIUS);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                entity -> WaterReleaseJutsus.enemy(player, entity))) {
            Vec3 away = target.m_20182_().m_82546_(player.m_20182_());
            if (!AbilityCollision.intersectsSphere(target.m_20191_(), center, ROTATION_RADIUS) || !player.m_142582_(target)) {
                continue;
            }
            Vec3 horizontal = new Vec3(away.f_82479_, 0D, away.f_82481_);
            // When the target is almost straight above or below, the flat vector is near zero. +x
            // is used instead so normalizing stays defined.
            if (horizontal.m_82556_() < 0.001D) {
                horizontal = new Vec3(1D, 0D, 0D);
            }

            // The damage source depends on whether the caster is a Player. JutsuMastery.strength
            // gets ROTATION_RADIUS (4) as its base value.
            boolean struck = target.m_6469_(player instanceof Player attacker
                            ? player.m_269291_().m_269075_(attacker)
                            : player.m_269291_().m_269333_(player),
                    JutsuMastery.strength(player, "byakugan", "eight_trigrams_rotation", (float) ROTATION_RADIUS));
            if (struck) {
                // Knockback is applied only when the hit returned true. It adds 1.25 horizontally
                // and 0.35 upward to the target's existing motion, and f_19864_ is set.
                horizontal = horizontal.m_82541_().m_82490_(1.25D);
                target.m_20256_(target.m_20184_().m_82520_(horizontal.f_82479_, 0.35D, horizontal.f_82481_));
                target.f_19864_ = true;
            }
        }

        // On hit ticks the sound plays even when no target was found.
        level.m_5594_(null, player.m_20183_(),
                SoundEvents.f_12317_, net.minecraft.sounds.SoundSource.PLAYERS, 1F, 1.4F);
    }

    /**
     * Runs on every tick while the ability is enabled, with no tick gating. Candidates come from
     * the caster's box grown by 10. Non-living entities pass the filter unchecked; living ones
     * must pass WaterReleaseJutsus.enemy.
     */
    static void performBodyBlow(LivingEntity player) {
        ServerLevel level = (ServerLevel) player.m_9236_();
        player.m_20095_();
        // The push is measured from the caster's mid-height rather than the feet.
        Vec3 origin = player.m_20182_().m_82520_(0D, player.m_20206_() * 0.5D, 0D);
        AABB area = player.m_20191_().m_82400_(BODY_BLOW_RADIUS);

        for (Entity entity : level.m_6249_(player, area, candidate ->
                candidate.m_6084_() && !candidate.m_5833_()
                        && (!(candidate instanceof LivingEntity living) || WaterReleaseJutsus.enemy(player, living)))) {
            Vec3 center = entity.m_20191_().m_82399_();
            Vec3 offset = center.m_82546_(origin);
            // The distance is the square root of m_272282_ toward the origin. Entities past 10, or
            // with a block collider on the line from the origin to their box center, are skipped.
            double distance = Math.sqrt(entity.m_20191_().m_272282_(origin));
            if (distance > BODY_BLOW_RADIUS
                    || level.m_45547_(new ClipContext(origin, center,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_6662_() != HitResult.Type.MISS) {
                continue;
            }

            Vec3 horizontal = new Vec3(offset.f_82479_, 0D, offset.f_82481_);
            // An entity directly above or below falls back to +z.
            if (horizontal.m_82556_() < 1.0E-4D) {
                horizontal = new Vec3(0D, 0D, 1D);
            }
            // Worked numbers: at distance 5, falloff is 0.5, the horizontal factor is 0.55 + 0.225
            // = 0.775 and the vertical speed is 0.65 + 0.15 = 0.80. If strength returned 2.3, the
            // push length would be 1.7825. At distance 10 the values drop to 0.55 and 0.65.
            double falloff = 1D - distance / BODY_BLOW_RADIUS;
            Vec3 push = horizontal.m_82541_().m_82490_(
                    JutsuMastery.strength(player, "byakugan", "gentle_fist_body_blow",
                            (float) BODY_BLOW_STRENGTH) * (0.55D + falloff * 0.45D));
            // Unlike performRotation, the entity's current motion is not read here, so the pushed
            // values do not build on it.
            entity.m_20334_(push.f_82479_, BODY_BLOW_UPWARD_STRENGTH + falloff * 0.30D, push.f_82481_);
            entity.f_19864_ = true;
        }

        // Mastery, pulse visual, particles and sound run every tick even when nothing was pushed.
        JutsuMastery.activePerformed(player, "gentle_fist_body_blow");
        JutsuVisuals.send(player, JutsuVisuals.Shape.BYAKUGAN_BODY_PULSE,
                origin, origin, 0xD4F6FF, BODY_BLOW_RADIUS, 12);
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123796_,
                origin.f_82479_, player.m_20186_() + 0.12D, origin.f_82481_,
                18, BODY_BLOW_RADIUS * 0.45D, 0.08D, BODY_BLOW_RADIUS * 0.45D, 0.08D);
        level.m_5594_(null, player.m_20183_(),
                SoundEvents.f_11913_, net.minecraft.sounds.SoundSource.PLAYERS, 1.5F, 0.65F);
    }

    /**
     * The marker's x and z are clamped into the target box toward the caster's eye. Its height
     * fraction is 0.28 + 0.11 × (strike mod 5), so strikes 0 to 4 land at 0.28, 0.39, 0.50, 0.61
     * and 0.72 of the box height. floorMod keeps negative strikes in the same range. The point is
     * then pulled 0.22 toward the caster.
     */
    static void palmStrikeVisual(LivingEntity caster, LivingEntity target, int strike) {
        var box = target.m_20191_();
        Vec3 eye = caster.m_146892_();
        Vec3 toward = eye.m_82546_(box.m_82399_()).m_82541_();
        Vec3 point = new Vec3(
                net.minecraft.util.Mth.m_14008_(eye.f_82479_, box.f_82288_, box.f_82291_),
                box.f_82289_ + box.m_82376_() * (0.28D + 0.11D * Math.floorMod(strike, 5)),
                net.minecraft.util.Mth.m_14008_(eye.f_82481_, box.f_82290_, box.f_82293_))
                .m_82549_(toward.m_82490_(0.22D));
        JutsuVisuals.send(caster, JutsuVisuals.Shape.BYAKUGAN_TENKETSU_HIT,
                point, point.m_82549_(toward), 0xEAFBFF, 0.55D, 7);
    }
}
