/*
 * Tracks bought Susanoo stages as a bit mask, where bit i is the stage at index i of ABILITIES.
 * Bit 1, the rib cage, is always reported as owned; bits 2 to 4 are purchasable. stage maps an
 * ability reference to its index. The purchase checks require the previous stage to be owned and
 * this one not. purchase takes the price, saves the mask under PlayerPersisted and refreshes.
 * refresh runs every server tick and syncs the saved mask with the abilities' BOUGHT properties in
 * both directions; clone copies the mask to the new player entity.
 */
package com.galdetra;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.condition.ConditionSerializer;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.util.context.DataContext;
import net.threetag.palladium.util.property.SyncType;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class SusanooUnlocks {
    private static final String SAVED = "galdetra:susanoo_purchased_stages";
    /**
     * Index 0 is a placeholder so positions match stage numbers and mask bits. The lookup loop
     * starts at 1, so the empty entry never matches.
     */
    public static final String[] ABILITIES = {"", "susanoo_rib_cage", "skeletal_susanoo", "full_susanoo", "perfect_susanoo"};
    /**
     * Experience levels needed per stage in the menu check, for example 20 levels for full_susanoo
     * at index 3.
     */
    public static final int[] LEVEL_COSTS = {0, 0, 10, 20, 30};

    private SusanooUnlocks() {}

    /**
     * Returns 0 for references outside the galdetra namespace, for powers that are not
     * mangekyo, Rinnegan or Susanoo, and for unlisted ability ids.
     */
    public static int stage(AbilityReference reference) {
        ResourceLocation power = reference.powerId();
        if (power == null || !power.m_135827_().equals("galdetra")
            || (!power.m_135815_().endsWith("mangekyo_sharingan")
                && !SharinganPowerProvider.isRinnegan(power)
                && !power.equals(SusanooPower.ID))) {
            return 0;
        }
        // For example, "skeletal_susanoo" returns 2 and "perfect_susanoo" returns 4.
        for (int i = 1; i < ABILITIES.length; i++) if (ABILITIES[i].equals(reference.abilityId())) return i;
        return 0;
    }

    public static int mask(Player player) {
        if (player.m_9236_().f_46443_) {
            // The client reads a separate menu tag instead of the saved one; bit 1 is still forced
            // on.
            return player.getPersistentData().m_128451_("galdetra:menu_susanoo_stages") | 0b10;
        }
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        // Masking with 0b11100 keeps only the purchasable bits 2 to 4 and drops any stray bits in
        // the saved value.
        int mask = persisted.m_128451_(SAVED) & 0b11100;
        // This tag unlocks every purchasable stage.
        if (player.m_19880_().contains("galdetra_perfect_susanoo_unlocked")) mask = 0b11100;
        return mask | 0b10;
    }

    private static void save(Player player, int mask) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        // The mask is trimmed to bits 2 to 4 on write as well as on read.
        persisted.m_128405_(SAVED, mask & 0b11100);
        // The compound is put back because the getter returns a fresh, unattached tag when none
        // exists, which would otherwise lose the write.
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    /** Checks a stage purchase against a given owned-stage mask and level count. */
    public static boolean canPurchaseFromMenu(AbilityConfiguration configuration, int owned, int levels) {
        int stage = stage(configuration.getReference());
        // Example: with owned 0b00110 (stages 1 and 2), stage 3 passes if bit 3 is clear, bit 2 is
        // set and levels is at least 20. Stage 4 fails because bit 3 is clear.
        return stage >= 2 && configuration.isBuyable() && (owned & (1 << stage)) == 0
            && (owned & (1 << (stage - 1))) != 0 && levels >= LEVEL_COSTS[stage];
    }

    public static boolean canPurchase(Player player, AbilityInstance ability) {
        int stage = stage(ability.getReference());
        if (stage < 2 || !SusanooPower.available(player)) return false;
        if ((mask(player) & (1 << stage)) != 0) return false;
        if ((mask(player) & (1 << (stage - 1))) == 0) return false;
        BuyableCondition price = ability.getConfiguration().findBuyCondition();
        // The buy condition is checked on its own through isAvailable and filtered out of the
        // list, so every other unlocking condition must still pass.
        return price != null && price.isAvailable(player) && ConditionSerializer.checkConditions(ability.getConfiguration().getUnlockingConditions().stream().filter(c -> !((Object) c instanceof BuyableCondition)).toList(), DataContext.forAbility(player, ability));
    }

    public static boolean purchase(Player player, AbilityInstance ability) {
        if (player.m_9236_().f_46443_ || ability.getHolder().getEntity() != player) return false;
        // Refreshing first folds any BOUGHT flags into the mask before the ownership checks.
        refresh(player);
        if (!canPurchase(player, ability)) return false;
        // Only the instance the player currently holds can be bought.
        AbilityInstance current = ability.getReference().getEntry(player);
        if (current != ability) return false;
        // If taking the price fails, nothing is saved.
        if (!ability.getConfiguration().findBuyCondition().takeFromEntity(player)) return false;
        // The second refresh sets and syncs BOUGHT on the matching ability now that its bit is
        // saved.
        save(player, mask(player) | (1 << stage(ability.getReference())));
        refresh(player);
        return true;
    }

    public static void refresh(Player player) {
        if (player.m_9236_().f_46443_) return;
        PowerManager.getPowerHandler(player).ifPresent(handler -> {
            int owned = mask(player);
            for (IPowerHolder holder : handler.getPowerHolders().values()) {
                for (AbilityInstance ability : holder.getAbilities().values()) {
                    int stage = stage(ability.getReference());
                    // Only abilities with the BOUGHT property registered are read, and only stages
                    // 2 and up count.
                    if (stage >= 2 && ability.getPropertyManager().isRegistered(BuyableCondition.BOUGHT)
                        && (boolean) ability.getProperty(BuyableCondition.BOUGHT)) {
                        owned |= 1 << stage;
                    }
                }
            }
            // Saves only when the stored value differs from the merged mask, so a steady state
            // writes nothing each tick.
            if (player.getPersistentData().m_128469_("PlayerPersisted").m_128451_(SAVED)
                != (owned & 0b11100)) save(player, owned);
            for (IPowerHolder holder : handler.getPowerHolders().values()) {
                for (AbilityInstance ability : holder.getAbilities().values()) {
                    int stage = stage(ability.getReference());
                    if (stage < 2 || (owned & (1 << stage)) == 0
                        || !ability.getPropertyManager().isRegistered(BuyableCondition.BOUGHT)
                        || (boolean) ability.getProperty(BuyableCondition.BOUGHT)) continue;
                    // Marks a stage the mask owns as bought and syncs that property to this player
                    // alone.
                    ability.setUniqueProperty(BuyableCondition.BOUGHT, true);
                    ability.syncProperty(BuyableCondition.BOUGHT, player, SyncType.SELF);
                }
            }
        });
    }

    /**
     * Fires on both sides at the end phase; refresh itself returns early on the client.
     */
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) refresh(event.player);
    }

    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        // Reads the original entity's mask, including any tag-granted stages, and saves it on the
        // new entity.
        save(event.getEntity(), mask(event.getOriginal()));
    }
}
