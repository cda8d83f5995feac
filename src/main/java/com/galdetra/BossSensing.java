/*
 * Keeps a saved record of where hostile bosses are and lets a player holding the
 * boss_chakra_sensing ability find them. Records are keyed by boss UUID. They are refreshed when a
 * boss joins a level, every 100 of its ticks, and when it leaves without being killed or
 * discarded. They are dropped on death, kill or discard. A cast spends chakra and starts a
 * cooldown, then rescans every loaded entity, lists up to 12 bosses in chat and applies an effect
 * to live ones within 96 blocks. It also stores guidance toward the first result in the player's
 * dimension. playerTick triggers cast once per ability activation and prints direction and
 * distance to that target every 20 ticks until the guidance ends. GUIDANCE and PRESSED are
 * in-memory, per-player state cleared on logout, dimension change, server stop, or when the player
 * fails the m_6084_ or m_5833_ check.
 */
package com.galdetra;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class BossSensing extends SavedData {
    /**
     * Serves both as the JutsuMastery key and as the ability name looked up in playerTick.
     */
    public static final String ID = "boss_chakra_sensing";
    /**
     * Key in the player's persistent data holding the game time at which the cooldown ends.
     */
    private static final String TIMER = "galdetra:boss_sensing_cooldown";
    /**
     * COST is the base chakra, scaled per player by JutsuMastery.cost. COOLDOWN is in ticks and is
     * applied after each successful cast.
     */
    static final int COST = 80, COOLDOWN = 400;
    /**
     * Paths in the galdetra namespace that count as bosses, alongside any path with an
     * UchihaBosses or VillainBosses profile.
     */
    private static final Set<String> BOSSES = Set.of("mangekyo_madara", "tobi", "orochimaru", "zabuza", "haku", "sasuke", "itachi",
        "obito", "madara", "pain", "kaguya", "hajime", "ten_tails_madara", "rinnegan_sasuke", "deidara", "hidan", "kakuzu", "kisame", "konan",
        "sasori", "shukaku", "matatabi", "isobu", "son_goku", "kokuo", "saiken", "chomei", "gyuki", "kurama");
    /**
     * Last seen state of one boss. record compares whole records so an unchanged position does not
     * mark the data changed.
     */
    record Signature(UUID uuid, ResourceLocation type, ResourceLocation dimension, BlockPos pos) {}
    /**
     * until is the game time at which guidance stops.
     */
    private record Guidance(UUID boss, ResourceLocation dimension, long until) {}
    /**
     * Both are keyed by player UUID and are never saved, so a restart clears guidance and the
     * pressed state.
     */
    private static final Map<UUID, Guidance> GUIDANCE = new HashMap<>(); private static final Set<UUID> PRESSED = new HashSet<>();
    /**
     * Keyed by boss UUID, so each boss has at most one entry and the latest sighting overwrites
     * the earlier one.
     */
    private final Map<UUID, Signature> signatures = new HashMap<>();

    /**
     * Every caller gets the same store under one name, whatever its dimension. Each signature
     * therefore carries its own dimension, which loaded uses to find the right level.
     */
    static BossSensing get(ServerLevel level) { return level.m_7654_().m_129783_ ().m_8895_().m_164861_(BossSensing::load, BossSensing::new, "galdetra_boss_signatures"); }
    static BossSensing load(CompoundTag tag) {
        BossSensing data = new BossSensing();
        for (Tag entry : tag.m_128437_("Bosses", 10)) {
            CompoundTag n = (CompoundTag) entry;
            ResourceLocation type = ResourceLocation.m_135820_(n.m_128461_("Type"));
            ResourceLocation dimension = ResourceLocation.m_135820_(n.m_128461_("Dimension"));
            // An entry with no Id, or whose Type or Dimension does not parse, is skipped instead
            // of failing the whole load. Pos is the packed long written by m_121878_ on save.
            if (n.m_128403_("Id") && type != null && dimension != null) {
                UUID id = n.m_128342_("Id");
                data.signatures.put(id, new Signature(id, type, dimension, BlockPos.m_122022_(n.m_128454_("Pos"))));
            }
        }
        return data;
    }
    /**
     * Writes the same Bosses, Id, Type, Dimension and Pos keys that load reads.
     */
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Signature signature : signatures.values()) {
            CompoundTag n = new CompoundTag();
            n.m_128362_("Id", signature.uuid()); n.m_128359_("Type", signature.type().toString());
            n.m_128359_("Dimension", signature.dimension().toString()); n.m_128356_("Pos", signature.pos().m_121878_());
            list.add(n);
        }
        tag.m_128365_("Bosses", list);
        return tag;
    }

    static boolean isBoss(Entity entity) {
        // The husk is tested before the LivingEntity check and counts only while revived.
        if (entity instanceof WitherStormHuskEntity storm) return storm.isRevived();
        if (!(entity instanceof LivingEntity)) return false;
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (id == null) return false;
        // In the minecraft namespace only the wither and the ender dragon count. Other namespaces,
        // apart from galdetra, never count.
        if (id.m_135827_().equals("minecraft")) return id.m_135815_().equals("wither") || id.m_135815_().equals("ender_dragon");
        return id.m_135827_().equals("galdetra") && (BOSSES.contains(id.m_135815_()) || UchihaBosses.profile(id.m_135815_()) != null
                || VillainBosses.profile(id.m_135815_()) != null)
                && (entity instanceof OrochimaruEntity || !ShindoNpcRelations.isFriendlyNpc(entity));
    }

    void track(Entity entity) {
        // Skips dead bosses so a corpse never overwrites a position. left calls record directly
        // for removed bosses.
        if (!isBoss(entity) || !entity.m_6084_()) return;
        record(entity);
    }
    private void record(Entity entity) {
        Signature signature = new Signature(entity.m_20148_(), ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()),
            entity.m_9236_().m_46472_().m_135782_(), entity.m_20183_());
        // put returns the previous signature, so m_77762_ only runs on a change. A boss standing
        // still through its 100-tick refreshes causes no write.
        if (!signature.equals(signatures.put(signature.uuid(), signature))) m_77762_();
    }
    void forget(UUID id) { if (signatures.remove(id) != null) m_77762_(); }
    // Orochimaru first, then same dimension as the player, then nearest
    List<Signature> results(ServerPlayer player) {
        // The last tie-break on the UUID string keeps the order stable. Distance uses raw
        // coordinates, even for bosses in another dimension.
        return signatures.values().stream().sorted(Comparator.comparingInt((Signature s) ->
            s.type().m_135815_().equals("orochimaru") ? 0 : 1)
            .thenComparingInt(s -> s.dimension().equals(player.m_9236_().m_46472_().m_135782_()) ? 0 : 1)
            .thenComparingDouble(s -> s.pos().m_123331_(player.m_20183_())).thenComparing(s -> s.uuid().toString())).toList();
    }

    /**
     * Returns null when the boss's dimension has no level or the boss is not present in it.
     * Callers then report the stored position as last known.
     */
    private static Entity loaded(ServerLevel origin, Signature signature) {
        ServerLevel level = origin.m_7654_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, signature.dimension()));
        return level == null ? null : level.m_8791_(signature.uuid());
    }
    /**
     * Husk signatures use the wither storm name. Every other boss uses the key
     * entity.<namespace>.<path>.
     */
    private static Component name(Signature signature) {
        if (GaldeTra.WITHER_STORM_HUSK.getId().equals(signature.type()))
            return Component.m_237115_("entity.galdetra.wither_storm");
        return Component.m_237115_("entity." + signature.type().m_135827_() + "." + signature.type().m_135815_());
    }
    // Compass octant from one position to another, north being -Z
    static String direction(BlockPos from, BlockPos to) {
        // atan2 of (dx, -dz) measures clockwise from north, and floorMod wraps negative octants.
        // For (10,-10) the angle is π/4, giving octant 1, NE. For (-10,0) it is -π/2, rounding to
        // -2, which wraps to 6, W. Identical positions give N.
        double angle = Math.atan2(to.m_123341_() - from.m_123341_(), -(to.m_123343_() - from.m_123343_()));
        return new String[]{"N", "NE", "E", "SE", "S", "SW", "W", "NW"}[Math.floorMod((int) Math.round(angle / (Math.PI / 4)), 8)];
    }

    static boolean cast(ServerPlayer player) {
        // The refusals come in order: disruption effect, player state, missing or locked ability,
        // cooldown, then chakra. Only a chakra shortfall sends a message, and nothing is spent
        // until every check passes.
        if (player.m_21023_(GaldeTra.KOKUGAN_DISRUPTION.get()) || !player.m_6084_() || player.m_5833_()) return false;
        IPowerHolder holder = HundredJutsuEvents.holder(player);
        AbilityInstance ability = holder == null ? null : holder.getAbilities().get("boss_chakra_sensing");
        if (ability == null || !ability.isUnlocked()) return false;
        long now = player.m_9236_().m_46467_();
        if (player.getPersistentData().m_128454_(TIMER) > now) return false;
        EnergyBar chakra = NormalChakra.get(player); int cost = JutsuMastery.cost(player, "chakra", ID, COST);
        if (chakra == null || chakra.get() < cost) {
            player.m_5661_(Component.m_237110_("message.galdetra.boss_sensing.chakra", cost), true);
            return false;
        }
        BossSensing data = get(player.m_284548_());
        // Rescanning every entity in every level brings loaded bosses up to date before listing.
        // Bosses in unloaded areas keep their last stored position.
        for (ServerLevel level : player.f_8924_.m_129785_())
            for (Entity entity : level.m_8583_()) data.track(entity);
        List<Signature> results = data.results(player);
        // Old guidance is removed first, so a cast with no result in the player's dimension leaves
        // none.
        chakra.set(chakra.get() - cost); player.getPersistentData().m_128356_(TIMER, now + COOLDOWN); GUIDANCE.remove(player.m_20148_());
        int duration = JutsuMastery.duration(player, "chakra", ID, 1200);
        player.m_213846_(Component.m_237110_("message.galdetra.boss_sensing.header", results.size()));
        if (results.isEmpty()) player.m_213846_(Component.m_237115_("message.galdetra.boss_sensing.none"));
        // The header counts every result, but at most 12 lines are sent.
        for (Signature signature : results.stream().limit(12).toList()) {
            Entity entity = loaded(player.m_284548_(), signature);
            boolean active = entity != null && entity.m_6084_();
            player.m_213846_(Component.m_237110_("message.galdetra.boss_sensing.result", name(signature),
                signature.pos().m_123341_(), signature.pos().m_123342_(), signature.pos().m_123343_(),
                signature.dimension().toString(), Component.m_237115_("message.galdetra.boss_sensing." + (active ? "live" : "last_known"))));
            // Compares squared distance with 9216, which is 96 blocks, and only in the player's
            // own level. The effect lasts the scaled duration of a 200-tick base.
            if (active && entity.m_9236_() == player.m_9236_() && entity.m_20280_(player) <= 96 * 96.0 && entity instanceof LivingEntity living)
                living.m_7292_(new MobEffectInstance(MobEffects.f_19619_, JutsuMastery.duration(player, "chakra", ID, 200), 0));
        }
        // Because the list is sorted, this picks Orochimaru when he is in the player's dimension
        // and otherwise the nearest boss there.
        results.stream().filter(s -> s.dimension().equals(player.m_9236_().m_46472_().m_135782_())).findFirst()
            .ifPresent(s -> GUIDANCE.put(player.m_20148_(), new Guidance(s.uuid(), s.dimension(), now + duration)));
        JutsuVisuals.send(player, JutsuVisuals.Shape.RING, player.m_20182_(), player.m_20182_(), 0x66DDFF, 4, 30);
        SharinganJutsuCopying.performed(player, "chakra", ID);
        return true;
    }

    @SubscribeEvent public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Acts only in the END phase and only for server-side players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        if (!player.m_6084_() || player.m_5833_()) { clear(player); return; }
        IPowerHolder holder = HundredJutsuEvents.holder(player);
        AbilityInstance ability = holder == null ? null : holder.getAbilities().get(ID);
        boolean pressed = ability != null && ability.isUnlocked() && ability.isEnabled();
        // Cast once per key press
        if (pressed && PRESSED.add(player.m_20148_())) cast(player);
        // Releasing the ability re-arms the single cast for the next activation.
        if (!pressed) PRESSED.remove(player.m_20148_());
        Guidance guide = GUIDANCE.get(player.m_20148_());
        // Guidance ends once the ability is missing or locked, the time has run out, or the player
        // is in a different dimension.
        if (guide == null || ability == null || !ability.isUnlocked() || player.m_9236_().m_46467_() >= guide.until()
            || !player.m_9236_().m_46472_().m_135782_().equals(guide.dimension()))
        { GUIDANCE.remove(player.m_20148_()); return; }
        // Updates once every 20 player ticks.
        if (player.f_19797_ % 20 != 0) return;
        BossSensing data = get(player.m_284548_());
        Signature signature = data.signatures.get(guide.boss());
        // A boss that has since died or been discarded has no signature, so its guidance ends.
        if (signature == null || !signature.dimension().equals(guide.dimension()))
        { GUIDANCE.remove(player.m_20148_()); return; }
        Entity entity = loaded(player.m_284548_(), signature);
        // When the boss is loaded and alive, its signature is refreshed so the message shows its
        // current position. Otherwise it shows the stored one. Distance is the square root,
        // truncated: an offset of 30 and 40 gives 50.
        if (entity != null && entity.m_6084_()) { data.track(entity); signature = data.signatures.get(guide.boss()); }
        player.m_5661_(Component.m_237110_("message.galdetra.boss_sensing.guide", name(signature),
            direction(player.m_20183_(), signature.pos()), (int) Math.sqrt(signature.pos().m_123331_(player.m_20183_())),
            signature.pos().m_123341_(), signature.pos().m_123342_(), signature.pos().m_123343_(),
            Component.m_237115_("message.galdetra.boss_sensing." + (entity == null ? "last_known" : "live"))), true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST) public static void joined(EntityJoinLevelEvent event) {
        // Runs at LOWEST priority and skips cancelled joins, so only bosses that actually enter a
        // level are recorded.
        if (!event.isCanceled() && event.getLevel() instanceof ServerLevel level && isBoss(event.getEntity())) get(level).track(event.getEntity());
    }
    @SubscribeEvent public static void moved(LivingEvent.LivingTickEvent event) {
        // Refreshes a boss's position every 100 of its own ticks.
        if (event.getEntity().f_19797_ % 100 == 0 && event.getEntity().m_9236_() instanceof ServerLevel level && isBoss(event.getEntity()))
            get(level).track(event.getEntity());
    }
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void died(LivingDeathEvent event) {
        // Skips cancelled deaths, so a boss that survives keeps its entry.
        if (!event.isCanceled() && event.getEntity().m_9236_() instanceof ServerLevel level && isBoss(event.getEntity()))
            get(level).forget(event.getEntity().m_20148_());
    }
    @SubscribeEvent public static void left(EntityLeaveLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level && isBoss(event.getEntity())) {
            Entity.RemovalReason reason = event.getEntity().m_146911_(); BossSensing data = get(level);
            // Killed or discarded bosses are forgotten. Any other removal, such as unloading,
            // keeps their last known position, recorded without track's alive check as the boss
            // is already removed here.
            if (reason == Entity.RemovalReason.KILLED || reason == Entity.RemovalReason.DISCARDED) data.forget(event.getEntity().m_20148_());
            else data.record(event.getEntity());
        }
    }
    private static void clear(ServerPlayer player) { GUIDANCE.remove(player.m_20148_()); PRESSED.remove(player.m_20148_()); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }
    /**
     * The maps are static, so without this they would carry over to the next server started in the
     * same process.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent event) { GUIDANCE.clear(); PRESSED.clear(); }
}
