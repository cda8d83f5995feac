/*
 * Lets each player pick two parent clans once, keeping the choice in a compound under the
 * persisted player tag. Choosing adds the chakra power, rolls five learnable jutsu from the union
 * of both clans' lists, and learns them together with the releases they need. It also records the
 * parents and rewards and refreshes the dependent beast-chakra and friendship systems. If the
 * chakra abilities are not yet usable, the pair is parked as pending and the tick handler retries
 * it. Other code reads the saved parents for chakra multipliers, eye inheritance and awakening
 * slots.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class PlayerClans {
    private static final String DATA = "galdetra_clan";
    private static final ResourceLocation CHAKRA = new ResourceLocation("galdetra", "chakra");
    record Clan(List<String> releases, List<String> jutsu) {}
    private static Clan clan(String releases, String jutsu) { return new Clan(List.of(releases.split(" ")), List.of(jutsu.split(" "))); }
    /**
     * A TreeMap keeps the keys sorted, so clanNames lists the clans alphabetically; each string is
     * split on single spaces into ids.
     */
    private static final Map<String, Clan> CLANS = new TreeMap<>(Map.ofEntries(Map.entry("uchiha",clan("fire_release lightning_release","fireball_jutsu phoenix_flower_jutsu fire_dragon_bullet majestic_destroyer_flame ash_pile_burning chidori")),Map.entry("senju",clan("earth_release water_release","water_bullet water_dragon_bullet water_prison mud_wall earth_dragon_bullet boulder_hurl mystical_palm")),Map.entry("uzumaki",clan("wind_release yin_release yang_release yin_yang_release","adamantine_sealing_chains adamantine_attacking_chains five_elements_seal five_elements_unseal evil_sealing_method great_breakthrough gale_palm")),Map.entry("hyuga",clan("fire_release lightning_release","leaf_whirlwind leaf_rising_wind dynamic_entry ground_pound fireball_jutsu phoenix_flower_jutsu lightning_dragon_bullet chidori")),Map.entry("nara",clan("earth_release yin_release","shadow_imitation shadow_sewing shadow_neck_binding shadow_gathering shadow_imitation_shuriken mud_wall earth_dragon_bullet")),Map.entry("yamanaka",clan("earth_release yin_release","mind_body_switch mind_body_disturbance false_surroundings hell_viewing tree_binding_death mud_wall earth_dragon_bullet")),Map.entry("akamichi",clan("earth_release yang_release","partial_expansion super_expansion ground_pound mud_wall earth_dragon_bullet boulder_hurl hardening_technique")),Map.entry("aburame",clan("earth_release yang_release","insect_sphere insect_jar mud_wall earth_dragon_bullet boulder_hurl hardening_technique mud_spore")),Map.entry("inuzuka",clan("earth_release yang_release","fang_over_fang four_legs_technique ground_pound mud_wall earth_dragon_bullet boulder_hurl hardening_technique")),Map.entry("kaguya",clan("water_release yang_release","dance_camellia dance_clematis_flower dance_clematis_vine dance_larch dance_seedling_fern dance_willow ten_finger_bullets")),Map.entry("yuki",clan("water_release wind_release ice_release","ice_mirrors ice_shard_bullet ice_rock_dome ice_sword ice_breaking_fist ice_crystal_wall ten_thousand_ice_petals"))));
    private PlayerClans() {}
    public static List<String> clanNames() { return List.copyOf(CLANS.keySet()); }
    /**
     * The clan must be a key of CLANS, since the lookup result is used directly.
     */
    public static List<String> releases(String clan) { return CLANS.get(clan).releases(); }
    /**
     * Returns a copy, so the menu cannot alter the saved clan data.
     */
    static CompoundTag menuData(Player player) { return data(player).m_6426_(); }
    public static String bonusDescription(String clan) { return switch (clan) { case "senju" -> "Senju: 2x chakra charging"; case "uzumaki" -> "Uzumaki: 2x chakra reserves"; default -> ""; }; }
    /**
     * An unset parent reads as an empty string, so no clan matches before a choice has been made.
     */
    public static boolean hasClan(Player player, String clan) { CompoundTag saved = data(player); return clan.equals(saved.m_128461_("parent_one")) || clan.equals(saved.m_128461_("parent_two")); }
    public static boolean pureClan(Player player, String clan) { CompoundTag saved = data(player); return clan.equals(saved.m_128461_("parent_one")) && clan.equals(saved.m_128461_("parent_two")); }
    /** True when one parent clan is Hyuga and the other Uchiha. */
    public static boolean hyugaUchiha(Player player) { return hasClan(player, "hyuga") && hasClan(player, "uchiha"); }
    /** Awakening slots for the mixed bloodline: slot 0 = Sharingan, slot 1 = Byakugan. */
    static boolean sharinganAwakeningSlot(Player player, int slot) { return !hyugaUchiha(player) || slot == 0; }
    /**
     * For any pairing other than Hyuga with Uchiha, every slot qualifies for both eyes.
     */
    static boolean byakuganAwakeningSlot(Player player, int slot) { return !hyugaUchiha(player) || slot == 1; }

    /** Which eye a given pairing can produce (the mixed bloodline carries both traits). */
    public static String eyeInheritance(String first, String second) {
        boolean hyuga = "hyuga".equals(first) || "hyuga".equals(second);
        boolean uchiha = "uchiha".equals(first) || "uchiha".equals(second);
        if (hyuga && uchiha) return "Left Sharingan (awakening) / Right Byakugan (5 friendships)";
        // Two Hyuga parents give "Byakugan upon confirmation", one gives the five-friendship
        // route, and Uchiha adds "Can awaken Sharingan"; Senju with Senju yields an empty string.
        String byakugan = "hyuga".equals(first) && "hyuga".equals(second) ? "Byakugan upon confirmation"
                : hyuga ? "Byakugan after five friendships" : "";
        return (uchiha ? "Can awaken Sharingan" : "") + (uchiha && hyuga ? " / " : "") + byakugan;
    }
    static int reserveMultiplier(Player player) { return hasClan(player, "uzumaki") ? 2 : 1; }
    static int chargeMultiplier(Player player) { return hasClan(player, "senju") ? 2 : 1; }
    /**
     * Returns false when the chakra power was removed by command; otherwise it adds the power if
     * needed and succeeds only once the chakra_control ability resolves.
     */
    static boolean ensureChakra(ServerPlayer player) { if (CommandPowerRemoval.isRemoved(player,CHAKRA)) return false; if (!SuperpowerUtil.hasSuperpower(player,CHAKRA)) SuperpowerUtil.addSuperpower(player,CHAKRA); return ability(player,"chakra_control")!=null; }
    /**
     * Checks that an ability can be granted, recursing through release and chakra_control
     * prerequisites and adding them to planned. Any other prerequisite must already be planned or
     * unlocked. The active set fails a second visit to the same id in one walk, which stops
     * cycles. The planned set is mutated even when the check fails, so callers pass a copy.
     */
    private static boolean plan(Player player, String id, Set<String> planned, Set<String> active) {
        if (!active.add(id)) return false; AbilityInstance target=ability(player,id); if(target==null) return false;
        for(String req:JutsuScrollItem.prerequisites(id)){
            if(planned.contains(req)) continue;
            if(req.endsWith("_release")||req.equals("chakra_control")){
                if(!plan(player,req,planned,active)) return false; planned.add(req);
            }else {
                AbilityInstance requirement=ability(player,req);
                if(requirement==null||!requirement.isUnlocked()) return false;
            }
        }
        return true;
    }
    record Rewards(List<String> jutsu, Set<String> grants) {}
    static Rewards roll(ServerPlayer player, String first, String second) {
        // Builds the candidate list from the first clan's jutsu, then the second's, dropping
        // duplicates.
        List<String> candidates = new ArrayList<>(new LinkedHashSet<>(CLANS.get(first).jutsu()));
        for (String id : CLANS.get(second).jutsu()) if (!candidates.contains(id)) candidates.add(id);
        // Shuffles with a seed drawn from the player's random source. The stable sort then moves
        // already unlocked jutsu to the end, because false sorts before true.
        Collections.shuffle(candidates, new Random(player.m_217043_().m_188505_()));
        candidates.sort(Comparator.comparing(id -> ability(player, id) != null && ability(player, id).isUnlocked()));
        // Keeps making passes while a pass added something: a candidate rejected early can qualify
        // later once a chosen reward fills its prerequisite, since earlier rewards count as
        // planned.
        Set<String> grants = new LinkedHashSet<>(); grants.add("chakra_control"); List<String> rewards = new ArrayList<>(); boolean changed = true;
        while (rewards.size() < 5 && changed) { changed = false; for (String id : candidates) { if (rewards.contains(id)) continue;
            Set<String> test = new LinkedHashSet<>(grants); test.addAll(rewards);
            // After a success, test holds the grants, the rewards and any newly planned releases;
            // removing the rewards leaves only grants plus new releases to merge in.
            if (plan(player, id, test, new HashSet<>()) && JutsuScrollItem.meetsRequirements(player, id, test)) { test.removeAll(rewards); grants.addAll(test); rewards.add(id); changed = true; if (rewards.size() == 5) break; }
        } }
        return new Rewards(List.copyOf(rewards), grants);
    }
    /**
     * Creates missing levels and stores them before reading, so the returned tag is attached and
     * writes to it persist.
     */
    private static CompoundTag data(Player player) { CompoundTag root=player.getPersistentData(); if(!root.m_128441_(Player.PERSISTED_NBT_TAG)) root.m_128365_(Player.PERSISTED_NBT_TAG,new CompoundTag()); CompoundTag persisted=root.m_128469_(Player.PERSISTED_NBT_TAG); if(!persisted.m_128441_(DATA)) persisted.m_128365_(DATA,new CompoundTag()); return persisted.m_128469_(DATA); }
    /**
     * Resolves the ability within the chakra power; null when that power or ability is not
     * present.
     */
    private static AbilityInstance ability(Player player,String id){return new AbilityReference(CHAKRA,id).getEntry(player);}
    /**
     * Merges a copy of the old entity's whole clan compound into the new one, keeping parents,
     * rewards and any pending choice.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event){CompoundTag old=data(event.getOriginal()).m_6426_();data(event.getEntity()).m_128391_(old);}
    /**
     * The pending keys are removed before choose runs, so a parked choice is attempted only once
     * after chakra becomes available.
     */
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) { if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return; CompoundTag saved=data(player); if(saved.m_128441_("pending_first") && ensureChakra(player)) { String one=saved.m_128461_("pending_first"),two=saved.m_128461_("pending_second"); saved.m_128473_("pending_first"); saved.m_128473_("pending_second"); choose(player,one,two); } }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event){if(event.getEntity() instanceof ServerPlayer player && !data(player).m_128441_("parent_one")) SageModeNetwork.openClanMenu(player,"");}
    @SubscribeEvent public static void commands(RegisterCommandsEvent event){event.getDispatcher().register(Commands.m_82127_("clan").executes(ctx->{SageModeNetwork.openClanMenu(ctx.getSource().m_81375_(),"");return 1;}));}
    static int choose(ServerPlayer player, String first, String second) {
        // The checks run in order: an existing choice, unknown clan keys, then a missing chakra
        // power definition. Each failure reports through the menu and saves nothing.
        CompoundTag saved = data(player); if (saved.m_128441_("parent_one")) return fail(player, "Your parent clans are already chosen. Use /clan to view them.");
        if (!CLANS.containsKey(first) || !CLANS.containsKey(second)) return fail(player, "Unknown clan. Use /clan to see the choices.");
        if (PowerManager.getInstance(player.m_9236_()).getPower(CHAKRA) == null) return fail(player, "The Chakra power could not be loaded.");
        // Clears any command removal first, so the power can be added again; if the abilities
        // still don't resolve, the pair is parked for the tick handler.
        CommandPowerRemoval.restore(player, CHAKRA); if (!ensureChakra(player)) { saved.m_128359_("pending_first", first); saved.m_128359_("pending_second", second); SageModeNetwork.openClanMenu(player, ""); return 1; }
        // Anything other than exactly five rolled jutsu aborts before any learning or saving.
        Rewards rewards = roll(player, first, second); Set<String> grants = rewards.grants(); List<String> learned = rewards.jutsu(); if (learned.size()!=5) return fail(player,"These clan techniques could not be loaded. Please try again.");
        // Only grants that have the bought property registered are learned; the rest need no
        // purchase.
        grants.forEach(id -> { AbilityInstance entry = ability(player,id); if (entry.getPropertyManager().isRegistered(BuyableCondition.BOUGHT)) JutsuScrollItem.learn(player,entry); });
        learned.forEach(id -> JutsuScrollItem.learn(player,ability(player,id)));
        // The saved releases are the grants minus chakra_control, in planning order.
        saved.m_128359_("parent_one", first); saved.m_128359_("parent_two", second); saved.m_128365_("releases", tags(grants.stream().filter(id->!id.equals("chakra_control")).toList())); saved.m_128365_("jutsu", tags(learned));
        SealedBeastChakra.refresh(player); FriendshipAwakening.awaken(player); SageModeNetwork.openClanMenu(player,""); return 1;
    }
    private static ListTag tags(Collection<String> values){ListTag list=new ListTag();values.forEach(value->list.add(StringTag.m_129297_(value)));return list;}
    /**
     * Shows the message in the clan menu and returns 0 as the failed command result.
     */
    private static int fail(ServerPlayer player,String message){SageModeNetwork.openClanMenu(player,message);return 0;}
}
