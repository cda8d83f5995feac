/*
 * Keeps two Green Rinnegan effects in static server-side maps: a timed body enchantment whose form
 * string selects healing, damage reduction or thorns, and a seal mark that saves its target from
 * one lethal hit. enchant and seal write entries, and Forge event handlers read them on player,
 * boss and level ticks and on hurt, damage and attack events. Entries lapse lazily through
 * activeBody or Mark.valid, and clear drops them when an entity dies or leaves its level. A rescue
 * consumes the mark and opens a recovery window in which attacks on the target are cancelled, and
 * every map is emptied when the server stops.
 */
package com.galdetra;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.energybar.EnergyBar;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "galdetra")
final class GreenBodyAndSeal {
    private static final int GREEN = 0x49E77C;
    private static final DustParticleOptions DUST = new DustParticleOptions(new Vector3f(0.23F, 0.97F, 0.42F), 1);
    /**
     * started is the origin for the particle and heal cadence, and expires is the absolute tick at
     * which the enchantment ends.
     */
    private record Enchantment(String form, long started, long expires) {}
    /**
     * valid fails once the target fails any of its three entity checks, either entity is no longer
     * in the mark's level, the owner's Green Rinnegan is inactive, or the level time reaches
     * expires; both rescue and the level tick depend on it.
     */
    private record Mark(LivingEntity owner, LivingEntity target, ServerLevel level, long expires) { boolean valid() { return target.m_6084_() && !target.m_213877_() && !target.m_5833_() && target.m_9236_() == level && owner.m_9236_() == level && GreenRinneganEvents.active(owner) && level.m_46467_() < expires; } }
    /**
     * BODY is keyed by owner UUID and MARKS by target UUID, so a target carries at most one mark;
     * RECOVERING is keyed by the entity object and holds the tick at which its protection ends.
     */
    private static final Map<UUID, Enchantment> BODY = new HashMap<>(); private static final Map<UUID, Mark> MARKS = new HashMap<>(); private static final Map<LivingEntity, Long> RECOVERING = new HashMap<>();
    private GreenBodyAndSeal() {}

    /**
     * Replaces any earlier enchantment of the owner and always returns true; with BODY_TICKS at
     * 600 and the time at 1000, expires is 1600.
     */
    static boolean enchant(LivingEntity owner, String form) { long now = owner.m_9236_().m_46467_(); long expires = now + GreenRinneganBalance.BODY_TICKS.get(); BODY.put(owner.m_20148_(), new Enchantment(form, now, expires)); JutsuVisuals.bodyEnchantment(owner, null, expires); if (owner instanceof ServerPlayer player) player.m_5661_(Component.m_237110_("message.galdetra.green.enchanted", Component.m_237115_("form.galdetra.green." + form)), true); return true; }

    static boolean seal(LivingEntity owner, boolean self) {
        // Self-sealing skips targeting, and a non-player owner with self false gets no target at
        // all.
        LivingEntity target = self ? owner : owner instanceof ServerPlayer player ? IzunaMangekyoEvents.lookedAtTarget(player, GreenRinneganBalance.SEAL_RANGE.get()) : null;
        // A missing target and any failed ally or line check, including a perfect cube between the
        // owner's eyes and the target's centre, all report the same "ally" failure; a self seal
        // skips these checks.
        if (target == null || target != owner && (!(owner instanceof ServerPlayer player) || !YachihokoJutsus.ally(player, target) || GreenPerfectCube.blocks((ServerLevel) owner.m_9236_(), owner.m_146892_(), target.m_20191_().m_82399_()))) return GreenRinneganEvents.fail(owner, "ally");
        // Only a still-valid mark blocks resealing, so a lapsed mark on the target is simply
        // overwritten.
        Mark old = MARKS.get(target.m_20148_()); if (old != null && old.valid()) return GreenRinneganEvents.fail(owner, "marked");
        // Removing the owner's earlier marks first keeps one mark per owner, so sealing someone
        // new silently unseals the previous target.
        MARKS.values().removeIf(mark -> mark.owner == owner); MARKS.put(target.m_20148_(), new Mark(owner, target, (ServerLevel) owner.m_9236_(), owner.m_9236_().m_46467_() + GreenRinneganBalance.SEAL_TICKS.get()));
        if (owner instanceof ServerPlayer player) player.m_5661_(Component.m_237110_("message.galdetra.green.sealed", target.m_5446_()), true); sealVisual(target); return true;
    }

    private static void sealVisual(LivingEntity target) {
        Vec3 at = target.m_20191_().m_82399_();
        JutsuVisuals.refresh(target, JutsuVisuals.Shape.SEAL, at, at, GREEN, 0.48, 12, target.m_19879_());
    }

