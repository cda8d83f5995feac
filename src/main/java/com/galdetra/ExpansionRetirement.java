/*
 * Clears what a retired part of the mod left on players and in saved worlds. On each login, retire
 * strips the puppet link data, the sand_puppetry superpower and the great_shinobi power holder,
 * moves resolvable tool-seal stacks back into the inventory and sets a retired flag. While
 * registries remap, missing gets id lists by category from the bundled retired_expansion.json
 * through ids. It ignores listed item, entity type and effect mappings in the galdetra namespace
 * and remaps listed blocks to Blocks.f_50016_.
 */
package com.galdetra;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.StreamSupport;

import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class ExpansionRetirement {
    private static final ResourceLocation RETIRED_PUPPET_POWER = new ResourceLocation("galdetra", "sand_puppetry");

    private ExpansionRetirement() {}

    /**
     * Opens and parses the bundled JSON on every call and returns the strings of the array named
     * by category, in file order, as an unmodifiable list. A missing resource or a read failure
     * becomes IllegalStateException, and the array's elements are expected to be JSON strings.
     */
    public static List<String> ids(String category) {
        try (var input = ExpansionRetirement.class.getResourceAsStream("/data/galdetra/retired_expansion.json")) {
            if (input == null) {
                throw new IllegalStateException("Missing retired expansion inventory");
            }
            var json = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            return StreamSupport.stream(json.getAsJsonArray(category).spliterator(), false)
                    .map(value -> value.getAsString()).toList();
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read retired expansion inventory", exception);
        }
    }

    public static void retire(Player player) {
        if (player.m_9236_().f_46443_) return;

        player.getPersistentData().m_128473_("galdetra:sand_puppet_link");
        player.m_20137_("galdetra_controlling_sand_puppet");

        // Copies the id list, drops every entry equal to the retired power, duplicates included,
        // and writes the rest back; players who never had the power skip the rewrite.
        if (SuperpowerUtil.hasSuperpower(player, RETIRED_PUPPET_POWER)) {
            var remaining = new ArrayList<>(SuperpowerUtil.getSuperpowerIds(player));
            remaining.removeIf(RETIRED_PUPPET_POWER::equals);
            SuperpowerUtil.setSuperpowerIds(player, remaining);
        }

        // With no handler, or no holder under galdetra:great_shinobi, powers stay untouched;
        // otherwise the holder's power is removed from the handler.
        PowerManager.getPowerHandler(player).ifPresent(handler -> {
            var holder = handler.getPowerHolders().get(new ResourceLocation("galdetra", "great_shinobi"));
            if (holder != null) handler.removePowerHolder(holder.getPower());
        });

        var persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        String tools = "galdetra:canon_tool_seal";
        if (persisted.m_128441_(tools)) {
            var saved = persisted.m_128437_(tools, 10);
            // Stacks that no longer resolve to an item are kept in the saved list.
            var unresolved = new ListTag();
            var recovered = new ArrayList<ItemStack>();
            // Splits the saved list: entries that parse to an empty stack are copied into
            // unresolved, and the rest become recovered stacks. With three saved entries of which
            // one no longer resolves, one tag stays saved and two stacks are handed out.
            for (int i = 0; i < saved.size(); i++) {
                var stack = ItemStack.m_41712_(saved.m_128728_(i));
                if (stack.m_41619_()) {
                    unresolved.add(saved.m_128728_(i).m_6426_());
                } else {
                    recovered.add(stack);
                }
            }
            // With nothing left unresolved, the key is removed rather than kept as an empty list.
            if (unresolved.isEmpty()) {
                persisted.m_128473_(tools);
            } else {
                persisted.m_128365_(tools, unresolved);
            }
            // Stores the edited compound back under PlayerPersisted before any stack is handed
            // out.
            player.getPersistentData().m_128365_("PlayerPersisted", persisted);
            // Each recovered stack goes to the inventory through m_150079_; the saved list has
            // already been rewritten without them, so they are not handed out again on a later
            // login.
            for (var stack : recovered) player.m_150109_().m_150079_(stack);
        }

        // Set on every call that gets past the first check, whether or not anything above was
        // found to remove.
        player.getPersistentData().m_128379_("galdetra:procedural_expansion_retired", true);
    }

    @SubscribeEvent
    public static void missing(MissingMappingsEvent event) {
        // Item ids from four categories are merged into one set, so each item mapping needs a
        // single lookup; an id listed in more than one category appears once.
        HashSet<String> items = new HashSet<>();
        for (var category : List.of("scrolls", "equipment", "encounter_items", "technique_items")) {
            items.addAll(ids(category));
        }
        // Only the galdetra namespace is considered. Listed mappings are ignored and any others
        // stay missing.
        event.getMappings(ForgeRegistries.Keys.ITEMS, "galdetra").stream()
                .filter(mapping -> items.contains(mapping.getKey().m_135815_()))
                .forEach(MissingMappingsEvent.Mapping::ignore);
        // sand_puppet is ignored even when it is absent from the entities list. ids is called
        // inside the filter, so the JSON is re-read for each missing entity mapping, as it is for
        // blocks and effects below.
        event.getMappings(ForgeRegistries.Keys.ENTITY_TYPES, "galdetra").stream()
                .filter(mapping -> mapping.getKey().m_135815_().equals("sand_puppet")
                        || ids("entities").contains(mapping.getKey().m_135815_()))
                .forEach(MissingMappingsEvent.Mapping::ignore);
        // Listed blocks are remapped to Blocks.f_50016_ instead of being ignored, so saved
        // placements of them load as that block.
        event.getMappings(ForgeRegistries.Keys.BLOCKS, "galdetra").stream()
                .filter(mapping -> ids("blocks").contains(mapping.getKey().m_135815_()))
                .forEach(mapping -> mapping.remap(Blocks.f_50016_));
        event.getMappings(ForgeRegistries.Keys.MOB_EFFECTS, "galdetra").stream()
                .filter(mapping -> ids("effects").contains(mapping.getKey().m_135815_()))
                .forEach(MissingMappingsEvent.Mapping::ignore);
    }

    /**
     * True only for "entity.galdetra.<name>" where <name> is listed. For example,
     * "entity.galdetra.foo" checks "foo", and any other prefix gives false.
     */
    static boolean removedEncounterTarget(String descriptionId) {
        String prefix = "entity.galdetra.";
        return descriptionId.startsWith(prefix)
                && ids("entities").contains(descriptionId.substring(prefix.length()));
    }

    /**
     * retire runs on every login, including for players whose retired flag is already set.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        retire(event.getEntity());
    }
}
