/*
 * Runs a timed chakra extraction in which a server player drains a weakened beast, a weakened
 * boss, or an enemy player wearing a seal into a statue or husk that the player controls. begin
 * and beginBoss screen the request and build a BijuuRitual or BossRitual. start rejects
 * overlapping or already invalid rituals, then files the ritual in ACTIVE under the statue's UUID.
 * At the end of each server tick, every ritual is checked again, moves UNITS_PER_INTERVAL every
 * TRANSFER_INTERVAL ticks, pins both participants to their anchors and sends a visual every ten
 * ticks. A ritual leaves ACTIVE when it turns invalid, a transfer moves nothing, it finishes, the
 * caster takes damage, or the server stops.
 */
package com.galdetra;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the static tick, damaged and stop handlers on the Forge event bus for the galdetra mod
 * id.
 */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class GedoSealingRitual {
    /**
     * At 20 ticks a second, 500 ticks is the 25 seconds announced in start.
     */
    static final int DURATION_TICKS = 500;
    static final int TRANSFER_INTERVAL = 20;
    /**
     * Transfers fire at ticks 20, 40 and so on up to 500, so at most 25 × 400 = 10000 units move,
     * which matches the 10000 cap on stored().
     */
    static final int UNITS_PER_INTERVAL = 400;
    /**
     * Compared as a square, 24 × 24 = 576, against both the caster's and the target's m_20280_ to
     * the statue.
     */
    static final double STATUE_RANGE = 24.0;
    /**
     * Squared as int arithmetic (16 × 16 = 256) before it is compared with the caster-to-target
     * m_20280_.
     */
    static final int TARGET_RANGE = 16;

    /**
     * One ritual per statue, because the key is the statue's m_20148_; start fills it and tick,
     * damaged and stop empty it.
     */
    private static final Map<UUID, Ritual> ACTIVE = new HashMap<>();

    private GedoSealingRitual() {
    }

    /**
     * Holds the participants and tick count, and the validity test shared by both kinds of ritual;
     * subclasses decide where remaining and stored chakra are read from and how one transfer is
     * made.
     */
    private abstract static class Ritual {
        final ServerPlayer caster;
        final LivingEntity target;
        final GedoMazoEntity statue;
        final String spirit;
        final GedoBijuu.Equipped equipped;
        /**
         * Captured once at construction; valid() limits drift away from these points and hold()
         * pulls each participant back to them.
         */
        final Vec3 casterAnchor;
        final Vec3 targetAnchor;
        /**
         * Incremented by tick only after valid() passes, so interval and duration checks count
         * channelled ticks.
         */
        int ticks;

        Ritual(ServerPlayer caster, LivingEntity target, GedoMazoEntity statue,
                String spirit, GedoBijuu.Equipped equipped) {
            this.caster = caster;
            this.target = target;
            this.statue = statue;
            this.spirit = spirit;
            this.equipped = equipped;
            casterAnchor = caster.m_20182_();
            targetAnchor = target.m_20182_();
        }

        abstract int remaining();

        abstract int stored();

        abstract int transfer();

        abstract GedoBijuu.Equipped currentSeal(ServerPlayer host);

        abstract void consumeSeal(ServerPlayer host);

        /**
         * Used both by start and on every tick, so any condition failing mid-ritual ends it. Among
         * the conditions: the caster, and a player target, must still be the instance the player
         * list holds for its UUID; all three must share a level; the statue must be registered,
         * controlled by the caster and below 10000 stored; the distance limits must hold; a player
         * target must still wear the same seal; and chakra must remain.
         */
        boolean valid() {
            MinecraftServer server = caster.m_20194_();
            return server != null
                    && server.m_6846_().m_11259_(caster.m_20148_()) == caster
                    && (!(target instanceof ServerPlayer player)
                            || server.m_6846_().m_11259_(player.m_20148_()) == player)
                    && caster.m_6084_() && !caster.m_5833_()
                    && CanonExpansionEvents.enemy(caster, target)
                    && caster.m_9236_() == target.m_9236_()
                    && caster.m_9236_() == statue.m_9236_()
                    && FiftyJutsuEvents.hasStatueAbility(caster,
                            FiftyJutsu.PHANTOM_DRAGONS_NINE_CONSUMING_SEALS,
                            statue instanceof WitherStormHuskEntity)
                    && statue.isRegisteredStatue()
                    && statue.isControlledBy(caster)
                    && stored() < 10000
                    && caster.m_20280_(statue) <= STATUE_RANGE * STATUE_RANGE
                    && target.m_20280_(statue) <= STATUE_RANGE * STATUE_RANGE
                    && caster.m_20280_(target) <= TARGET_RANGE * TARGET_RANGE
                    && caster.m_142582_(target)
                    && caster.m_20182_().m_82557_(casterAnchor) < 16.0
                    && target.m_20182_().m_82557_(targetAnchor) < 16.0
                    && !caster.m_20159_() && !target.m_20159_()
                    && (!(target instanceof ServerPlayer player)
                            || equipped.same(currentSeal(player)))
                    && remaining() > 0;
        }
    }

    /**
     * Tailed-beast extraction: it draws from the seal stack when the target is a player wearing
     * one, and otherwise from the wild amount that the level's BijuuChakraLedger holds for the
     * target.
     */
    private static final class BijuuRitual extends Ritual {
        final GedoBijuu beast;

        BijuuRitual(ServerPlayer caster, LivingEntity target, GedoMazoEntity statue,
                GedoBijuu beast, GedoBijuu.Equipped equipped) {
            super(caster, target, statue, beast.displayName, equipped);
            this.beast = beast;
        }

        /**
         * A null equipped means the target is not a player host, so the ledger's wild amount is
         * used instead of the stack snapshot.
         */
        @Override
        int remaining() {
            return equipped != null
                    ? BijuuChakraLedger.snapshot(equipped.stack())
                    : BijuuChakraLedger.get(caster.m_284548_()).wildAmount(target, beast);
        }

        @Override
        int stored() {
            return statue.chakra(beast);
        }

        /**
         * Returns the number of units moved; tick ends the ritual silently when this is 0.
         */
        @Override
        int transfer() {
            return equipped != null
                    ? statue.transferChakra(equipped.stack(), beast, UNITS_PER_INTERVAL)
                    : BijuuChakraLedger.get(caster.m_284548_()).transferWild(
                            target, statue, beast, UNITS_PER_INTERVAL);
        }

        @Override
        GedoBijuu.Equipped currentSeal(ServerPlayer host) {
            return beast.equipped(host);
        }

        @Override
        void consumeSeal(ServerPlayer host) {
            equipped.consume(host, beast);
        }
    }

    /**
     * Boss extraction into a husk; every read and transfer goes through the level's
     * BijuuChakraLedger, keyed either by the seal stack or by the wild target.
     */
    private static final class BossRitual extends Ritual {
        final WitherStormHuskEntity husk;
        final HuskBoss boss;

        BossRitual(ServerPlayer caster, LivingEntity target, WitherStormHuskEntity husk,
                HuskBoss boss, GedoBijuu.Equipped equipped) {
            super(caster, target, husk, boss.displayName, equipped);
            this.husk = husk;
            this.boss = boss;
        }

        @Override
        int remaining() {
            BijuuChakraLedger ledger = BijuuChakraLedger.get(caster.m_284548_());
            return equipped != null
                    ? ledger.bossAmount(equipped.stack(), boss)
                    : ledger.wildAmount(target, boss);
        }

        @Override
        int stored() {
            return husk.chakra(boss);
        }

        @Override
        int transfer() {
            BijuuChakraLedger ledger = BijuuChakraLedger.get(caster.m_284548_());
            return equipped != null
                    ? ledger.transfer(equipped.stack(), husk, boss, UNITS_PER_INTERVAL)
                    : ledger.transferWild(target, husk, boss, UNITS_PER_INTERVAL);
        }

        @Override
        GedoBijuu.Equipped currentSeal(ServerPlayer host) {
            return bossSeal(host);
        }

        /**
         * The flag passed to consume is whether the boss's activeForm accepts the host's current
         * chakra mode.
         */
        @Override
        void consumeSeal(ServerPlayer host) {
            equipped.consume(host, boss.activeForm.test(ChakraModeEvents.mode(host)));
        }
    }

    /**
     * True while any ritual is filed for this statue.
     */
    static boolean busy(GedoMazoEntity statue) {
        return ACTIVE.containsKey(statue.m_20148_());
    }

    static boolean begin(LivingEntity user, LivingEntity victim) {
        // Returns false with no message when the user is not a server player or the m_18695_ check
        // fails.
        if (!(user instanceof ServerPlayer caster) || !caster.m_20194_().m_18695_()) {
            return false;
        }
        if (victim == null) {
            return fail(caster, "Aim at an enemy host or a tailed beast at 20% HP or below within 16 blocks.");
        }
        LivingEntity target = victim;
        // Player hosts skip the health gate. For other targets with an m_21233_ of 200, an
        // m_21223_ of 40 passes and 40.5 is rejected.
        if (!(target instanceof ServerPlayer) && target.m_21223_() > target.m_21233_() * 0.2F) {
            return fail(caster, "Weaken the tailed beast to 20% HP or below first.");
        }
        GedoMazoEntity statue = GedoMazoEntity.Summons.get(caster.m_284548_()).findLoaded(caster.m_284548_());
        // A player target yields the beast from their equipped seal; any other entity is mapped by
        // its kind.
        GedoBijuu beast = target instanceof ServerPlayer player
                ? GedoBijuu.equippedBeast(player)
                : GedoBijuu.fromEntity(target);
        GedoBijuu.Equipped equipped = beast != null && target instanceof ServerPlayer player
                ? beast.equipped(player) : null;
        // Rejects a missing statue, a TenTailsFirstFormEntity, a statue held by a revival ritual,
        // an unknown beast, or a player host without a seal.
        if (statue == null || statue instanceof TenTailsFirstFormEntity
                || TenTailsRevivalRitual.busy(statue)
                || beast == null || (target instanceof ServerPlayer && equipped == null)) {
            return fail(caster, "Requires your nearby Gedo Mazo and an enemy Soul host or a tailed beast at 20% HP or below (Ender Dragon excluded).");
        }
        return start(new BijuuRitual(caster, target, statue, beast, equipped));
    }

    /**
     * The first equipped stack that HuskBoss recognises as a boss seal, or null.
     */
    private static GedoBijuu.Equipped bossSeal(ServerPlayer host) {
        return GedoBijuu.equipped(host, stack -> HuskBoss.fromStack(stack) != null);
    }

    static boolean beginBoss(LivingEntity user, LivingEntity target) {
        if (!(user instanceof ServerPlayer caster) || !caster.m_20194_().m_18695_()) {
            return false;
        }
        WitherStormHuskEntity husk = WitherStormHuskEntity.findLoaded(caster.m_284548_());
        // A husk that is missing or already revived cannot receive boss chakra.
        if (husk == null || husk.isRevived()) {
            return fail(caster, "Summon the Wither Storm Husk before extracting boss chakra.");
        }
        if (target == null) {
            return fail(caster, "Aim at a weakened Minecraft boss or an enemy wearing its Soul seal within 16 blocks.");
        }
        GedoBijuu.Equipped equipped = target instanceof ServerPlayer host ? bossSeal(host) : null;
        // A sealed player target gives the boss from the stack; otherwise, including for a player
        // without a seal, the boss comes from the entity itself.
        HuskBoss boss = equipped == null ? HuskBoss.fromEntity(target) : HuskBoss.fromStack(equipped.stack());
        if (boss == null) {
            return fail(caster, "The husk accepts Ender Dragon, Wither, Elder Guardian and Warden chakra.");
        }
        // Only non-seal targets must be at or below 20% of m_21233_.
        if (equipped == null && target.m_21223_() > target.m_21233_() * 0.2F) {
            return fail(caster, "Weaken the boss to 20% health or below first.");
        }
        return start(new BossRitual(caster, target, husk, boss, equipped));
    }

    private static boolean start(Ritual ritual) {
        ServerPlayer caster = ritual.caster;
        LivingEntity target = ritual.target;
        // Blocks reuse of the statue by either ritual kind and any overlap in either role, so a
        // caster who is already someone's target cannot start a ritual.
        if (TenTailsRevivalRitual.busy(ritual.statue) || busy(ritual.statue)
                || ACTIVE.values().stream().anyMatch(r ->
                r.caster == caster || r.target == caster
                        || r.caster == target || r.target == target)) {
            return fail(caster, "A participant or the statue is already channeling a ritual.");
        }
        // Validated before filing, so a failing ritual never enters ACTIVE and never sends the
        // start messages.
        if (!ritual.valid()) {
            return fail(caster, "Check control, range, eye access and available "
                    + ritual.spirit + " chakra.");
        }
        ACTIVE.put(ritual.statue.m_20148_(), ritual);
        tell(caster, "Channel Phantom Dragons for 25 seconds to extract " + ritual.spirit + ".");
        tell(target, "Phantom Dragons is extracting your " + ritual.spirit + " seal!");
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Handles only the END phase, so each ritual advances once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Iterator<Ritual> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            Ritual ritual = iterator.next();
            // Rituals whose caster belongs to a different server instance are left for that
            // server's event.
            if (ritual.caster.m_20194_() != event.getServer()) {
                continue;
            }
            // Removing the ritual here keeps the units already moved; the ledger holds the rest.
            if (!ritual.valid()) {
                iterator.remove();
                tell(ritual.caster, "Phantom Dragons interrupted. Chakra already transferred stays sealed.");
                tell(ritual.target, "Phantom Dragons interrupted. Your remaining chakra stays in your seal.");
                continue;
            }
            ritual.ticks++;
            if (ritual.ticks % TRANSFER_INTERVAL == 0) {
                int moved = ritual.transfer();
                // A transfer that moves nothing ends the ritual without messages.
                if (moved == 0) {
                    iterator.remove();
                    continue;
                }
                // Read after the transfer, so 0 means this interval drained the target.
                int remaining = ritual.remaining();
                // A drained player loses their seal through consumeSeal; otherwise m_38946_ is
                // called on their f_36095_.
                if (ritual.target instanceof ServerPlayer player) {
                    if (remaining == 0) ritual.consumeSeal(player);
                    else player.f_36095_.m_38946_();
                } else if (remaining == 0) {
                    // A drained non-player is removed: an EnderDragon through m_6074_, anything
                    // else through m_146870_.
                    if (ritual.target instanceof EnderDragon dragon) dragon.m_6074_();
                    else ritual.target.m_146870_();
                }
                // Finishes when the statue reaches 10000, the target is drained, or 500 ticks have
                // passed; either way it reports both percentages.
                if (ritual.stored() == 10000
                        || remaining == 0 || ritual.ticks >= DURATION_TICKS) {
                    tell(ritual.caster, "Sealed " + BijuuChakraLedger.percent(ritual.stored())
                            + " of " + ritual.spirit + " into "
                            + ritual.statue.m_6095_().m_20676_().getString() + ".");
                    tell(ritual.target, "Extraction finished. Remaining chakra: "
                            + BijuuChakraLedger.percent(remaining));
                    iterator.remove();
                    continue;
                }
            }
            // Runs every tick, not only on transfer ticks, so both participants stay pinned
            // throughout.
            hold(ritual.caster, ritual.casterAnchor);
            hold(ritual.target, ritual.targetAnchor);
            // Every 10 ticks, a phantom-dragon visual is sent from 3 blocks above the statue to
            // the target's m_146892_ point.
            if (ritual.ticks % 10 == 0) {
                ritual.caster.m_284548_();
                Vec3 from = ritual.statue.m_20182_().m_82520_(0.0, 3.0, 0.0);
                Vec3 to = ritual.target.m_146892_();
                JutsuVisuals.send(ritual.caster, JutsuVisuals.Shape.PHANTOM_DRAGON,
                        from, to, 0x9FC5BA, 1.0, 12);
            }
        }
    }

    /**
     * LOWEST priority lets this handler see the cancel state and amount after other listeners have
     * run.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damaged(LivingDamageEvent event) {
        // Ignores cancelled or non-positive damage and levels whose f_46443_ is set.
        if (event.isCanceled() || event.getAmount() <= 0.0F
                || event.getEntity().m_9236_().f_46443_) {
            return;
        }
        // Only damage to the caster ends their ritual; damage to the target does not.
        ACTIVE.values().removeIf(ritual -> {
            if (ritual.caster != event.getEntity()) {
                return false;
            }
            tell(ritual.caster, "Phantom Dragons interrupted by damage. Transferred chakra remains sealed.");
            tell(ritual.target, "Phantom Dragons interrupted. Your remaining chakra stays in your seal.");
            return true;
        });
    }

    /**
     * Moves the entity to the anchor only when its box, shifted by the offset, passes m_45756_. It
     * then always applies m_20256_ and resets f_19789_ and f_19864_.
     */
    private static void hold(LivingEntity player, Vec3 anchor) {
        Vec3 delta = anchor.m_82546_(player.m_20182_());
        if (player.m_9236_().m_45756_(player, player.m_20191_().m_82383_(delta))) {
            player.m_6021_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        }
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        player.f_19864_ = true;
    }

    /**
     * Non-player entities get no message.
     */
    private static void tell(LivingEntity target, String text) {
        if (target instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237113_(text), true);
        }
    }

    /**
     * Lets validation branches report and return false in one statement.
     */
    private static boolean fail(ServerPlayer player, String text) {
        tell(player, text);
        return false;
    }

    /**
     * ACTIVE is static, so without this, rituals holding entity references would carry over to the
     * next server started in the same process.
     */
    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        ACTIVE.clear();
    }
}
