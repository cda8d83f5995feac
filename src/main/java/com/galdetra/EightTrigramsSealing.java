/*
 * Lets a player seal a weakened boss or tailed beast into an item through a Palladium Chakra
 * ability. The tick handler casts once each time the ability turns on, aiming along the player's
 * look ray. cast validates the target, charges chakra and starts a cooldown, then marks the target
 * and kills it, and the drops handler turns a marked corpse into the matching sealed item. Other
 * techniques share this cast path through BeastSealingTechnique, which supplies the ability key,
 * cost, cooldown key, cooldown length and health threshold. Gedo Mazo targets are handed to
 * TenTailsSealing, and the Bijuu chakra ledger decides whether a beast can be sealed and records
 * who sealed it.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

/**
 * Eight Trigrams Sealing Style: an unlockable Chakra ability that seals an aimed boss or
 * tailed beast into an item, with a Chakra cost and a cooldown.
 */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class EightTrigramsSealing {
    private static final ResourceLocation CHAKRA = new ResourceLocation("galdetra", "chakra");
    private static final String READY = "galdetra:eight_trigrams_ready";
    static final String SEALED = "galdetra:eight_trigrams_sealed";
    /**
     * Holds the players whose ability was enabled on the last tick; weak keys let removed player
     * objects drop out without explicit cleanup.
     */
    private static final Set<ServerPlayer> ACTIVE = Collections.newSetFromMap(new WeakHashMap<>());

    /** Returns the capturable item (including revived Wither Storm), or null when forbidden. */
    static Item sealedItem(LivingEntity target) {
        // The class checks come first, so the husk's revived state and the dragon are handled
        // before the plain type table. A husk that has not been revived yields null and cannot be
        // sealed.
        if (target instanceof TenTailsFirstFormEntity) return GaldeTra.SEALED_TEN_TAILS.get();
        if (target instanceof WitherStormHuskEntity storm) return storm.isRevived()
            ? GaldeTra.SEALED_WITHER_STORM.get() : null;
        if (target instanceof EnderDragon) return GaldeTra.SEALED_ENDER_DRAGON.get();
        EntityType<?> type = target.m_6095_();
        if (type == EntityType.f_20496_) return GaldeTra.SEALED_WITHER.get();
        if (type == EntityType.f_20563_) return GaldeTra.SEALED_ELDER_GUARDIAN.get();
        if (type == EntityType.f_217015_) return GaldeTra.SEALED_WARDEN.get();
        if (type == GaldeTra.SHUKAKU.get()) return GaldeTra.SEALED_SHUKAKU.get();
        if (type == GaldeTra.MATATABI.get()) return GaldeTra.SEALED_MATATABI.get();
        if (type == GaldeTra.ISOBU.get()) return GaldeTra.SEALED_ISOBU.get();
        if (type == GaldeTra.SON_GOKU.get()) return GaldeTra.SEALED_SON_GOKU.get();
        if (type == GaldeTra.KOKUO.get()) return GaldeTra.SEALED_KOKUO.get();
        if (type == GaldeTra.SAIKEN.get()) return GaldeTra.SEALED_SAIKEN.get();
        if (type == GaldeTra.CHOMEI.get()) return GaldeTra.SEALED_CHOMEI.get();
        if (type == GaldeTra.GYUKI.get()) return GaldeTra.SEALED_GYUKI.get();
        if (type == GaldeTra.KURAMA.get()) return GaldeTra.SEALED_KURAMA.get();
        // Any other entity returns null, which both the aiming filter and cast treat as not
        // sealable.
        return null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) return;
        // Casts once each time the ability is switched on.
        IPowerHolder holder = PowerManager.getPowerHandler(player)
            .map(h -> h.getPowerHolders().get(CHAKRA)).orElse(null);
        // A missing power handler, Chakra holder or ability leaves ninjutsu null, which counts as
        // switched off.
        AbilityInstance ninjutsu = holder == null ? null : holder.getAbilities().get("eight_trigrams_sealing_style");
        if (ninjutsu != null && ninjutsu.isUnlocked() && ninjutsu.isEnabled()) {
            // add returns true only on the first enabled tick, so holding the ability on casts
            // once; turning it off removes the player and re-arms the next cast. When nothing
            // sealable is aimed at, the cast runs with a null target.
            if (ACTIVE.add(player)) cast(player, aimedTarget(player));
        } else ACTIVE.remove(player);
    }

    static LivingEntity aimedTarget(ServerPlayer player) {
        // The default aim reaches 12 blocks and only accepts entities that have a sealed item.
        return aimedTarget(player, 12, target -> sealedItem(target) != null);
    }

    static LivingEntity aimedTarget(ServerPlayer player, int range, Predicate<LivingEntity> eligible) {
        Vec3 start = player.m_146892_();
        // The end point lies range blocks along the look vector from the eye. The block clip then
        // shortens the ray to the first collider, ignoring fluids, so targets behind walls cannot
        // be reached.
        Vec3 end = start.m_82549_(player.m_20154_().m_82490_(range));
        Vec3 limit = player.m_9236_().m_45547_(new ClipContext(start, end,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_();
        LivingEntity best = null;
        double distance = Double.MAX_VALUE;
        // Candidates come from the player's box grown by range + 16, so large entities whose boxes
        // reach into the ray are still gathered.
        for (LivingEntity target : player.m_9236_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(range + 16),
                e -> e != player && e.m_6084_() && eligible.test(e))) {
            ArrayList<AABB> hitBoxes = new ArrayList<>();
            hitBoxes.add(target.m_20191_());
            // The Ender Dragon's part boxes are added, so a hit on any part counts as the dragon.
            if (target instanceof EnderDragon dragon)
                for (EnderDragonPart part : dragon.m_31156_())
                    hitBoxes.add(part.m_20191_());
            for (AABB box : hitBoxes) {
                // The nearest box hit along the terrain-clipped look ray wins.
                Optional<Vec3> hit = box.m_82390_(start) ? Optional.of(start)
                    : box.m_82371_(start, limit);
                // Distances are squared, and comparing squares keeps the same order. Example: a
                // dragon part hit 5 blocks away (25) beats a beast hit 8 blocks away (64).
                if (hit.isPresent() && start.m_82557_(hit.get()) < distance) {
                    best = target;
                    distance = start.m_82557_(hit.get());
                }
            }
        }
        // Returns null when no eligible box is crossed before the clip limit.
        return best;
    }

    static boolean cast(ServerPlayer player, LivingEntity target) {
        // Plain casts use the Eight Trigrams technique.
        return cast(player, target, false);
    }

    static boolean cast(ServerPlayer player, LivingEntity target, boolean ironArmour) {
        // Chooses between the Iron Armour and the Eight Trigrams technique.
        return cast(player, target, ironArmour ? BeastSealingTechnique.IRON_ARMOUR
            : BeastSealingTechnique.EIGHT_TRIGRAMS);
    }

    /** Shared validation and casting for the beast sealing techniques. */
    static boolean cast(ServerPlayer player, LivingEntity target,
            BeastSealingTechnique technique) {
        // This value is stored on the target so the drops handler can mark the item as an Iron
        // Armour seal.
        boolean ironArmour = technique.ironArmour;
        IPowerHolder holder = PowerManager.getPowerHandler(player)
            .map(h -> h.getPowerHolders().get(CHAKRA)).orElse(null);
        AbilityInstance ability = holder == null ? null : holder.getAbilities().get(technique.ability);
        // Dead or spectating players, and a missing or locked ability, fail with no message.
        if (!player.m_6084_() || player.m_5833_() || ability == null || !ability.isUnlocked())
            return false;
        // A cast with no target still spends chakra and starts the cooldown, then shows the seal
        // visual at the 12-block aim point and swings the main hand; it returns true.
        if (target == null) {
            long now = player.m_284548_().m_7654_().m_129783_().m_46467_();
            // Cooldowns are absolute game-time ticks: the ready key holds now + cooldown, and
            // casting is refused while that stored value is still ahead of now. A missing key
            // reads as 0 and never blocks.
            if (player.getPersistentData().m_128454_(technique.ready) > now) {
                return fail(player, "cooldown", technique);
            }
            EnergyBar chakra = holder.getEnergyBars().get("chakra");
            if (chakra == null || chakra.get() < technique.chakraCost) {
                return fail(player, "chakra", technique);
            }
            chakra.set(chakra.get() - technique.chakraCost);
            player.getPersistentData().m_128356_(technique.ready, now + technique.cooldown);
            Vec3 point = JutsuAim.point(player, 12);
            JutsuVisuals.send(player, JutsuVisuals.Shape.ONMYO_SEAL, point, point, 0xFFD16B, .8, 12);
            player.m_6674_(InteractionHand.MAIN_HAND);
            return true;
        }
        // Sealable Gedo Mazo bosses go to TenTailsSealing before any cost, cooldown or health
        // check here.
        if (target instanceof GedoMazoEntity boss && sealedItem(boss) != null)
            return TenTailsSealing.begin(player, boss, technique);
        // Each of these conditions sends the invalid message: another level, a dead target, an
        // unsealable target, a Wither with a positive m_31502_, a Warden immune to the player's
        // attack, health above the threshold, a target that is not the first sealable entity on
        // the player's 12-block look ray, or a non-Bijuu for Namikaze Zero. Example: with max
        // health 200 and a threshold of 0.25, health 51 fails and 50 passes.
        if (target.m_9236_() != player.m_9236_() || !target.m_6084_()
                || sealedItem(target) == null
                || target instanceof WitherBoss wither && wither.m_31502_() > 0
                || target instanceof Warden warden
                    && warden.m_6673_(player.m_269291_().m_269075_(player))
                // Re-aiming confirms the target is still in the player's line of sight.
                || target.m_21223_() > target.m_21233_() * technique.healthThreshold
                || aimedTarget(player) != target
                || (technique == BeastSealingTechnique.NAMIKAZE_ZERO
                    && GedoBijuu.fromEntity(target) == null)) {
            return fail(player, "invalid", technique);
        }
        // Refuse a Bijuu whose chakra is already held by existing seals or Gedo Mazo.
        GedoBijuu capturedBeast = GedoBijuu.fromStack(new ItemStack(sealedItem(target)));
        // Non-Bijuu items give null and skip this check. A refusal here sends its own message
        // rather than going through fail, and charges nothing.
        if (capturedBeast != null
                && BijuuChakraLedger.get(player.m_284548_()).total(capturedBeast) > 0) {
            player.m_5661_(Component.m_237113_(
                "This Bijuu's chakra already belongs to existing seals or Gedo Mazo."), true);
            return false;
        }
        long now = player.m_284548_().m_7654_().m_129783_().m_46467_();
        String cooldown = technique.ready;
        // Cooldown is checked before chakra, and both are checked only after the target passes, so
        // a failed attempt costs nothing.
        if (player.getPersistentData().m_128454_(cooldown) > now) {
            return fail(player, "cooldown", technique);
        }
        EnergyBar chakra = holder.getEnergyBars().get("chakra");
        if (chakra == null || chakra.get() < technique.chakraCost) {
            return fail(player, "chakra", technique);
        }
        // Chakra and cooldown are committed before the kill, and nothing later refunds them.
        chakra.set(chakra.get() - technique.chakraCost);
        player.getPersistentData().m_128356_(cooldown, now + technique.cooldown);
        if (technique == BeastSealingTechnique.NAMIKAZE_ZERO) {
            // Namikaze Zero also runs its barrage on the target before the kill.
            NamikazeZeroStyleSealing.barrage(player, target, 1, true);
        }
        // Marks the target so the drops event turns it into a sealed item.
        target.getPersistentData().m_128379_(SEALED, true);
        // The iron-armour flag is always written, true or false, so a stale value from an earlier
        // mark is overwritten.
        target.getPersistentData().m_128379_("galdetra:iron_armour_seal", ironArmour);
        // The kill is credited to the player first; then health is zeroed and death is triggered
        // with a player attack source, so the drops event sees the player as the source's entity.
        target.m_6598_(player);
        target.m_21153_(0.0F);
        target.m_6667_(player.m_269291_().m_269075_(player));
        player.m_284548_().m_8767_(ParticleTypes.f_123809_,
            target.m_20185_(), target.m_20186_() + 1, target.m_20189_(), 80, 1, 1, 1, .25);
        return true;
    }

    @SubscribeEvent
    public static void drops(LivingDropsEvent event) {
        LivingEntity target = event.getEntity();
        // Only marked targets are handled, and both flags are removed before any early return so
        // they cannot affect a later death.
        if (!target.getPersistentData().m_128471_(SEALED)) return;
        target.getPersistentData().m_128473_(SEALED);
        boolean ironArmour = target.getPersistentData().m_128471_("galdetra:iron_armour_seal");
        target.getPersistentData().m_128473_("galdetra:iron_armour_seal");
        // Gedo Mazo produces no sealed item here.
        if (target instanceof GedoMazoEntity) return;
        Item item = sealedItem(target);
        if (item != null) {
            ItemStack stack = new ItemStack(item);
            if (ironArmour) IronArmourSealing.setIronArmour(stack, true);
            // Husk Bosses are recorded in the chakra ledger as they are sealed into the item.
            HuskBoss boss = HuskBoss.fromStack(stack);
            // Husk bosses are registered with the ledger, and a zero chakra snapshot on the stack
            // means no item drops.
            if (boss != null && target.m_9236_() instanceof ServerLevel serverLevel) {
                BijuuChakraLedger.get(serverLevel).sealBoss(target, boss, stack);
                if (BijuuChakraLedger.snapshot(stack) == 0) return;
            }
            // A Bijuu item whose chakra reads 0 or less is not dropped.
            if (GedoBijuu.fromStack(stack) != null
                    && SealedTailedBeastItem.chakra(stack, target.m_9236_()) <= 0) return;
            // Remember which player sealed the Bijuu.
            if (GedoBijuu.fromStack(stack) != null
                    && event.getSource().m_7639_() instanceof ServerPlayer player) {
                // The sealer's UUID is recorded only when the killing source's entity is a server
                // player.
                BijuuChakraLedger.get(player.m_284548_()).remember(stack, player.m_20148_());
            }
            // The sealed item is added alongside the target's other drops, which stay in the list.
            event.getDrops().add(new ItemEntity(target.m_9236_(), target.m_20185_(), target.m_20186_(),
                target.m_20189_(), stack));
        }
    }

    /**
     * Always returns false, so callers can return its result directly.
     */
    private static boolean fail(ServerPlayer player, String reason, boolean ironArmour) {
        // Worked example: reason "cooldown" without iron armour gives the key
        // message.galdetra.eight_trigrams.cooldown.
        player.m_5661_(Component.m_237115_("message.galdetra."
            + (ironArmour ? "iron_armour." : "eight_trigrams.") + reason), true);
        return false;
    }

    /** Namikaze Zero uses its own failure messages; the other techniques share these. */
    private static boolean fail(ServerPlayer player, String reason, BeastSealingTechnique technique) {
        // Namikaze Zero failures go to NamikazeZeroStyleSealing.invalid; every other technique
        // picks its message key from its ironArmour flag.
        if (technique == BeastSealingTechnique.NAMIKAZE_ZERO) {
            return NamikazeZeroStyleSealing.invalid(player, reason);
        }
        return fail(player, reason, technique.ironArmour);
    }
}
