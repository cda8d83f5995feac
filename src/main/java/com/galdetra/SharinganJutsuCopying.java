/*
 * Lets a three-tomoe Sharingan player copy one buyable jutsu by watching another entity cast it. A
 * per-tick handler opens a timed Observation in the static ACTIVE map when the jutsu_copying
 * ability is unlocked, enabled and off cooldown. performed(), called whenever an entity casts a
 * jutsu, checks each observer's line of sight and whether the technique qualifies, then teaches it
 * through JutsuScrollItem. Observations end through finish() after a copy, when they become
 * invalid, or on logout, dimension change or death. finish() starts a cooldown stored in a nested
 * PlayerPersisted tag and mirrored onto the ability. Per-power JSON definitions are cached and
 * cleared on reload and server stop.
 */
package com.galdetra;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.PalladiumConfig;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.util.context.DataContext;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class SharinganJutsuCopying {
    public static final String ABILITY = "jutsu_copying";
    /**
     * 200 ticks is the 10-second watch window named in the start message; COOLDOWN_TICKS is 5
     * minutes at 20 ticks per second, and RANGE is in blocks.
     */
    public static final int OBSERVATION_TICKS = 200;
    public static final int COOLDOWN_TICKS = 6000;
    public static final int RANGE = 24;
    /**
     * Holds the absolute game time at which the copying cooldown ends, inside the PlayerPersisted
     * child tag.
     */
    static final String COOLDOWN = "galdetra:jutsu_cooldown_" + ABILITY;

    public enum Category { NINJUTSU, TAIJUTSU }

    /**
     * At most one observation per player UUID; both maps are static, so they are shared by the
     * whole server until ServerStoppingEvent clears them.
     */
    private static final Map<UUID, Observation> ACTIVE = new HashMap<>();
    private static final Map<ResourceLocation, JsonObject> DEFINITIONS = new HashMap<>();

    /**
     * Captures the ability instance and dimension at start so valid() can detect a change;
     * notified limits each observation to a single rejection message.
     */
    private static final class Observation {
        final ServerPlayer player;
        final AbilityInstance ability;
        final ResourceLocation dimension;
        final long until;
        boolean notified;

        Observation(ServerPlayer player, AbilityInstance ability) {
            this.player = player;
            this.ability = ability;
            this.dimension = player.m_9236_().m_46472_().m_135782_();
            this.until = now(player) + OBSERVATION_TICKS;
        }
    }

    private SharinganJutsuCopying() {}
    /**
     * Three tomoe means the Sharingan effect is active without the one- or two-tomoe effects, on a
     * living, non-spectating player.
     */
    static boolean threeTomoe(Player player) {
        return player.m_6084_()
                && !player.m_5833_()
                && player.m_21023_(GaldeTra.SHARINGAN_ACTIVE.get())
                && !player.m_21023_(GaldeTra.ONE_TOMOE_ACTIVE.get())
                && !player.m_21023_(GaldeTra.TWO_TOMOE_ACTIVE.get());
    }
    private static AbilityInstance ability(Player player) {
        return new AbilityReference(SharinganPowerProvider.BASE, ABILITY).getEntry(player);
    }
    private static long now(ServerPlayer player) {
        return player.m_20194_().m_129783_().m_46467_();
    }
    /**
     * Creates the PlayerPersisted child on first use and returns the stored tag, so writes made
     * through the result land in the player's data.
     */
    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_("PlayerPersisted")) {
            data.m_128365_("PlayerPersisted", new CompoundTag());
        }
        return data.m_128469_("PlayerPersisted");
    }
    static boolean observing(ServerPlayer player) {
        return ACTIVE.containsKey(player.m_20148_());
    }
    /**
     * The ability comparison uses reference equality, so if the player's ability entry is replaced
     * by a new instance, the observation ends.
     */
    private static boolean valid(Observation observation) {
        ServerPlayer p = observation.player;
        return threeTomoe(p)
                && !p.m_213877_()
                && now(p) < observation.until
                && observation.dimension.equals(p.m_9236_().m_46472_().m_135782_())
                && ability(p) == observation.ability
                && observation.ability.isUnlocked();
    }
    /**
     * The cooldown is applied whether or not anything was copied, so an expired or interrupted
     * observation still costs the full cooldown.
     */
    private static void finish(Observation observation) {
        ACTIVE.remove(observation.player.m_20148_());
        persisted(observation.player).m_128356_(COOLDOWN, now(observation.player)
                + COOLDOWN_TICKS);
        observation.ability.startCooldown(observation.player, COOLDOWN_TICKS);
    }
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // An invalid observation is finished and the tick returns, so a new observation cannot
        // open in the same tick.
        Observation observation = ACTIVE.get(player.m_20148_());
        if (observation != null && !valid(observation)) {
            finish(observation);
            return;
        }
        AbilityInstance ability = ability(player);
        if (ability == null) {
            return;
        }
        // Remaining cooldown is clamped to 0..COOLDOWN_TICKS; e.g. an end time of 1000 at time 400
        // gives 600. If the ability's own counter is lower, for example after a respawn, it is
        // raised to 600.
        int remaining = (int) Math.min(COOLDOWN_TICKS,
                Math.max(0L, persisted(player).m_128454_(COOLDOWN)
                        - now(player)));
        if (remaining > ability.cooldown) {
            ability.startCooldown(player, remaining);
        }
        // Observation opens by itself as soon as every condition holds; no key press or activation
        // is checked here.
        if (observation == null
                && threeTomoe(player)
                && ability.isUnlocked()
                && ability.isEnabled()
                && remaining == 0
                && !ability.isOnCooldown()) {
            ACTIVE.put(player.m_20148_(), new Observation(player, ability));
            tell(player, "Watch a caster to copy one jutsu (10 seconds).");
        }
    }
    /**
     * Category comes from TaijutsuEvents and the power is always looked up in the galdetra
     * namespace.
     */
    public static void performed(LivingEntity caster, String power, String id) {
        performed(caster, new ResourceLocation("galdetra", power), id,
                TaijutsuEvents.isTaijutsu(id)
                        ? Category.TAIJUTSU
                        : Category.NINJUTSU);
    }
    public static void performed(LivingEntity caster, ResourceLocation power,
                                 String id, Category category) {
        // Mastery is recorded before any check, so it happens even on the client or with nobody
        // observing.
        JutsuMastery.performed(caster, power, id);
        if (!(caster.m_9236_() instanceof ServerLevel level)
                || !level.m_7654_().m_18695_()
                || !caster.m_6084_()
                || caster.m_5833_()
                || ACTIVE.isEmpty()) {
            return;
        }
        // Iterates over a copy because finish() removes entries from ACTIVE during the loop.
        for (Observation observation : List.copyOf(ACTIVE.values())) {
            ServerPlayer player = observation.player;
            // Observers who are not looking stay active and can still copy a later cast within
            // their window.
            if (player == caster || player.m_9236_() != level) {
                continue;
            }
            if (!valid(observation)) {
                finish(observation);
                continue;
            }
            if (!lookingAt(player, caster)) {
                continue;
            }
            AbilityInstance target = new AbilityReference(power, id).getEntry(player);
            // Only techniques from the NormalChakra power qualify, and they must exist for the
            // observer, be buyable, not be disabled in the server config, and not be opted out in
            // their JSON.
            if (!NormalChakra.POWER.equals(power)
                    || target == null
                    || !target.getConfiguration().isBuyable()
                    || PalladiumConfig.Server.isAbilityDisabled(target.getReference())
                    || !copyable(level, power, id)) {
                reject(observation, "This technique cannot be copied.");
                continue;
            }
            // A rejection leaves the observation running, and reject() shows its message only once
            // per observation.
            if (target.getProperty(BuyableCondition.BOUGHT)) {
                reject(observation, "You already know this technique.");
                continue;
            }
            DataContext context = DataContext.forAbility(player, target);
            // Apart from scroll requirements, every unlocking condition other than
            // BuyableCondition must already be active for the observer.
            if (!JutsuScrollItem.meetsRequirements(player, id)
                    || target.getConfiguration().getUnlockingConditions().stream()
                    .anyMatch(condition -> !(condition instanceof BuyableCondition)
                            && !condition.active(context))) {
                reject(observation, "You lack the requirements to copy this technique.");
                continue;
            }
            // Power NBT is saved right after learning, then finish() consumes the observation, so
            // each window copies at most one technique.
            JutsuScrollItem.learn(player, target);
            PowerManager.getPowerHandler(player).ifPresent(handler ->
                    handler.savePowerNbt(target.getHolder()));
            finish(observation);
            tell(player, "Copied " + id.replace('_', ' ')
                    + ". Assign it in your jutsu loadout.");
        }
    }
    /**
     * Requires the target within RANGE (squared distance against 576) and in line of sight, then
     * casts the look ray up to RANGE, stopping at the first block collider, and checks it against
     * the target's box inflated by 0.3.
     */
    static boolean lookingAt(ServerPlayer player, LivingEntity target) {
        if (player.m_20280_(target) > (double) RANGE * RANGE
                || !player.m_142582_(target)) {
            return false;
        }
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(RANGE));
        BlockHitResult blocked = player.m_9236_().m_45547_(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                player));
        if (blocked.m_6662_() != HitResult.Type.MISS) {
            end = blocked.m_82450_();
        }
        AABB box = target.m_20191_().m_82400_(.3);
        Optional<Vec3> hit = box.m_82390_(eye) ? Optional.of(eye) : box.m_82371_(eye, end);
        if (hit.isEmpty()) {
            return false;
        }
        // This is a squared distance, compared with the squared distances where other entities'
        // boxes meet the ray.
        double distance = eye.m_82557_(hit.get());
        // Any other living entity nearer along the line of sight blocks the view.
        for (LivingEntity obstruction : player.m_9236_().m_6443_(LivingEntity.class,
                new AABB(eye, end).m_82400_(.3),
                e -> e != player && e != target && e.m_6084_() && !e.m_5833_())) {
            AABB area = obstruction.m_20191_().m_82400_(.3);
            if (area.m_82390_(eye)
                    || area.m_82371_(eye, end)
                    .filter(at -> eye.m_82557_(at) < distance)
                    .isPresent()) {
                return false;
            }
        }
        return true;
    }
    /**
     * Reads <namespace>:palladium/powers/<path>.json once per power, e.g. galdetra:normal_chakra
     * gives galdetra:palladium/powers/normal_chakra.json. A missing or unreadable file caches an
     * empty object, so its ids report false; copyable_by_sharingan defaults to true when absent.
     */
    private static boolean copyable(ServerLevel level, ResourceLocation power, String id) {
        JsonObject definitions = DEFINITIONS.computeIfAbsent(power, key -> {
            Optional<Resource> resource = level.m_7654_()
                    .m_177941_()
                    .m_213713_(new ResourceLocation(key.m_135827_(),
                            "palladium/powers/" + key.m_135815_() + ".json"));
            if (resource.isEmpty()) {
                return new JsonObject();
            }
            try (BufferedReader reader = resource.get().m_215508_()) {
                return JsonParser.parseReader(reader)
                        .getAsJsonObject()
                        .getAsJsonObject("abilities");
            } catch (IOException | RuntimeException e) {
                return new JsonObject();
            }
        });
        JsonObject definition = definitions.getAsJsonObject(id);
        return definition != null && (!definition.has("copyable_by_sharingan")
                || definition.get("copyable_by_sharingan").getAsBoolean());
    }
    private static void reject(Observation observation, String message) {
        if (!observation.notified) {
            tell(observation.player, message);
            observation.notified = true;
        }
    }
    private static void tell(Player player, String message) {
        // Shown as an action-bar message rather than in chat.
        player.m_5661_(Component.m_237113_(message), true);
    }
    /**
     * Finishing also starts the cooldown, so logging out, dying or changing dimension mid-watch
     * uses up the attempt.
     */
    private static void clear(Player player) {
        Observation observation = ACTIVE.get(player.m_20148_());
        if (observation != null) {
            finish(observation);
        }
    }
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        clear(event.getEntity());
    }
    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        clear(event.getEntity());
    }
    @SubscribeEvent
    public static void died(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Carries the cooldown end time over to the respawned or cloned player entity.
        long cooldown = persisted(event.getOriginal()).m_128454_(COOLDOWN);
        persisted(event.getEntity()).m_128356_(COOLDOWN, cooldown);
    }
    @SubscribeEvent
    public static void reload(AddReloadListenerEvent event) {
        // Clearing the cache on resource reload makes edited power files take effect at the next
        // copy attempt.
        event.addListener((ResourceManagerReloadListener) manager -> DEFINITIONS.clear());
    }
    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // Dropping observations here skips finish(), so no cooldown is written for players still
        // observing at shutdown.
        ACTIVE.clear();
        DEFINITIONS.clear();
    }
}
