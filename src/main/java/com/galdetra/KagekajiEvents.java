/*
 * Summons and dismisses owner-bound chakra weapons. Each tick, tickAbilities removes stacks that
 * fail valid from the inventory and cursor. It then turns ability toggles into one-shot presses by
 * comparing each ability's state with a flag saved in the player's persistent data. Presses reach
 * activate, which cycles the stored weapon choice on crouch and otherwise calls forge;
 * activateMomoshiki does the same for a two-item set gated on another power. forge checks the hand
 * and chakra, stamps owner and expiry tags on a new stack and puts it in the main hand.
 */
package com.galdetra;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.threetag.palladium.power.energybar.EnergyBar;

public final class KagekajiEvents {
    public static final String ABILITY = "kagekaji";
    /**
     * Order matters: index i here is the choice passed to activate(player, i), which item(i) maps
     * to sword, spear, axe and shuriken.
     */
    public static final List<String> WEAPON_ABILITIES = List.of(
            "kagekaji_sword", "kagekaji_spear", "kagekaji_axe", "kagekaji_shuriken");

    /**
     * Persistent-data keys for the selected weapon index, the last seen state of the base ability,
     * and the selected Momoshiki item.
     */
    private static final String CHOICE = "galdetra:kagekaji_choice";
    private static final String PRESSED = "galdetra:kagekaji_pressed";
    private static final String MOMOSHIKI_CHOICE =
            "galdetra:momoshiki_chakra_weapon_choice";
    static final int COST = 80;
    /**
     * Lifetime in ticks: 20 per second times 30 gives 600. A weapon forged at game time 1000 stops
     * being valid at 1600.
     */
    static final int DURATION = 20 * 30;

    private KagekajiEvents() {}

    /**
     * Requires a living, present, non-spectator player whom MangekyoEyes allows this ability;
     * valid and both activate overloads depend on it.
     */
    static boolean available(ServerPlayer player) {
        return player.m_6084_() && !player.m_213877_() && !player.m_5833_()
                && MangekyoEyes.allowed(player, RaiMangekyoEvents.POWER, ABILITY);
    }

    static int choice(ServerPlayer player) {
        // floorMod keeps the index in 0 to 3 even for a negative stored value, so -1 gives 3
        // (shuriken). An absent key reads as 0 (sword).
        return Math.floorMod(player.getPersistentData().m_128451_(CHOICE), 4);
    }

