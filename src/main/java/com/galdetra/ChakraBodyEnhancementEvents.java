/*
 * Runs the chakra body enhancement power on the server side. Each player tick grants the power
 * unless it was removed by command. Once the power's holder exists, the tick turns bought or
 * unlocked ability tiers into health, armor, toughness and agility modifiers. Every tier lookup
 * goes through the holder stored under POWER, where tier 1 is the bare ability id and tier n adds
 * the suffix _n. A respawn flag in persistent data waits until the vitality tiers are unlocked
 * again, then fully heals the player. Qualifying player hits gain the jutsu strength bonus, and
 * joining a level strips modifiers left by older effect setups.
 */
package com.galdetra;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ChakraBodyEnhancementEvents {
    /**
     * Persistent-data key set on respawn and cleared by the first tick that finds vitality
     * restored.
     */
    private static final String RESPAWN_HEAL = "galdetra:respawn_full_health";

    /**
     * Id of the power whose holder carries every tiered ability read in this class.
     */
    static final ResourceLocation POWER = new ResourceLocation("galdetra", "chakra_body_enhancement");
    /**
     * Fixed ids let modifier and applyVitality find their own modifier each tick and replace it,
     * so the modifiers never stack.
     */
    private static final UUID VITALITY_MODIFIER_ID = UUID.fromString("32b6ea7f-fac8-43dc-a088-2b6ecbf926fa");
    /**
     * Only ever removed, when a player joins a level; nothing here adds it.
     */
    private static final UUID RETIRED_MELEE_MODIFIER = UUID.fromString("0d8b9e46-a9ad-44e2-85af-06f573450138");
    private static final UUID ARMOR_ID = UUID.fromString("05e8906a-e035-4c4d-85c3-e051bfe3af8b");
    private static final UUID TOUGHNESS_ID = UUID.fromString("3144d9a2-e57a-438d-ae44-3a52fb8b19d8");
    private static final UUID AGILITY_ID = UUID.fromString("6958ed30-96a5-4215-9fc3-f3f213f34708");

    /**
     * Index tier-1 holds the value for the ability with that tier number, and each table's length
     * caps how many tiers are checked; for example, vitality_3 as the last bought tier gives
     * VITALITY[2] = 40.
     */
    private static final double[] VITALITY = {10, 20, 40, 60, 80, 130, 190, 280, 400, 580, 780, 980};
    private static final double[] RESERVES = {1500, 2000, 3000, 4000, 5000, 7500, 10000, 15000, 20000, 30000, 40000, 50000};
    private static final double[] DASH = {3, 3.6, 4.2, 4.8, 5.4, 6};
    private static final double[] JUTSU_STRENGTH = {2, 4, 7, 10, 14, 19, 24, 29};
    private static final double[] ARMOR = {2, 4, 6, 8, 10, 12, 15, 18};
    private static final double[] TOUGHNESS = {0, 0, 2, 2, 4, 4, 6, 8};
    private static final double[] AGILITY = {0.05, 0.10, 0.15, 0.20, 0.25};

    private ChakraBodyEnhancementEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        Player player = event.player;
        // Acts only in the END phase and off the client, so the attributes change once per tick on
        // the server.
        if (event.phase != TickEvent.Phase.END || player.m_9236_().f_46443_) return;

        grantStartingPower(player);
        // While the power is held but its holder is not built, purchasedTierValue would return 0
        // and applyVitality would strip the bonus and clamp health, so the tick stops here until
        // the tier data is back.
        if (isRestoringUpgrades(player)) return;

        // Vitality counts bought tiers, while armor, toughness and agility below count unlocked
        // tiers through tierValue.
        applyVitality(player, getVitalityBonus(player));
        // The full heal waits until every bought vitality tier is unlocked again, so health is set
        // to a maximum that already includes the bonus.
        if (player.getPersistentData().m_128471_(RESPAWN_HEAL) && vitalityRestored(player)) {
            player.getPersistentData().m_128473_(RESPAWN_HEAL);
            if (player.m_6084_()) player.m_21153_(player.m_21233_());
        }
        TransformationStats.refresh(player);
        // Armor and toughness share the body_resilience tiers: if body_resilience_3 is the highest
        // unlocked, armor gets 6 and toughness 2, and with none unlocked both values are 0, which
        // removes the modifiers.
        modifier(player.m_21051_(Attributes.f_22284_), ARMOR_ID, "chakra_body_armor", tierValue(player, "body_resilience", ARMOR, 0), AttributeModifier.Operation.ADDITION);
        modifier(player.m_21051_(Attributes.f_22285_), TOUGHNESS_ID, "chakra_body_toughness", tierValue(player, "body_resilience", TOUGHNESS, 0), AttributeModifier.Operation.ADDITION);
        // MULTIPLY_BASE scales the attribute's base value, so tier 3 at 0.15 adds 15% of it.
        modifier(player.m_21051_(Attributes.f_22279_), AGILITY_ID, "chakra_body_agility", tierValue(player, "shinobi_agility", AGILITY, 0), AttributeModifier.Operation.MULTIPLY_BASE);
    }

    /**
     * Returns 2.2 when no ninja_dash tier is unlocked, otherwise the highest unlocked tier's
     * value, such as 3 for tier 1.
     */
    static double getDashStrength(Player player) { return tierValue(player, "ninja_dash", DASH, 2.2); }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        // A respawn after the End is conquered is skipped, so only ordinary respawns queue the
        // full heal.
        if (!event.getEntity().m_9236_().f_46443_ && !event.isEndConquered())
            event.getEntity().getPersistentData().m_128379_(RESPAWN_HEAL, true);
    }

    /**
     * True when the flagged heal may run: the bought vitality tiers are unlocked again, or the
     * player does not have the power at all.
     */
    private static boolean vitalityRestored(Player player) {
        IPowerHolder holder = PowerManager.getPowerHandler(player)
                .map(h -> h.getPowerHolders().get(POWER)).orElse(null);
        // With no holder, the heal proceeds only if the power is absent; if the power is held but
        // its holder is missing, the check keeps waiting.
        if (holder == null) return !SuperpowerUtil.hasSuperpower(player, POWER);

        for (int tier = 1; tier <= VITALITY.length; tier++) {
            AbilityInstance ability = holder.getAbilities().get("vitality" + (tier == 1 ? "" : "_" + tier));
            // Tiers are walked in order: the first unbought tier ends the check as restored, and a
            // bought tier not yet unlocked means restoring is still under way; with vitality and
            // vitality_2 both bought and unlocked and vitality_3 unbought, the result is true.
            if (ability == null || !Boolean.TRUE.equals(ability.getProperty(BuyableCondition.BOUGHT))) return true;
            if (!ability.isUnlocked()) return false;
        }
        return true;
    }

    static double jutsuStrengthBonus(Player player) { return tierValue(player, "jutsu_strength", JUTSU_STRENGTH, 0); }

    @SubscribeEvent
    public static void playerJoined(EntityJoinLevelEvent event) {
        // Only server-side joins of players are handled.
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof Player player)) return;
        // Strips legacy attribute modifiers tied to each listed effect every time the player
        // enters a level, not only on first login.
        for (MobEffect effect : List.of(GaldeTra.CURSED_SEAL_HEAVEN.get(), GaldeTra.EIGHT_GATES_EFFECT.get(), KaguyaKarma.STAGE_ONE.get(),
                ShinobiTacticsCombat.PARTIAL_GROWTH.get(), ShinobiTacticsCombat.SUPER_GROWTH.get(), ShinobiTacticsCombat.BEAST_POSTURE.get(),
                ShinobiTacticsCombat.BUTTERFLY_CHAKRA.get())) PlayerTransformationEffect.removeLegacyAttributes(player, effect);
        AttributeInstance damage = player.m_21051_(Attributes.f_22281_);
        // Removal goes by id, so a player who never had this modifier is unaffected.
        if (damage != null) damage.m_22120_(RETIRED_MELEE_MODIFIER);
        // Drops a retired flag from the nested PlayerPersisted compound; if that compound is
        // missing, the lookup yields an empty one and nothing changes.
        player.getPersistentData().m_128469_("PlayerPersisted").m_128473_("galdetra:strength_split_v1");
    }

    // Grants a jutsu strength tier for every purchased physical strength tier in saved ability data.
    public static void restoreCombinedStrength(CompoundTag saved) {
        // An existing jutsu_strength entry means the data was already converted, so nothing is
        // overwritten.
        if (saved.m_128441_("jutsu_strength")) return;
        String bought = BuyableCondition.BOUGHT.getKey();
        for (int tier = 1; tier <= JUTSU_STRENGTH.length; tier++) {
            String suffix = tier == 1 ? "" : "_" + tier;
            // Copying stops at the first physical_strength tier without the bought flag; with
            // physical_strength and physical_strength_2 bought, only jutsu_strength and
            // jutsu_strength_2 are written, and at most eight tiers are copied.
            if (!saved.m_128469_("physical_strength" + suffix).m_128471_(bought)) break;
            CompoundTag purchase = new CompoundTag();
            purchase.m_128379_(bought, true);
            saved.m_128365_("jutsu_strength" + suffix, purchase);
        }
    }

    /**
     * LOW priority makes this run after listeners of higher priority, so the flat bonus is added
     * to the amount they leave.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void jutsuDamage(LivingHurtEvent event) {
        // Requires the server side, a positive amount and a player as the source's causing entity.
        if (event.getEntity().m_9236_().f_46443_ || event.getAmount() <= 0F
                || !(event.getSource().m_7639_() instanceof Player player)) return;
        DamageSource source = event.getSource();
        Entity direct = source.m_7640_();
        // The first damage type counts as jutsu whatever the direct entity is; the other four
        // count only when the player is the direct entity; tagged projectiles always count.
        boolean jutsu = source.m_276093_(DamageTypes.f_268530_) || (direct == player && (source.m_276093_(DamageTypes.f_268631_)
                || source.m_276093_(DamageTypes.f_268515_))) || (direct == player && (source.m_276093_(DamageTypes.f_268425_)
                || source.m_276093_(DamageTypes.f_268448_))) || JutsuMastery.isTaggedProjectile(direct);
        // Any projectile registered under the "galdetra" namespace counts as jutsu, except
        // shuriken and Flying Raijin kunai.
        if (direct instanceof Projectile
                && !(direct instanceof ShurikenEntity) && !(direct instanceof FlyingRaijinKunaiEntity)) {
            // The projectile's entity type is looked up in the Forge registry, and only the
            // namespace of its id is compared.
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(direct.m_6095_());
            jutsu |= id != null && "galdetra".equals(id.m_135827_());
        }
        // Flat addition: with jutsu_strength_3 the highest unlocked tier, a qualifying 5-point hit
        // becomes 12.
        if (jutsu) event.setAmount(event.getAmount() + (float) jutsuStrengthBonus(player));
    }

    /**
     * Searches from the highest tier down and returns the first unlocked one, so gaps are
     * tolerated: if only tier 4 is unlocked, the result is tiers[3]; if none is unlocked, base is
     * returned.
     */
    private static double tierValue(Player player, String id, double[] tiers, double base) {
        for (int tier = tiers.length; tier >= 1; tier--)
            if (isUnlocked(player, id + (tier == 1 ? "" : "_" + tier))) return tiers[tier - 1];
        return base;
    }

    private static void modifier(AttributeInstance attribute, UUID id, String name, double value,
                                 AttributeModifier.Operation operation) {
        if (attribute == null) return;
        AttributeModifier existing = attribute.m_22111_(id);
        // A modifier whose amount or operation differs is removed and re-added with the new value,
        // while a matching one is left alone, so ticks with unchanged tiers do not touch the
        // attribute.
        if (existing != null && (existing.m_22218_() != value || existing.m_22217_() != operation)) {
            attribute.m_22120_(id);
            existing = null;
        }
        // A value of 0 means no modifier at all rather than a zero-amount one.
        if (value != 0 && existing == null)
            attribute.m_22125_(new AttributeModifier(id, name, value, operation));
        else if (value == 0 && existing != null) attribute.m_22120_(id);
    }

    private static void grantStartingPower(Player player) {
        // A player whose power was taken away by command is not given it back.
        if (!SuperpowerUtil.hasSuperpower(player, POWER) && !CommandPowerRemoval.isRemoved(player, POWER)) SuperpowerUtil.addSuperpower(player, POWER);
    }

    /**
     * False if the power handler, the holder or the ability is missing.
     */
    static boolean isUnlocked(Player player, String abilityId) {
        return PowerManager.getPowerHandler(player)
                .map(h -> h.getPowerHolders().get(POWER))
                .map(h -> h.getAbilities().get(abilityId))
                .map(AbilityInstance::isUnlocked)
                .orElse(false);
    }

    /**
     * True while the player has the power but its holder is not yet present, which is the window
     * where the tick must leave the modifiers alone.
     */
    static boolean isRestoringUpgrades(Player player) {
        return SuperpowerUtil.hasSuperpower(player, POWER) && PowerManager.getPowerHandler(player)
                .map(h -> h.getPowerHolders().get(POWER)).orElse(null) == null;
    }

    /**
     * Walks tiers upward and stops at the first one not bought, returning the last bought tier's
     * value, so a gap ends the count; with chakra_reserves and chakra_reserves_2 bought and
     * chakra_reserves_3 not, the result is 2000.
     */
    private static double purchasedTierValue(Player player, String id, double[] tiers, double base) {
        IPowerHolder holder = PowerManager.getPowerHandler(player).map(h -> h.getPowerHolders().get(POWER)).orElse(null);
        if (holder == null) return base;
        double value = base;
        for (int tier = 1; tier <= tiers.length; tier++) {
            AbilityInstance ability = holder.getAbilities().get(id + (tier == 1 ? "" : "_" + tier));
            if (ability == null || !Boolean.TRUE.equals(ability.getProperty(BuyableCondition.BOUGHT))) break;
            value = tiers[tier - 1];
        }
        return value;
    }

    private static double getVitalityBonus(Player player) { return purchasedTierValue(player, "vitality", VITALITY, 0); }
    /**
     * -1 means no reserves tier is bought or there is no holder; the int cast truncates the table
     * value.
     */
    static int getChakraMaximum(Player player) { return (int) purchasedTierValue(player, "chakra_reserves", RESERVES, -1); }

    static TransformationStats.Bonuses otherFormBonuses(Player player, TransformationStats.Bonuses forms) {
        // The Eight Gates, cursed seal and Kaguya stage values each contribute a quarter of their
        // number; for example, stage 2 gives .5.
        forms = forms.with(.25 * EightGates.active(player)).with(.25 * CursedSealHeaven.stage(player)).with(.25 * KaguyaKarma.stage(player));
        // The growth forms are exclusive and checked from strongest to weakest, so super growth at
        // .75 wins over beast posture at .5 and partial growth at .25.
        if (player.m_21023_(ShinobiTacticsCombat.SUPER_GROWTH.get())) forms = forms.with(.75);
        else if (player.m_21023_(ShinobiTacticsCombat.BEAST_POSTURE.get())) forms = forms.with(.5);
        else if (player.m_21023_(ShinobiTacticsCombat.PARTIAL_GROWTH.get())) forms = forms.with(.25);
        if (player.m_21023_(ShinobiTacticsCombat.BUTTERFLY_CHAKRA.get())) forms = forms.with(.5);
        if (player.m_21023_(GaldeTra.CREATION_REBIRTH_ACTIVE.get())) forms = forms.with(.5);
        if (KokuganTechniques.small(player)) forms = forms.with(.5);
        if (LightningReleaseJutsus.chakraModeActive(player)) forms = forms.with(.5);
        if (FiftyJutsuEvents.chakraModeActive(player)) forms = forms.with(.5);
        if (RaimeiJutsus.armored(player)) forms = forms.with(.5);
        if (KokuyoJutsus.armored(player)) forms = forms.with(.5);
        if (EarthReleaseJutsus.hardeningActive(player)) forms = forms.with(.5);
        // The accumulated bonuses pass through HundredJutsuEvents.armorFormBonuses before they are
        // returned.
        return HundredJutsuEvents.armorFormBonuses(player, forms);
    }
    /**
     * Same replace-or-keep logic as modifier, but only the amount is compared because the
     * operation is always ADDITION; a bonus of 0 or less removes the modifier.
     */
    private static void applyVitality(Player player, double bonusHealth) {
        AttributeInstance health = player.m_21051_(Attributes.f_22276_);
        if (health == null) return;
        AttributeModifier current = health.m_22111_(VITALITY_MODIFIER_ID);
        if (current != null && current.m_22218_() != bonusHealth) {
            health.m_22120_(VITALITY_MODIFIER_ID);
            current = null;
        }
        if (bonusHealth > 0 && current == null)
            health.m_22125_(new AttributeModifier(VITALITY_MODIFIER_ID, "galdetra.chakra_body_vitality",
                    bonusHealth, AttributeModifier.Operation.ADDITION));
        else if (bonusHealth <= 0 && current != null) health.m_22120_(VITALITY_MODIFIER_ID);
        // After the maximum drops, such as when vitality tiers are lost, current health is cut
        // down to the new maximum.
        if (player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_());
    }
}
