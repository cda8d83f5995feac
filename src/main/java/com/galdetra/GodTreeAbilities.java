/*
 * Turns the two god-tree abilities of the ten_tails_jinchuriki power into one-shot casts for
 * server players linked to a Ten-Tails source. Each end-phase player tick first syncs
 * ABSORBED_TAG, then compares each ability's unlocked-and-enabled state with the PRESSED set, so
 * cast runs only on the tick an ability turns on. Logout, dimension change and server stop drop
 * that set so a stale entry cannot swallow the next press. cast gates on source, action id, a
 * per-action cooldown and chakra, then manifests or absorbs and charges chakra only on success.
 */
package com.galdetra;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class GodTreeAbilities {
    public static final String POWER = "ten_tails_jinchuriki";
    public static final String ABSORBED_TAG = "galdetra_god_tree_absorbed";
    private static final List<String> ACTIONS = List.of("manifest_god_tree", "absorb_god_tree");
    /**
     * Per player UUID, the ability ids that were seen enabled on the previous tick; entries are
     * always drawn from ACTIONS.
     */
    private static final Map<UUID, Set<String>> PRESSED = new HashMap<>();

    private GodTreeAbilities() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // Runs before the source check so a player who has lost the source still gets the tag
        // cleared.
        restoreAbsorbed(player);
        if (TenTailsSourceState.sourceForJinchuriki(player) == null) {
            // Forgetting the pressed state means an ability that is already enabled when a source
            // is regained fires on the first tick.
            PRESSED.remove(player.m_20148_());
            return;
        }
        IPowerHolder holder = FiftyJutsuEvents.holder(player, POWER);
        Set<String> pressed = PRESSED.computeIfAbsent(player.m_20148_(), ignored -> new HashSet<>());
        // Cast once on the rising edge of each enabled ability.
        for (String id : ACTIONS) {
            AbilityInstance ability = holder == null ? null : holder.getAbilities().get(id);
            boolean down = ability != null && ability.isUnlocked() && ability.isEnabled();
            // add returns false while the id is still held, so holding an ability casts once; the
            // id stays held even when cast fails, so a retry needs the ability turned off and on
            // again.
            if (down && pressed.add(id)) {
                cast(player, id);
            }
            if (!down) {
                pressed.remove(id);
            }
        }
    }

    public static boolean cast(ServerPlayer player, String id) {
        UUID source = TenTailsSourceState.sourceForJinchuriki(player);
        if (source == null || !ACTIONS.contains(id) || !player.m_20194_().m_18695_()) {
            return false;
        }
        long now = player.m_284548_().m_46467_();
        String cooldown = "galdetra:shinju_cooldown_" + id;
        // The cooldown key stores an absolute game time, and the cast is refused until the current
        // game time reaches it.
        if (player.getPersistentData().m_128454_(cooldown) > now) {
            return false;
        }
        int cost = JutsuMastery.cost(player, POWER, id,
                id.equals("manifest_god_tree") ? GodTreeBalance.MANIFEST_COST : GodTreeBalance.ABSORB_COST);
        EnergyBar chakra = NormalChakra.get(player);
        // The amount is checked through YachihokoJutsus.available but taken from the NormalChakra
        // bar at the end.
        if (chakra == null || YachihokoJutsus.available(player) < cost) {
            return fail(player, "Not enough chakra (" + cost + " required).");
        }
        boolean success;
        if (id.equals("manifest_god_tree")) {
            CompoundTag data = TenTailsSourceState.read(player.m_284548_(), source);
            if (data.m_128403_("Tree")) {
                return fail(player, "Your Ten-Tails source already has an active God Tree.");
            }
            if (data.m_128471_("FruitHarvested")) {
                return fail(player, "This source's Chakra Fruit has already been harvested. Its God Tree cannot be manifested again.");
            }
            // This 20-tick cooldown is written before manifesting, so a failed placement still
            // blocks a retry for one second; a success overwrites it with the full cooldown.
            player.getPersistentData().m_128356_(cooldown, now + 20L);
            success = GodTreeEntity.manifest(player);
            if (!success) {
                return fail(player, "Aim at a solid Overworld block within " + (int) GodTreeBalance.PLACEMENT_RANGE + " blocks.");
            }
        } else {
            CompoundTag tag = TenTailsSourceState.read(player.m_284548_(), source);
            // Absorbing needs the stored Tree UUID to resolve to a GodTreeEntity in the player's
            // level and that tree to accept beginAbsorption.
            success = tag.m_128403_("Tree")
                    && player.m_284548_().m_8791_(tag.m_128342_("Tree")) instanceof GodTreeEntity tree
                    && tree.beginAbsorption(player);
            if (!success) {
                return fail(player, "Approach your source-linked God Tree within " + (int) GodTreeBalance.ABSORB_RANGE
                        + " blocks with clear sight.");
            }
        }
        // Every failure path returns before this point, so chakra and the long cooldown are only
        // applied after a cast succeeded.
        chakra.set(chakra.get() - cost);
        player.getPersistentData().m_128356_(cooldown, now + GodTreeBalance.ABILITY_COOLDOWN);
        return true;
    }

    public static void restoreAbsorbed(ServerPlayer player) {
        UUID source = TenTailsSourceState.sourceForJinchuriki(player);
        if (source != null && TenTailsSourceState.read(player.m_284548_(), source).m_128471_("Absorbed")) {
            player.m_20049_(ABSORBED_TAG);
        } else {
            player.m_20137_(ABSORBED_TAG);
        }
    }

    private static boolean fail(ServerPlayer player, String message) {
        // Always returns false so callers can return the result of fail directly as the cast
        // outcome.
        player.m_5661_(Component.m_237113_(message), true);
        return false;
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        PRESSED.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        PRESSED.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppingEvent event) {
        PRESSED.clear();
    }
}