    static void tickAbilities(ServerPlayer player) {
        // Runs before the availability check, so weapons still expire and vanish while the ability
        // is unavailable.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_41720_() instanceof RaiChakraWeaponItem && !valid(player, stack)) {
                stack.m_41764_(0);
            }
        }
        // An invalid weapon held on the cursor is removed as well.
        ItemStack carried = player.f_36096_.m_142621_();
        if (carried.m_41720_() instanceof RaiChakraWeaponItem && !valid(player, carried)) {
            player.f_36096_.m_142503_(ItemStack.f_41583_);
        }
        // Clearing the saved press flags while unavailable means an ability already switched on
        // counts as a fresh press once it becomes available again.
        if (!available(player)) {
            player.getPersistentData().m_128473_(PRESSED);
            WEAPON_ABILITIES.forEach(id -> player.getPersistentData().m_128473_("galdetra:kagekaji_pressed_" + id));
            return;
        }
        for (int i = 0; i < WEAPON_ABILITIES.size(); i++) {
            String ability = WEAPON_ABILITIES.get(i);
            String key = "galdetra:kagekaji_pressed_" + ability;
            boolean pressed = SharinganEvents.isAbilityEnabled(
                    player, RaiMangekyoEvents.POWER, ability);
            // Edge detection: activate runs only when the state changes from off to on, not on
            // every tick the ability stays enabled.
            boolean wasPressed = player.getPersistentData().m_128471_(key);
            player.getPersistentData().m_128379_(key, pressed);
            if (pressed && !wasPressed) activate(player, i);
        }
        // The base ability summons the currently selected weapon.
        boolean pressed = SharinganEvents.isAbilityEnabled(
                player, RaiMangekyoEvents.POWER, ABILITY);
        boolean wasPressed = player.getPersistentData().m_128471_(PRESSED);
        player.getPersistentData().m_128379_(PRESSED, pressed);
        if (pressed && !wasPressed) activate(player);
    }

    /**
     * A stack is valid only if it is a chakra weapon whose source is still usable: the Golden
     * Rinnegan power for Momoshiki weapons, available otherwise. It must also carry an owner UUID
     * equal to this player's, and the game time must be before its expiry. A stack with no tag
     * fails.
     */
    static boolean valid(ServerPlayer player, ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return stack.m_41720_() instanceof RaiChakraWeaponItem weapon && (weapon.momoshiki()
                ? SharinganPowerProvider.activePowers(player).contains(GoldenRinneganEvents.POWER)
                : available(player)) && tag != null
                && tag.m_128403_("KagekajiOwner")
                && player.m_20148_().equals(tag.m_128342_("KagekajiOwner"))
                && player.m_284548_().m_46467_() < tag.m_128454_("KagekajiExpires");
    }

    static void activate(ServerPlayer player) {
        if (!available(player)) return;
        // Crouching cycles the choice instead of summoning, wrapping 3 to 0, and shows the new
        // weapon's name on the action bar.
        if (player.m_6144_()) {
            int next = (choice(player) + 1) % 4;
            player.getPersistentData().m_128405_(CHOICE, next);
            player.m_5661_(Component.m_237113_("Kagekaji: ")
                    .m_7220_(item(next).m_41466_()), true);
            return;
        }
        activate(player, choice(player));
    }

    static void activate(ServerPlayer player, int choice) {
        // Out-of-range choices are ignored rather than clamped.
        if (!available(player) || choice < 0 || choice >= WEAPON_ABILITIES.size()) return;
        forge(player, item(choice), false);
    }

    /**
     * Returns false when the Golden Rinnegan power is inactive or the ability id is unknown.
     * Otherwise it returns true for a crouch toggle, or forge's result. The axe and staff
     * abilities pick fixed items, while momoshiki_chakra_weapons uses the stored choice, which
     * crouching flips between 0 and 1 without summoning.
     */
    static boolean activateMomoshiki(ServerPlayer player, String ability) {
        if (!SharinganPowerProvider.activePowers(player).contains(GoldenRinneganEvents.POWER)) return false;
        int choice;
        switch (ability) {
            case "momoshiki_chakra_axe" -> choice = 0;
            case "momoshiki_chakra_staff" -> choice = 1;
            case "momoshiki_chakra_weapons" -> {
                choice = Math.floorMod(
                        player.getPersistentData().m_128451_(MOMOSHIKI_CHOICE),
                        2);
                if (player.m_6144_()) {
                    choice = (choice + 1) % 2;
                    player.getPersistentData().m_128405_(MOMOSHIKI_CHOICE, choice);
                    player.m_5661_(Component.m_237113_("Momoshiki: ")
                            .m_7220_(momoshikiItem(choice).m_41466_()), true);
                    return true;
                }
            }
            default -> {
                return false;
            }
        }
        return forge(player, momoshikiItem(choice), true);
    }

    /**
     * Splits the two weapon sets by the item's momoshiki flag, so clearing one set leaves the
     * other alone.
     */
    private static boolean sameSource(ItemStack stack, boolean required) {
        return stack.m_41720_() instanceof RaiChakraWeaponItem weapon
                && weapon.momoshiki() == required;
    }

    private static void clearSource(Player player, boolean required) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (sameSource(player.m_150109_().m_8020_(i), required)) {
                player.m_150109_().m_6836_(i, ItemStack.f_41583_);
            }
        }
        if (sameSource(player.f_36096_.m_142621_(), required)) {
            player.f_36096_.m_142503_(ItemStack.f_41583_);
        }
    }

    /**
     * Removes every Momoshiki weapon from inventory and cursor and leaves Kagekaji weapons in
     * place.
     */
    public static void clearMomoshiki(Player player) {
        clearSource(player, true);
    }

    private static boolean forge(ServerPlayer player, Item item, boolean momoshiki) {
        // Using the ability while holding the same item dismisses it; no chakra is returned.
        if (player.m_21205_().m_150930_(item)) {
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            return true;
        }
        String label = momoshiki ? "Momoshiki" : "Kagekaji";
        // Any unrelated item blocks summoning, but a weapon of the same set may be replaced.
        if (!player.m_21205_().m_41619_()
                && !sameSource(player.m_21205_(), momoshiki)) {
            player.m_5661_(Component.m_237113_(
                    label + ": empty your main hand to summon a weapon."), true);
            return false;
        }
        // Momoshiki weapons take their cost from JutsuMastery with 80 as the base; Kagekaji
        // weapons always cost 80.
        int cost = momoshiki
                ? JutsuMastery.cost(player, GoldenRinneganEvents.POWER.toString(),
                        "momoshiki_chakra_weapons", COST)
                : COST;
        EnergyBar chakra = NormalChakra.get(player);
        if (chakra == null || chakra.get() < cost) {
            player.m_5661_(Component.m_237113_(
                    label + " requires " + cost + " chakra."), true);
            return false;
        }
        // Old weapons of this set are cleared before the new stack goes into the hand. The new
        // stack is therefore not itself removed, and it is the only one of its set left.
        clearSource(player, momoshiki);
        ItemStack stack = new ItemStack(item);
        stack.m_41784_().m_128362_("KagekajiOwner", player.m_20148_());
        stack.m_41784_().m_128356_("KagekajiExpires",
                player.m_284548_().m_46467_() + DURATION);
        // Unbreakable keeps the weapon from losing durability during its 30-second life.
        stack.m_41784_().m_128379_("Unbreakable", true);
        // Chakra is taken only after every check has passed.
        chakra.set(chakra.get() - cost);
        if (momoshiki) {
            JutsuMastery.performed(player, GoldenRinneganEvents.POWER,
                    "momoshiki_chakra_weapons");
        }
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        player.m_284548_().m_8767_(GaldeTra.CRIMSON_TRAIL.get(),
                player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 24,
                0.3D, 0.3D, 0.3D, 0.08D);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12516_,
                SoundSource.PLAYERS, 0.8F, 1.4F);
        return true;
    }

    /**
     * Any choice other than 1 gives the axe, matching the 0 that momoshiki_chakra_axe uses.
     */
    static Item momoshikiItem(int choice) {
        return choice == 1 ? GaldeTra.MOMOSHIKI_CHAKRA_STAFF.get()
                : GaldeTra.MOMOSHIKI_CHAKRA_AXE.get();
    }

    /**
     * Any choice outside 1 to 3 falls back to the sword.
     */
    static Item item(int choice) {
        return switch (choice) {
            case 1 -> GaldeTra.RAI_SPEAR.get();
            case 2 -> GaldeTra.RAI_AXE.get();
            case 3 -> GaldeTra.RAI_SHURIKEN.get();
            default -> GaldeTra.RAI_SWORD.get();
        };
    }
}