    /**
     * Expiry is checked lazily here: an entry at or past its expiry, or whose owner lost the Green
     * Rinnegan, is ended and reported as null, which every caller treats as no enchantment.
     */
    private static Enchantment activeBody(LivingEntity p) { Enchantment enchant = BODY.get(p.m_20148_()); if (enchant != null && (enchant.expires <= p.m_9236_().m_46467_() || !GreenRinneganEvents.active(p))) { endBody(p); return null; } return enchant; }
    /**
     * The clearing visual, sent with an expiry of 0, goes out only when an entry was actually
     * removed.
     */
    private static void endBody(LivingEntity owner) { if (BODY.remove(owner.m_20148_()) != null) JutsuVisuals.bodyEnchantment(owner, null, 0L); }

    /** Sends an active body enchantment to a player who starts tracking the enchanted entity. */
    @SubscribeEvent public static void trackBody(PlayerEvent.StartTracking event) { if (event.getEntity() instanceof ServerPlayer observer && observer.f_8906_ != null && event.getTarget() instanceof LivingEntity target) { Enchantment enchant = activeBody(target); if (enchant != null) JutsuVisuals.bodyEnchantment(target, observer, enchant.expires); } }

    /**
     * Players are handled in the END phase of their tick, server-side players only; bosses are
     * driven separately below, and both share tickEnchantment.
     */
    @SubscribeEvent public static void bodyTick(TickEvent.PlayerTickEvent event) { if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer p) tickEnchantment(p); }
    @SubscribeEvent public static void bossTick(LivingEvent.LivingTickEvent event) { if (event.getEntity() instanceof HajimeEntity boss && !boss.m_9236_().f_46443_) tickEnchantment(boss); }
    private static void tickEnchantment(LivingEntity p) {
        Enchantment enchant = activeBody(p);
        // Age counts from started, so dust appears on ages 0, 10, 20 and so on; with started at
        // 1000 the bursts fall on 1000, 1010, 1020.
        if (enchant == null) return; long age = p.m_9236_().m_46467_() - enchant.started; if (age % 10 == 0) ((ServerLevel) p.m_9236_()).m_8767_(DUST, p.m_20185_(), p.m_20186_() + 0.9, p.m_20189_(), 5, 0.33, 0.55, 0.33, 0.01);
        // Mending pays chakra every 20 ticks, skipping age 0 and full health; a missing or short
        // reserve ends the whole enchantment rather than just skipping one heal. With HEAL_COST 5,
        // a reserve of 12 drops to 7 before healing.
        if (age > 0 && age % 20 == 0 && enchant.form.equals("mending") && p.m_21223_() < p.m_21233_()) { EnergyBar reserve = NormalChakra.get(p); int cost = GreenRinneganBalance.HEAL_COST.get(); if (reserve == null || reserve.get() < cost) { endBody(p); GreenRinneganEvents.fail(p, "chakra", cost); return; } reserve.set(reserve.get() - cost); p.m_5634_(GreenRinneganBalance.HEAL.get().floatValue()); }
    }

    /**
     * LOW priority scales the amount after normal-priority handlers; sources in the first tag
     * checked and exceptional sources pass unchanged. With PROTECTION at 0.4, a 10-point hit
     * becomes 6; feather_falling applies only to sources in the second tag.
     */
    @SubscribeEvent(priority = EventPriority.LOW) public static void reduce(LivingHurtEvent event) { LivingEntity p = event.getEntity(); if (p.m_9236_().f_46443_ || event.getSource().m_269533_(DamageTypeTags.f_268437_) || exceptional(event.getSource())) return; Enchantment enchant = activeBody(p); if (enchant == null) return; if (enchant.form.equals("protection")) event.setAmount(event.getAmount() * (1 - GreenRinneganBalance.PROTECTION.get().floatValue())); if (enchant.form.equals("feather_falling") && event.getSource().m_269533_(DamageTypeTags.f_268549_)) event.setAmount(event.getAmount() * (1 - GreenRinneganBalance.FEATHER.get().floatValue())); }

    @SubscribeEvent(priority = EventPriority.LOWEST) public static void thorns(LivingDamageEvent event) {
        LivingEntity p = event.getEntity(); if (p.m_9236_().f_46443_ || event.getAmount() <= 0) return;
        // Thorns answers only the three listed damage types, and only when the direct entity is a
        // living attacker that is also the causing entity.
        DamageSource source = event.getSource(); if (!(source.m_276093_(DamageTypes.f_268566_) || source.m_276093_(DamageTypes.f_268511_) || source.m_276093_(DamageTypes.f_268464_)) || !(source.m_7640_() instanceof LivingEntity attacker) || attacker != source.m_7639_()) return;
        // Distance is compared squared, so a MELEE_RANGE of 4 allows up to 16. Players use the
        // Yachihoko enemy and ally checks, other entities the water-release enemy check, and a
        // perfect cube between the two centres stops the reflection.
        Enchantment enchant = activeBody(p); double reach = GreenRinneganBalance.MELEE_RANGE.get(); if (enchant == null || !enchant.form.equals("thorns") || attacker.m_20280_(p) > reach * reach || (p instanceof ServerPlayer player ? !YachihokoJutsus.enemy(player, attacker) || YachihokoJutsus.ally(player, attacker) : !WaterReleaseJutsus.enemy(p, attacker)) || GreenPerfectCube.blocks((ServerLevel) p.m_9236_(), p.m_20191_().m_82399_(), attacker.m_20191_().m_82399_())) return; attacker.m_6469_(p.m_269291_().m_269374_(p), JutsuMastery.strength(p, "green_rinnegan", "body_enchantment", GreenRinneganBalance.THORNS.get().floatValue()));
    }

    /**
     * Sources of these two damage types are exempt from reduction, rescue and recovery protection.
     */
    private static boolean exceptional(DamageSource source) { return source.m_276093_(DamageTypes.f_268724_) || source.m_276093_(DamageTypes.f_286979_); }
    /**
     * LOWEST priority sees the final amount, and only a hit at least equal to current health
     * triggers. The mark is removed before validity is checked, so an invalid mark is discarded
     * too. Health is set to the smaller of max health and REVIVE_HEALTH, so 6 against a maximum of
     * 4 gives 4.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void rescue(LivingDamageEvent event) { LivingEntity target = event.getEntity(); if (target.m_9236_().f_46443_ || exceptional(event.getSource()) || event.getAmount() <= 0 || event.getAmount() < target.m_21223_()) return; Mark mark = MARKS.remove(target.m_20148_()); if (mark == null || !mark.valid()) return; event.setCanceled(true); RECOVERING.put(target, mark.level.m_46467_() + GreenRinneganBalance.RECOVERY.get()); target.m_21153_(Math.min(target.m_21233_(), GreenRinneganBalance.REVIVE_HEALTH.get().floatValue())); target.m_20095_(); Vec3 at = target.m_20191_().m_82399_(); JutsuVisuals.send(target, JutsuVisuals.Shape.SEAL, at, at, GREEN, 1.35, 18); mark.level.m_8767_(DUST, at.f_82479_, at.f_82480_, at.f_82481_, 75, 0.55, 0.85, 0.55, 0.12); if (mark.owner instanceof ServerPlayer player) player.m_5661_(Component.m_237110_("message.galdetra.green.rescued", target.m_5446_()), true); }
    /**
     * HIGHEST priority cancels the attack before other handlers react; the default of 0 means an
     * entity with no entry is never shielded.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void recovery(LivingAttackEvent event) { LivingEntity target = event.getEntity(); if (!target.m_9236_().f_46443_ && !exceptional(event.getSource()) && RECOVERING.getOrDefault(target, 0L) > target.m_9236_().m_46467_()) event.setCanceled(true); }
    /**
     * Each server level prunes only its own entries at END phase: finished recovery windows and
     * invalid marks are dropped, and surviving seals have their visual refreshed every 10 ticks.
     */
    @SubscribeEvent public static void marks(TickEvent.LevelTickEvent event) { if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level) { long now = level.m_46467_(); RECOVERING.entrySet().removeIf(entry -> entry.getKey().m_9236_() == level && entry.getValue() <= now); MARKS.values().removeIf(mark -> { if (mark.level != level) return false; if (!mark.valid()) return true; if (now % 10 == 0) sealVisual(mark.target); return false; }); } }

    /**
     * Client-side entities are ignored; marks the entity owns and marks placed on it are both
     * dropped.
     */
    private static void clear(Entity entity) { if (!entity.m_9236_().f_46443_) { if (entity instanceof LivingEntity living) endBody(living); RECOVERING.remove(entity); MARKS.values().removeIf(mark -> mark.owner == entity || mark.target == entity); } }
    @SubscribeEvent public static void leave(EntityLeaveLevelEvent event) { clear(event.getEntity()); }
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void death(LivingDeathEvent event) { clear(event.getEntity()); }
    /**
     * Without this the static maps would keep entity references and UUIDs from a stopped server.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { BODY.clear(); MARKS.clear(); RECOVERING.clear(); }
}
