/*
 * Handles two teleport abilities on the server for players holding either of two Sharingan powers.
 * Blink Counter, for 40 ticks after arming, cancels a direct attack and moves the player behind
 * the attacker. Mangekyo Mark tags a looked-at entity, and a later use consumes the tag to blink
 * behind it. All state lives in the player's persistent data under PREFIX keys: the counter's end
 * time, the marked UUID and its dimension, and each ability's last seen enabled flag.
 * tickAbilities does the per-tick upkeep and turns enabled flags into presses, while
 * teleportBehind and blinkTo perform the movement for both abilities.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class IzunaMangekyoEvents {
    private static final ResourceLocation POWER = new ResourceLocation("galdetra", "izuna_mangekyo_sharingan");
    private static final ResourceLocation ETERNAL_POWER = new ResourceLocation("galdetra", "madara_eternal_mangekyo_sharingan");
    private static final String PREFIX = "galdetra:izuna_";
    private static final String COUNTER_END = PREFIX + "counter_end";
    private static final String MARK = PREFIX + "mark";
    private static final String MARK_DIMENSION = PREFIX + "mark_dimension";
    private static final int COUNTER_TICKS = 40;
    private static final double MARK_RANGE = 24.0D;

    private IzunaMangekyoEvents() {}

    /**
     * True only for a living non-spectator that has either power active with its
     * mangekyo_sharingan ability enabled.
     */
    private static boolean available(ServerPlayer player) {
        if (!player.m_6084_() || player.m_5833_()) return false;
        return SharinganPowerProvider.activePowers(player).stream()
                .anyMatch(id -> (id.equals(POWER) || id.equals(ETERNAL_POWER))
                        && SharinganEvents.isAbilityEnabled(player, id, "mangekyo_sharingan"));
    }

    static void tickAbilities(ServerPlayer player) {
        // Losing the power wipes all stored state, so enabling it again never finds a stale mark
        // or counter.
        if (!available(player)) {
            clear(player);
            return;
        }

        // Once game time reaches the stored end, the counter key is removed. An absent key reads
        // as 0 and is simply removed again.
        if (player.m_284548_().m_46467_() >= player.getPersistentData().m_128454_(COUNTER_END)) {
            player.getPersistentData().m_128473_(COUNTER_END);
        }

        if (player.getPersistentData().m_128403_(MARK)) {
            LivingEntity target = markedTarget(player);
            // Drops the mark once the entity is gone, dead, in another dimension or absorbing.
            // Otherwise it redraws the indicator above the target's eyes every 8 ticks.
            if (target == null) clearMark(player);
            else if (player.f_19797_ % 8 == 0) {
                Vec3 eye = target.m_146892_().m_82520_(0.0D, 0.35D, 0.0D);
                JutsuVisuals.refresh(player, JutsuVisuals.Shape.MANGEKYO_MARK, eye, eye, 0xc52e50,
                        0.85D, 12, target.m_19879_());
            }
        }

        // Both checks run every tick so that pressed keeps its previous-state flag current.
        if (pressed(player, "blink_counter")) armCounter(player);
        if (pressed(player, "mangekyo_mark")) activateMark(player);
    }

    /**
     * Turns an ability toggle into a one-tick press. It stores this tick's enabled state and
     * returns true only on a change from false to true, so a toggle left on fires once. For
     * example, off, on, on gives false, true, false.
     */
    private static boolean pressed(ServerPlayer player, String ability) {
        boolean enabled = (SharinganPowerProvider.activePowers(player).contains(POWER)
                && SharinganEvents.isAbilityEnabled(player, POWER, ability))
                || (SharinganPowerProvider.activePowers(player).contains(ETERNAL_POWER)
                && SharinganEvents.isAbilityEnabled(player, ETERNAL_POWER, ability));
        boolean previous = player.getPersistentData().m_128471_(PREFIX + ability);
        player.getPersistentData().m_128379_(PREFIX + ability, enabled);
        return enabled && !previous;
    }

    static void armCounter(ServerPlayer player) {
        if (!available(player)) return;
        // Arms the counter for 40 ticks of game time, which is 2 seconds at 20 ticks per second.
        player.getPersistentData().m_128356_(COUNTER_END, player.m_284548_().m_46467_() + COUNTER_TICKS);
        Vec3 eye = player.m_20182_().m_82520_(0.0D, 0.9D, 0.0D);
        JutsuVisuals.send(player, JutsuVisuals.Shape.MANGEKYO_BLINK, eye, eye, 0xce4a72, 1.0D, 14);
        tell(player, "Blink Counter armed for 2 seconds.");
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onMeleeAttack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !available(player)) return;
        // Ignores zero-damage attacks and counters that are expired or were never armed. An absent
        // end key reads as 0, so it counts as expired.
        if (event.getAmount() <= 0.0F || player.m_284548_().m_46467_() >= player.getPersistentData().m_128454_(COUNTER_END)) return;

        DamageSource source = event.getSource();
        // Requires the direct entity to be the causing entity, so projectiles and other indirect
        // hits are not countered.
        if (!(source.m_7640_() instanceof LivingEntity attacker) || source.m_7639_() != attacker
                || attacker == player || !validTarget(player, attacker)) return;

        // Only these four damage types trigger the counter.
        if (!source.m_276093_(DamageTypes.f_268464_) && !source.m_276093_(DamageTypes.f_268566_)
                && !source.m_276093_(DamageTypes.f_268511_) && !source.m_276093_(DamageTypes.f_268656_)) return;

        // The counter is consumed before teleporting, so one arming counters one attack. If no
        // landing spot is found, the damage is still cancelled.
        player.getPersistentData().m_128473_(COUNTER_END);
        event.setCanceled(true);
        if (!teleportBehind(player, attacker)) tell(player, "Attack countered, but there is no safe space behind the attacker.");
    }

    static void activateMark(ServerPlayer player) {
        if (!available(player)) return;
        // Using the ability while a mark exists consumes the mark instead of placing a new one.
        // The mark is kept only when no landing spot behind the target is found.
        if (player.getPersistentData().m_128403_(MARK)) {
            LivingEntity target = markedTarget(player);
            if (target == null) {
                clearMark(player);
                tell(player, "Mangekyo Mark target is no longer available.");
            } else if (teleportBehind(player, target)) {
                clearMark(player);
                tell(player, "Mangekyo Mark consumed.");
            } else {
                tell(player, "No safe space behind the marked target. Mark retained.");
            }
            return;
        }

        LivingEntity target = lookedAtTarget(player, MARK_RANGE);
        if (target == null) {
            JutsuAim.miss(player, JutsuAim.point(player, MARK_RANGE), 0xa66fe0);
            return;
        }
        // Absorbing targets cannot be marked, and no message is shown.
        if (MangekyoAfflictions.isAbsorbing(target)) return;
        player.getPersistentData().m_128362_(MARK, target.m_20148_());
        // The dimension is stored with the UUID because markedTarget looks the UUID up only in the
        // player's current level.
        player.getPersistentData().m_128359_(MARK_DIMENSION, player.m_9236_().m_46472_().m_135782_().toString());
        JutsuVisuals.refresh(player, JutsuVisuals.Shape.MANGEKYO_MARK, target.m_146892_().m_82520_(0.0, 0.35, 0.0),
                target.m_146892_().m_82520_(0.0, 0.35, 0.0), 0xc52e50, 0.85, 12, target.m_19879_());
        player.m_5661_(Component.m_237113_("Marked ").m_7220_(target.m_5446_()).m_130946_("."), true);
    }

    static LivingEntity lookedAtTarget(ServerPlayer player, double range) {
        Vec3 start = player.m_146892_();
        // Ray-casts against blocks first so the entity search stops at the first wall. It then
        // searches a box around that segment, grown by 1, for the nearest valid living entity.
        Vec3 block = player.m_9236_().m_45547_(new ClipContext(start, start.m_82549_(player.m_20154_().m_82490_(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_();
        EntityHitResult hit = ProjectileUtil.m_37287_(player, start, block,
                new AABB(start, block).m_82400_(1.0D),
                entity -> entity instanceof LivingEntity living && validTarget(player, living), start.m_82557_(block));
        return hit == null ? null : (LivingEntity) hit.m_82443_();
    }

    private static boolean validTarget(ServerPlayer player, LivingEntity target) {
        // Entities that GreenPerfectCube separates from the player are never valid targets.
        if (GreenPerfectCube.separates(player, target)) return false;
        return target != player && target.m_6084_() && !target.m_213877_() && !target.m_5833_()
                && target.m_9236_() == player.m_9236_();
    }

    private static LivingEntity markedTarget(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128403_(MARK) || !player.m_9236_().m_46472_().m_135782_().toString().equals(data.m_128461_(MARK_DIMENSION))) return null;
        Entity target = player.m_284548_().m_8791_(data.m_128342_(MARK));
        return target instanceof LivingEntity living && validTarget(player, living)
                && !MangekyoAfflictions.isAbsorbing(living) ? living : null;
    }

    static boolean teleportBehind(ServerPlayer player, LivingEntity target) {
        if (!validTarget(player, target) || player.m_20159_()) return false;
        ServerLevel level = player.m_284548_();
        // This is the target's horizontal facing. Subtracting it from the target's position places
        // candidate spots behind the target.
        Vec3 forward = Vec3.m_82498_(0.0F, target.m_146908_());
        // Keeps both hitboxes apart. Two 0.6-wide entities give 1.2 × 0.75 + 0.5 = 1.4, so spots
        // 1.4, 1.9 and 2.4 blocks back are tried.
        double distance = (player.m_20205_() + target.m_20205_()) * 0.75 + 0.5;
        for (double extra : new double[] { 0.0, 0.5, 1.0 }) {
            Vec3 raw = target.m_20182_().m_82546_(forward.m_82490_(distance + extra));
            // At each distance, tries the target's block height, then one up, one down, two up and
            // two down. That makes 15 candidates, and the first loaded, safe and permitted one
            // wins.
            for (int dy : new int[] { 0, 1, -1, 2, -2 }) {
                Vec3 dest = new Vec3(raw.f_82479_, target.m_20183_().m_123342_() + dy, raw.f_82481_);
                if (!level.m_46805_(BlockPos.m_274446_(dest)) || !SasukeRinneganEvents.isSafeLanding(level, player, dest)) continue;
                if (!GreenPerfectCube.allowsTeleport(player, level, dest)) continue;
                // Computes the yaw and pitch that face the target's eyes from the player's eye
                // height at the destination.
                Vec3 look = target.m_146892_().m_82546_(dest.m_82520_(0.0, player.m_20192_(), 0.0));
                float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
                float pitch = (float) -Math.toDegrees(Math.atan2(look.f_82480_, look.m_165924_()));
                blinkTo(player, dest, yaw, pitch, 0xce4a72);
                return true;
            }
        }
        return false;
    }

    static void blinkTo(ServerPlayer player, Vec3 destination, float yaw, float pitch, int color) {
        ServerLevel level = player.m_284548_();
        Vec3 start = player.m_20182_();
        player.m_8999_(level, destination.f_82479_, destination.f_82480_, destination.f_82481_, yaw, pitch);
        // Sets head and body yaw, zeroes motion and resets fall distance. It then sends the motion
        // to the client so the client does not keep its old velocity.
        player.m_5616_(yaw); player.m_5618_(yaw); player.m_20256_(Vec3.f_82478_); player.m_183634_();
        player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
        level.m_8767_(ParticleTypes.f_123759_, start.f_82479_, start.f_82480_ + 1.0, start.f_82481_, 12, 0.25, 0.5, 0.25, 0.02);
        JutsuVisuals.send(player, JutsuVisuals.Shape.MANGEKYO_BLINK, start.m_82520_(0, 0.9, 0), destination.m_82520_(0, 0.9, 0), color, 1.0, 12);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 0.7F, 1.3F);
    }

    private static void tell(ServerPlayer player, String message) { player.m_5661_(Component.m_237113_(message), true); }

    /**
     * Clears every other player's mark that points at this entity in the same dimension, and
     * reports whether any mark was removed.
     */
    static boolean clearEffectsOn(LivingEntity target) {
        if (!(target.m_9236_() instanceof ServerLevel level)) return false;
        boolean changed = false;
        for (ServerPlayer caster : level.m_6907_()) {
            CompoundTag data = caster.getPersistentData();
            if (caster != target && data.m_128403_(MARK) && target.m_20148_().equals(data.m_128342_(MARK))
                    && level.m_46472_().m_135782_().toString().equals(data.m_128461_(MARK_DIMENSION))) {
                clearMark(caster);
                changed = true;
            }
        }
        return changed;
    }

    private static void clearMark(Player player) {
        player.getPersistentData().m_128473_(MARK);
        player.getPersistentData().m_128473_(MARK_DIMENSION);
    }

    private static void clear(Player player) {
        clearMark(player);
        player.getPersistentData().m_128473_(COUNTER_END);
        player.getPersistentData().m_128473_(PREFIX + "blink_counter");
        player.getPersistentData().m_128473_(PREFIX + "mangekyo_mark");
    }

    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) { clear(event.getEntity()); }
    @SubscribeEvent public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) { clear(event.getEntity()); }
    @SubscribeEvent public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) { clear(event.getEntity()); }
    /**
     * Only a player's death clears state here. A marked mob that dies is handled by markedTarget
     * failing to find it.
     */
    @SubscribeEvent public static void onDeath(LivingDeathEvent event) { if (event.getEntity() instanceof Player player) clear(player); }
    @SubscribeEvent public static void onClone(PlayerEvent.Clone event) { clear(event.getEntity()); }
}
