/*
 * Runs four Rinnegan abilities for living entities on the server and lets a Chibaku Tensei core
 * absorb projectiles. onPlayerTick forwards each server-side player in the END phase to
 * tickEntity, which reads each ability's unlocked-and-enabled state through the Palladium power
 * handler. Almighty Push and Pull act on every tick their ability stays enabled. Chibaku Tensei
 * and King of Hell keep a pressed flag in the entity's persistent data and fire only on the tick
 * the ability turns on; King of Hell also stores a cooldown end time there. onChibakuCoreHit
 * decides whether a core swallows or ignores a projectile that hits it.
 */
package com.galdetra;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.PowerManager;

/**
 * Server-side Rinnegan techniques: Almighty Push, Almighty Pull, Chibaku Tensei and King of Hell.
 */
@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RinneganEvents {
    /**
     * Power whose abilities isRinneganAbilityEnabled reads.
     */
    private static final ResourceLocation RINNEGAN_POWER = new ResourceLocation("galdetra", "rinnegan");

    /** Reach of Almighty Push/Pull. */
    private static final double PUSH_RADIUS = 10.0D;
    /** Base horizontal knockback of Almighty Push. */
    private static final double PUSH_STRENGTH = 2.3D;
    /**
     * Base vertical speed given by Almighty Push; the distance falloff adds up to 0.30 more.
     */
    private static final double UPWARD_STRENGTH = 0.65D;
    /** Pull impulse magnitude. */
    private static final double PULL_STRENGTH = 2.0D;
    /**
     * The core spawns this far above the user's Y unless the build-height cap below is lower.
     */
    private static final double CHIBAKU_TENSEI_HEIGHT = 32.0D;
    /**
     * Holds last tick's enabled state, so a fresh press can be told apart from a held one.
     */
    private static final String CHIBAKU_TENSEI_PRESSED_TAG = "galdetra:chibaku_tensei_pressed";
    private static final String KING_OF_HELL_PRESSED_TAG = "galdetra:king_of_hell_pressed";
    /**
     * Game time at which King of Hell may be summoned again.
     */
    private static final String KING_OF_HELL_COOLDOWN_TAG = "galdetra:king_of_hell_cooldown_end";

    private RinneganEvents() {}

    /** Runs the Rinnegan techniques for players on the server each tick. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        Player player = event.player;
        // Returns in the START phase and whenever the level's f_46443_ flag is set.
        if (event.phase != TickEvent.Phase.END || player.m_9236_().f_46443_) return;
        tickEntity(player);
    }

    /** Checks each Rinnegan ability of a living entity and runs the active ones. */
    static void tickEntity(LivingEntity player) {
        // try-with-resources closes the FullCounter scope after all four abilities, even if one of
        // them throws.
        try (FullCounter.Scope ignored = FullCounter.source(player)) {
            // Push and pull act on every tick they stay enabled, not only on a fresh press.
            boolean active = isRinneganAbilityEnabled(player, "almighty_push");
            if (active) almightyPush(player);

            boolean pullActive = isRinneganAbilityEnabled(player, "almighty_pull");
            if (pullActive) almightyPull(player);

            boolean chibakuTenseiActive = isRinneganAbilityEnabled(player, "chibaku_tensei");
            // Called with the current state even when the ability is off, so the stored pressed
            // flag is cleared and the next enable counts as a new press.
            handleChibakuTensei(player, chibakuTenseiActive);

            boolean kingOfHellActive = isRinneganAbilityEnabled(player, "king_of_hell");
            handleKingOfHell(player, kingOfHellActive);
        }
    }

    /** Lets a Chibaku Tensei core absorb projectiles that reach its shell. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onChibakuCoreHit(ProjectileImpactEvent event) {
        Projectile projectile = event.getProjectile();
        // Leaves the event unchanged on the client, when the impact result is no longer DEFAULT,
        // or when the hit entity is not a ChibakuTenseiCoreEntity.
        if (projectile.m_9236_().f_46443_
                || event.getImpactResult() != ProjectileImpactEvent.ImpactResult.DEFAULT
                || !(event.getRayTraceResult() instanceof EntityHitResult hit)
                || !(hit.m_82443_() instanceof ChibakuTenseiCoreEntity core)) return;
        // A projectile that hits the core's box but not its shell passes through via SKIP_ENTITY.
        if (!core.projectileReachesShell(projectile)) {
            event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
            return;
        }
        // While the barrier is open, only jutsu projectiles are absorbed; other projectiles hit
        // the core normally.
        if (!core.isBarrierClosed() && !ChibakuTenseiCoreEntity.isJutsuProjectile(projectile)) return;
        core.hitByProjectile(projectile);
        event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
        // The absorbed projectile is removed after its impact is skipped.
        projectile.m_146870_();
    }

    /** An ability counts as active while it is unlocked and enabled. */
    private static boolean isRinneganAbilityEnabled(LivingEntity player, String ability) {
        return isAbilityEnabled(player, RINNEGAN_POWER, ability);
    }

    /**
     * A missing handler, holder or ability entry gives false.
     */
    private static boolean isAbilityEnabled(LivingEntity player, ResourceLocation power, String ability) {
        return PowerManager.getPowerHandler(player)
                .map(handler -> SasukePowerAccess.holder(handler.getPowerHolders(), power))
                .map(holder -> holder.getAbilities().get(ability))
                .map(entry -> entry.isUnlocked() && entry.isEnabled())
                .orElse(false);
    }

    private static void handleKingOfHell(LivingEntity player, boolean pressed) {
        boolean wasPressed = player.getPersistentData().m_128471_(KING_OF_HELL_PRESSED_TAG);
        player.getPersistentData().m_128379_(KING_OF_HELL_PRESSED_TAG, pressed);
        // Only the first enabled tick after a disabled one goes on. The flag is stored before this
        // check, so an ability enabled over ticks 10 to 15 summons only on tick 10.
        if (!pressed || wasPressed) return;
        long now = player.m_9236_().m_46467_();
        // The press is used up even during cooldown, so the user must turn the ability off and on
        // again once the cooldown ends.
        if (now < player.getPersistentData().m_128454_(KING_OF_HELL_COOLDOWN_TAG)) return;
        Vec3 forward = player.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        // Looking almost straight up or down leaves almost no horizontal direction, so nothing is
        // summoned.
        if (forward.m_82556_() < 1.0E-6D) return;
        forward = forward.m_82541_();
        // The summon point is 3.5 blocks ahead on the horizontal plane at the user's height. For
        // example, facing +X from (0, 64, 0) gives (3.5, 64, 0).
        Vec3 offset = player.m_20182_().m_82549_(forward.m_82490_(3.5D));
        KingOfHellEntity summon = GaldeTra.KING_OF_HELL.get().m_20615_(player.m_9236_());
        if (summon == null) return;
        summon.setOwner(player);
        // Adding 180 to the user's yaw turns the summon to face the user.
        summon.m_7678_(offset.f_82479_, offset.f_82480_, offset.f_82481_, player.m_146908_() + 180.0F, 0.0F);
        // Falls back to the user's own position when the spot ahead is blocked.
        if (!player.m_9236_().m_45786_(summon)) {
            summon.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_() + 180.0F, 0.0F);
        }
        // The cooldown, mastery and effects apply only when the spawn succeeds.
        if (!player.m_9236_().m_7967_(summon)) return;
        JutsuMastery.activePerformed(player, "king_of_hell");
        // The next allowed time is now plus Config.kingOfHellCooldownTicks.
        player.getPersistentData().m_128356_(KING_OF_HELL_COOLDOWN_TAG, now + Config.kingOfHellCooldownTicks);
        ServerLevel level = (ServerLevel) player.m_9236_();
        level.m_8767_(ParticleTypes.f_123789_, summon.m_20185_(), summon.m_20186_() + 2.0D,
                summon.m_20189_(), 90, 1.1D, 1.7D, 1.1D, 0.18D);
        JutsuVisuals.send(player, JutsuVisuals.Shape.SPACE_SWAP,
                summon.m_20182_().m_82520_(0.0D, 1.0D, 0.0D), summon.m_20182_(), 0xA2A2BE, 1.0D, 12);
        player.m_9236_().m_5594_(null, summon.m_20183_(), SoundEvents.f_11860_,
                SoundSource.PLAYERS, 1.2F, 0.45F);
    }

    /**
     * On a fresh press, spawns a Chibaku Tensei core above the user, kept below the build height.
     */
    private static void handleChibakuTensei(LivingEntity player, boolean pressed) {
        boolean wasPressed = player.getPersistentData().m_128471_(CHIBAKU_TENSEI_PRESSED_TAG);
        player.getPersistentData().m_128379_(CHIBAKU_TENSEI_PRESSED_TAG, pressed);
        // Uses the same fresh-press rule as King of Hell, but this ability has no cooldown.
        if (!pressed || wasPressed) return;

        // A user at Y 100 with a build height of 320 gets Y 132; a user at Y 300 gets the cap, Y
        // 312.
        double targetY = Math.min(player.m_20186_() + CHIBAKU_TENSEI_HEIGHT, player.m_9236_().m_151558_() - 8D);
        Vec3 target = new Vec3(player.m_20185_(), targetY, player.m_20189_());
        ChibakuTenseiCoreEntity core = GaldeTra.CHIBAKU_TENSEI_CORE.get().m_20615_(player.m_9236_());
        if (core == null) return;
        core.setOwner(player);
        core.m_7678_(target.f_82479_, target.f_82480_, target.f_82481_, 0.0F, 0.0F);
        // Mastery and effects are recorded only after the core is added to the level.
        if (!player.m_9236_().m_7967_(core)) return;
        JutsuMastery.activePerformed(player, "chibaku_tensei");

        ((ServerLevel) player.m_9236_()).m_8767_(ParticleTypes.f_123789_,
                target.f_82479_, target.f_82480_, target.f_82481_, 60, 0.7D, 0.7D, 0.7D, 0.2D);
        JutsuVisuals.send(player, JutsuVisuals.Shape.GRAVITY_PULL, target, target, 0xCED7DC, 1.8D, 12);
        player.m_9236_().m_5594_(null, core.m_20183_(), SoundEvents.f_11860_,
                SoundSource.PLAYERS, 1.0F, 0.6F);
    }

    /**
     * Almighty Push throws nearby enemies and non-living entities away from the user. It also
     * puts out fire on the user and seals Amaterasu.
     */
    private static void almightyPush(LivingEntity player) {
        ServerLevel level = (ServerLevel) player.m_9236_();
        player.m_20095_();
        SharinganEvents.sealAmaterasu(player);
        // The center is halfway up the user's height and serves as the origin for distance and
        // direction.
        Vec3 center = player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.5, 0.0);
        // The user's bounding box grown by PUSH_RADIUS is a cube; the distance check below trims
        // its corners to a sphere.
        AABB area = player.m_20191_().m_82400_(PUSH_RADIUS);

        // Living targets must be enemies that TenTailsMadaraEntity.blocksNinjutsu does not shield;
        // non-living entities need only pass the first two checks.
        for (Entity target : level.m_6249_(player, area, entity ->
                entity.m_6084_()
                        && !entity.m_5833_()
                        && (!(entity instanceof LivingEntity living)
                        || (WaterReleaseJutsus.enemy(player, living)
                        && !TenTailsMadaraEntity.blocksNinjutsu(living, player))))) {
            Vec3 fromPlayer = target.m_20191_().m_82399_().m_82546_(center);
            double distance = fromPlayer.m_82553_();
            if (distance > PUSH_RADIUS) continue;

            // Entities with no horizontal offset from the center are pushed along +Z.
            Vec3 horizontal = new Vec3(fromPlayer.f_82479_, 0.0, fromPlayer.f_82481_);
            if (horizontal.m_82556_() < 1.0E-4D) horizontal = new Vec3(0.0, 0.0, 1.0);
            // The falloff runs from 1 at the center to 0 at PUSH_RADIUS, which scales the strength
            // by 0.55 to 1.0. At distance 5 the falloff is 0.5, the factor is 0.775, and the
            // vertical speed is 0.65 + 0.15 = 0.8.
            double linearFalloff = 1.0D - distance / PUSH_RADIUS;
            double strength = JutsuMastery.activeStrength(player, "almighty_push", 2.3F) * (0.55D + linearFalloff * 0.45D);
            Vec3 impulse = horizontal.m_82541_().m_82490_(strength);
            // The velocity is set, not added, so any earlier motion of the target is replaced.
            target.m_20334_(impulse.f_82479_, UPWARD_STRENGTH + linearFalloff * 0.30D, impulse.f_82481_);
            target.f_19864_ = true;
        }
        // Mastery, visuals and sound run on every active tick, even when no entity was in range.
        JutsuMastery.activePerformed(player, "almighty_push");
        JutsuVisuals.send(player, JutsuVisuals.Shape.GRAVITY_PUSH, center, center, 0xCCD4DD, PUSH_RADIUS, 12);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11913_,
                SoundSource.PLAYERS, 1.5F, 0.65F);
    }

    /**
     * Almighty Pull draws nearby enemies and non-living entities toward the center of the user.
     */
    private static void almightyPull(LivingEntity player) {
        ServerLevel level = (ServerLevel) player.m_9236_();
        Vec3 center = player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.5, 0.0);
        AABB area = player.m_20191_().m_82400_(PUSH_RADIUS);

        for (Entity target : level.m_6249_(player, area, entity ->
                entity.m_6084_()
                        && !entity.m_5833_()
                        && (!(entity instanceof LivingEntity living)
                        || (WaterReleaseJutsus.enemy(player, living)
                        && !TenTailsMadaraEntity.blocksNinjutsu(living, player))))) {
            // The direction here points from the target toward the center, the reverse of the
            // push.
            Vec3 toPlayer = center.m_82546_(target.m_20191_().m_82399_());
            double distance = toPlayer.m_82553_();
            // Targets closer than 0.25 to the center are skipped, so a near-zero direction is
            // never normalized.
            if (distance > PUSH_RADIUS || distance < 0.25D) continue;
            double linearFalloff = 1.0D - distance / PUSH_RADIUS;
            // The factor runs from 0.60 to 1.0. At distance 8 the falloff is 0.2 and the factor is
            // 0.68.
            double strength = JutsuMastery.activeStrength(player, "almighty_pull", 2.0F) * (0.60D + linearFalloff * 0.40D);
            Vec3 impulse = toPlayer.m_82541_().m_82490_(strength);
            // A constant 0.25 lift is added to the vertical part of the pull.
            target.m_20334_(impulse.f_82479_, impulse.f_82480_ + 0.25D, impulse.f_82481_);
            target.f_19864_ = true;
        }
        JutsuMastery.activePerformed(player, "almighty_pull");
        JutsuVisuals.send(player, JutsuVisuals.Shape.GRAVITY_PULL, center, center, 0xCCD4DD, PUSH_RADIUS, 12);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_,
                SoundSource.PLAYERS, 1.4F, 0.55F);
    }
}
