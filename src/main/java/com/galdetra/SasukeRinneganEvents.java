/*
 * Runs at the end of each player tick and turns several eye powers' ability states into one-shot
 * actions: a look-targeted position swap for POWER, and for each gated holder, cycling a
 * destination dimension and opening a portal entity toward it. onPlayerTick resolves the holders
 * and tickPortalAbilities detects presses by comparing current state with boolean flags kept in
 * the player's persistent data. selectNextDimension, selectedDestination and openDimensionPortal
 * all share one stored selected-dimension string, and build their choices from
 * availableDestinations and isPortalDestination. teleportEntityThroughPortal moves an entity
 * across dimensions to a spot found by findSafeDestination, which tests columns with isSafeLanding
 * and falls back to createSafeLanding to build a room.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerHandler;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class SasukeRinneganEvents {
    /**
     * Power id for the target swap; it is also the source that gets no key suffix in
     * tickPortalAbilities.
     */
    private static final ResourceLocation POWER = new ResourceLocation("galdetra", "sasuke_rinnegan");
    /**
     * Only this dimension gets the pillar-first landing search in findSafeDestination.
     */
    private static final ResourceKey<Level> KAMUI_DIMENSION = ResourceKey.m_135785_(Registries.f_256858_,
            new ResourceLocation("galdetra", "kamui"));
    public static final ResourceKey<Level> GREEN_RINNEGAN_PLAINS = realm("green_rinnegan_plains");
    /**
     * Links each eye power to its own realm. availableDestinations hides every realm in this map
     * except the one for the current source. Map.of rejects duplicate keys, so the four source ids
     * must all differ or class setup fails.
     */
    private static final Map<ResourceLocation, ResourceKey<Level>> EYE_REALMS = Map.of(
            POWER, realm("otsutsuki_ruins"),
            SharinganPowerProvider.URASHIKI_RINNEGAN, realm("urashiki_realm"),
            KokuganTechniques.POWER, realm("daikokuten"),
            SharinganPowerProvider.GREEN_RINNEGAN, GREEN_RINNEGAN_PLAINS
    );
    /**
     * Persistent-data keys. The *_PRESSED keys hold last tick's ability state for edge detection.
     * SELECTED_DIMENSION stores a dimension id string and has no per-source suffix, so every
     * source shares one selection.
     */
    private static final String AMENOTEJIKARA_PRESSED = "galdetra:amenotejikara_pressed";
    private static final String ENERGY_INITIALIZED = "galdetra:sasuke_rinnegan_energy_initialized";
    private static final String SELECT_DIMENSION_PRESSED = "galdetra:sasuke_rinnegan_select_dimension_pressed";
    private static final String PORTAL_PRESSED = "galdetra:sasuke_rinnegan_dimension_portal_pressed";
    private static final String SELECTED_DIMENSION = "galdetra:sasuke_rinnegan_selected_dimension";
    /**
     * Reach in blocks for the swap ray; swapWithTarget also squares it (576.0) as the hit distance
     * limit.
     */
    private static final double RANGE = 24.0;

    private SasukeRinneganEvents() {
    }

    /**
     * Builds a dimension key in the "galdetra" namespace from a path, the same way KAMUI_DIMENSION
     * is built.
     */
    private static ResourceKey<Level> realm(String path) {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("galdetra", path));
    }

    /**
     * LOWEST priority makes this handler run after subscribers registered at higher priorities for
     * the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        Player player = event.player;
        // Acts once per tick, on the END phase, and skips any level whose f_46443_ flag is set.
        if (event.phase != TickEvent.Phase.END || player.m_9236_().f_46443_) return;

        Optional<PowerHandler> powers = PowerManager.getPowerHandler(player);
        IPowerHolder holder = powers.map(handler -> handler.getPowerHolders().get(POWER)).orElse(null);
        // Without POWER, the energy and swap flags are cleared, so gaining the power later starts
        // from an unpressed state.
        if (holder == null) {
            player.getPersistentData().m_128473_(ENERGY_INITIALIZED);
            player.getPersistentData().m_128473_(AMENOTEJIKARA_PRESSED);
        } else {
            boolean pressed = Optional.ofNullable(holder.getAbilities().get("amenotejikara"))
                    .map(AbilityInstance::isEnabled).orElse(false);
            // The previous state is read before the new state is stored. The swap then fires only
            // on an off-to-on change, not on every tick the ability stays enabled.
            boolean wasPressed = player.getPersistentData().m_128471_(AMENOTEJIKARA_PRESSED);
            player.getPersistentData().m_128379_(AMENOTEJIKARA_PRESSED, pressed);
            if (pressed && !wasPressed && player instanceof ServerPlayer serverPlayer) swapWithTarget(serverPlayer);
        }

        // Five sources are ticked in turn. A source whose holder is null, or is nulled by its
        // gate, still goes through tickPortalAbilities, which then clears its flags.
        tickPortalAbilities(player, holder, POWER);
        IPowerHolder urashiki = powers.map(handler -> handler.getPowerHolders()
                .get(SharinganPowerProvider.URASHIKI_RINNEGAN)).orElse(null);
        // The Urashiki holder counts only while activePowers lists that power; owning it alone is
        // not enough.
        if (!SharinganPowerProvider.activePowers(player).contains(SharinganPowerProvider.URASHIKI_RINNEGAN)) urashiki = null;
        tickPortalAbilities(player, urashiki, SharinganPowerProvider.URASHIKI_RINNEGAN);
        // The Kokugan holder comes from FiftyJutsuEvents.holder rather than the handler map, and
        // only while activePowers lists KokuganTechniques.POWER.
        IPowerHolder kokugan = SharinganPowerProvider.activePowers(player).contains(KokuganTechniques.POWER)
                ? FiftyJutsuEvents.holder(player, "kokugan") : null;
        tickPortalAbilities(player, kokugan, KokuganTechniques.POWER);
        IPowerHolder green = powers.map(handler -> handler.getPowerHolders().get(GreenRinneganEvents.POWER)).orElse(null);
        // The green holder is dropped for players that are not ServerPlayer, and for wearers that
        // GreenRinneganEvents.active rejects.
        if (green != null && (!(player instanceof ServerPlayer wearer) || !GreenRinneganEvents.active(wearer))) green = null;
        tickPortalAbilities(player, green, GreenRinneganEvents.POWER);
        IPowerHolder thirdEye = powers.map(handler -> handler.getPowerHolders()
                .get(RinneSharinganProgression.POWER)).orElse(null);
        // The third-eye holder needs RinneSharinganEvents.available as well as the holder itself.
        if (thirdEye != null && !RinneSharinganEvents.available(player)) thirdEye = null;
        tickPortalAbilities(player, thirdEye, RinneSharinganProgression.POWER);
    }

    private static void tickPortalAbilities(Player player, IPowerHolder holder, ResourceLocation source) {
        // Each source gets its own flag keys. For example, a source with path "x" uses
        // SELECT_DIMENSION_PRESSED + ":x", while POWER uses the bare key. This keeps one source's
        // press from hiding another's.
        String suffix = source.equals(POWER) ? "" : ":" + source.m_135815_();
        String selectKey = SELECT_DIMENSION_PRESSED + suffix;
        String portalKey = PORTAL_PRESSED + suffix;
        // Reset rather than skip: clearing both flags when there is no holder, when m_6084_ is
        // false or when m_5833_ is true means an ability held through that state fires as a new
        // press once it ends.
        if (holder == null || !player.m_6084_() || player.m_5833_()) {
            player.getPersistentData().m_128473_(selectKey);
            player.getPersistentData().m_128473_(portalKey);
            return;
        }
        boolean selectPressed = isEnabled(holder, "select_dimension");
        boolean selectWasPressed = player.getPersistentData().m_128471_(selectKey);
        player.getPersistentData().m_128379_(selectKey, selectPressed);
        // Each of the two abilities has its own rising-edge check, so both can fire in the same
        // tick.
        if (selectPressed && !selectWasPressed && player instanceof ServerPlayer serverPlayer) {
            selectNextDimension(serverPlayer, source);
        }
        boolean portalPressed = isEnabled(holder, "dimension_portal");
        boolean portalWasPressed = player.getPersistentData().m_128471_(portalKey);
        player.getPersistentData().m_128379_(portalKey, portalPressed);
        if (portalPressed && !portalWasPressed && player instanceof ServerPlayer portalPlayer) {
            openDimensionPortal(portalPlayer, source);
        }
    }

    /**
     * A missing ability id counts as not enabled, never as an error.
     */
    private static boolean isEnabled(IPowerHolder holder, String abilityId) {
        return Optional.ofNullable(holder.getAbilities().get(abilityId))
                .map(AbilityInstance::isEnabled).orElse(false);
    }

    /**
     * Steps the shared selection to the next entry in availableDestinations and wraps at the end.
     * Example with three entries: a stored id at index 2 gives (2+1)%3 = 0. An id that is absent,
     * empty, or belongs to another source's list leaves currentIndex at -1, so index 0 is chosen.
     */
    static void selectNextDimension(ServerPlayer player, ResourceLocation source) {
        List<ResourceKey<Level>> dimensions = availableDestinations(player, source);
        if (dimensions.isEmpty()) {
            player.m_5661_(Component.m_237113_("No other loaded dimension is available."), true);
            return;
        }
        String selected = player.getPersistentData().m_128461_(SELECTED_DIMENSION);
        int currentIndex = -1;
        for (int index = 0; index < dimensions.size(); index++) {
            if (dimensions.get(index).m_135782_().toString().equals(selected)) {
                currentIndex = index;
                break;
            }
        }
        ResourceKey<Level> destination = dimensions.get((currentIndex + 1) % dimensions.size());
        player.getPersistentData().m_128359_(SELECTED_DIMENSION, destination.m_135782_().toString());
        player.m_5661_(Component.m_237110_(
                "message.galdetra.rinnegan.portal_selected", dimensionName(destination)
        ), true);
    }

    /** Rinnegan portals may lead anywhere except the excluded dimensions and the mod's test stages. */
    static boolean isPortalDestination(ResourceKey<Level> dimension) {
        // The Chunin exam and beast-bond worlds are refused outright, as is a null key.
        if (dimension == null || dimension.equals(ChuninExams.DIMENSION)
                || dimension.equals(BeastBond.WORLD)) return false;
        ResourceLocation id = dimension.m_135782_();
        String path = id.m_135815_();
        // Other namespaces are always allowed. Within "galdetra", only the test-style path
        // patterns are refused.
        return !id.m_135827_().equals("galdetra")
                || (!path.endsWith("_test") && !path.startsWith("test_") && !path.startsWith("test/")
                && !path.startsWith("estate_locate_"));
    }

    /**
     * The source's home realm is KaguyaDimensions.CORE for the third eye and the EYE_REALMS entry
     * otherwise; a source without an entry gets a null home, which matches no dimension.
     */
    static List<ResourceKey<Level>> availableDestinations(ServerPlayer player, ResourceLocation source) {
        ResourceKey<Level> home = RinneSharinganProgression.POWER.equals(source)
                ? KaguyaDimensions.CORE : EYE_REALMS.get(source);
        ResourceKey<Level> current = player.m_9236_().m_46472_();
        List<ResourceKey<Level>> dimensions = new ArrayList<>();
        for (ResourceKey<Level> dimension : player.m_20194_().m_129784_()) {
            // Other eyes' realms are skipped before the general filter. The current dimension and
            // keys for which m_129880_ gives null are dropped too, so the list never offers the
            // player's own dimension.
            if (EYE_REALMS.containsValue(dimension) && !dimension.equals(home)) continue;
            if (!isPortalDestination(dimension) || dimension.equals(current)
                    || player.m_20194_().m_129880_(dimension) == null) continue;
            dimensions.add(dimension);
        }
        // Sorting by id string gives a stable cycling order across calls.
        dimensions.sort(Comparator.comparing(key -> key.m_135782_().toString()));
        // The front slot goes to the home realm when the player is elsewhere, or to Level.f_46428_
        // when already home. For example, at home with sorted [a, Level.f_46428_, b] the result is
        // [Level.f_46428_, a, b]. If the preferred key is not in the list, the order stays as
        // sorted.
        ResourceKey<Level> preferred = current.equals(home) ? Level.f_46428_ : home;
        if (dimensions.remove(preferred)) dimensions.add(0, preferred);
        return dimensions;
    }

    /**
     * Resolves the stored selection against the current list. A stale, unparsable or foreign id
     * falls back to the first entry and is written back, and an empty list removes the key. The
     * result is null only when nothing is available.
     */
    static ResourceKey<Level> selectedDestination(ServerPlayer player, ResourceLocation source) {
        List<ResourceKey<Level>> available = availableDestinations(player, source);
        ResourceLocation selected = ResourceLocation.m_135820_(
                player.getPersistentData().m_128461_(SELECTED_DIMENSION));
        if (selected != null) {
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, selected);
            if (available.contains(key)) return key;
        }
        if (available.isEmpty()) {
            player.getPersistentData().m_128473_(SELECTED_DIMENSION);
            return null;
        }
        ResourceKey<Level> fallback = available.get(0);
        player.getPersistentData().m_128359_(SELECTED_DIMENSION, fallback.m_135782_().toString());
        return fallback;
    }

    /**
     * Places the portal 4.0 units along m_20154_ from m_146892_, lowered by 0.5, with the player's
     * yaw and zero pitch.
     */
    private static void openDimensionPortal(ServerPlayer player, ResourceLocation source) {
        ResourceKey<Level> destination = selectedDestination(player, source);
        if (destination == null) {
            player.m_5661_(Component.m_237113_("No other loaded dimension is available."), true);
            return;
        }
        Vec3 center = player.m_146892_().m_82549_(player.m_20154_().m_82490_(4.0));
        KamuiPortalEntity portal = GaldeTra.KAMUI_PORTAL.get().m_20615_(player.m_284548_());
        // If m_20615_ gives no entity, nothing happens and no message is sent.
        if (portal == null) return;
        portal.setDestination(destination);
        portal.m_7678_(center.f_82479_, center.f_82480_ - 0.5, center.f_82481_, player.m_146908_(), 0.0f);
        // Both cube checks run after the portal is positioned, since intersectsShell tests its
        // rinneganEntryArea. They run before m_7967_, so a blocked portal is never added to the
        // level.
        if (GreenPerfectCube.blocks(player.m_284548_(), player.m_146892_(), center)
                || GreenPerfectCube.intersectsShell(player.m_284548_(), portal.rinneganEntryArea())) {
            portalBlocked(player);
            return;
        }
        player.m_284548_().m_7967_(portal);
        player.m_284548_().m_8767_(ParticleTypes.f_123789_, center.f_82479_, center.f_82480_, center.f_82481_,
                90, 0.65, 0.65, 0.65, 0.25);
        player.m_284548_().m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11860_,
                SoundSource.PLAYERS, 0.9f, 1.25f);
        player.m_5661_(Component.m_237110_(
                "message.galdetra.rinnegan.portal_opened", dimensionName(destination)), true);
    }

    /** Moves an entity through a Rinnegan portal to a safe spot in the destination dimension. */
    static void teleportEntityThroughPortal(Entity entity, ResourceKey<Level> destinationKey) {
        // Returns early for a refused destination, when m_213877_ is set, when the entity is not
        // in a ServerLevel, or when the entity is already in the destination.
        if (!isPortalDestination(destinationKey) || entity.m_213877_()
                || !(entity.m_9236_() instanceof ServerLevel origin)
                || origin.m_46472_() == destinationKey) return;
        ServerLevel destination = origin.m_7654_().m_129880_(destinationKey);
        if (destination == null) return;
        // Each refusal path ends before the origin particles and before changeDimension, so a
        // refused entity stays where it was with no effects.
        if (GreenPerfectCube.enclosed(entity)) {
            portalBlocked(entity);
            return;
        }
        // The landing search keeps the entity's current x and z, so travel keeps horizontal
        // position, clamped to the destination's border.
        BlockPos safe = findSafeDestination(destination, entity, entity.m_20185_(), entity.m_20189_());
        if (safe == null) {
            if (entity instanceof ServerPlayer player) player.m_5661_(
                    Component.m_237113_("No safe landing spot nearby in that dimension."), true);
            return;
        }
        Vec3 target = Vec3.m_82539_(safe);
        if (!GreenPerfectCube.allowsTeleport(entity, destination, target)) {
            portalBlocked(entity);
            return;
        }
        origin.m_8767_(ParticleTypes.f_123760_, entity.m_20185_(),
                entity.m_20186_() + entity.m_20206_() * 0.5, entity.m_20189_(), 70, 0.4, 0.65, 0.4, 0.3);
        // This teleporter pins the arrival to the precomputed target. placeEntity passes false to
        // repositionEntity, so no portal placement is requested. getPortalInfo returns target with
        // Vec3.f_82478_ as speed and the entity's own rotation, and playTeleportSound returns
        // false, so the only sound is the one played below.
        ITeleporter teleporter = new ITeleporter() {
            @Override
            public Entity placeEntity(Entity traveling, ServerLevel source, ServerLevel dest,
                                      float yaw, Function<Boolean, Entity> repositionEntity) {
                return repositionEntity.apply(false);
            }

            @Override
            public PortalInfo getPortalInfo(Entity traveling, ServerLevel dest,
                                             Function<ServerLevel, PortalInfo> fallback) {
                return new PortalInfo(target, Vec3.f_82478_, traveling.m_146908_(), traveling.m_146909_());
            }

            @Override
            public boolean playTeleportSound(ServerPlayer teleportedPlayer, ServerLevel source,
                                             ServerLevel dest) {
                return false;
            }
        };
        Entity moved = entity.changeDimension(destination, teleporter);
        // changeDimension may return null, in which case the arrival effects and resets are
        // skipped.
        if (moved != null) {
            // f_19789_ and the motion set through m_20256_ are reset on the moved entity, which
            // may be a different instance from the one passed in.
            moved.f_19789_ = 0.0f;
            moved.m_20256_(Vec3.f_82478_);
            destination.m_8767_(ParticleTypes.f_123789_, target.f_82479_,
                    target.f_82480_ + moved.m_20206_() * 0.5, target.f_82481_, 70, 0.4, 0.65, 0.4, 0.3);
            destination.m_5594_(null, safe, SoundEvents.f_11852_,
                    SoundSource.PLAYERS, 1.0f, 0.8f);
        }
    }

    /**
     * Only ServerPlayer entities get the barrier message; other entities are refused silently.
     */
    private static void portalBlocked(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237115_("message.galdetra.rinnegan.portal_barrier"), true);
        }
    }

    @Nullable
    static BlockPos findSafeDestination(ServerLevel level, Entity traveler,
                                        double sourceX, double sourceZ) {
        // Keep the source position (clamped inside the world border) and search the surrounding
        // columns for a safe landing; in Kamui the nearest pillar is tried first.
        double padding = Math.max(2.0, traveler.m_20205_() / 2.0 + 1.0);
        double x = Math.max(level.m_6857_().m_61955_() + padding,
                Math.min(level.m_6857_().m_61957_() - padding, sourceX));
        double z = Math.max(level.m_6857_().m_61956_() + padding,
                Math.min(level.m_6857_().m_61958_() - padding, sourceZ));
        BlockPos center = BlockPos.m_274561_(x, 64.0, z);
        // The pillar result is used only if isSafeLanding accepts it; otherwise the normal column
        // search runs.
        if (level.m_46472_().equals(KAMUI_DIMENSION)) {
            BlockPos pillar = KamuiPillarGeneration.findNearestPillarLanding(
                    level, center.m_123341_(), center.m_123343_());
            if (pillar != null && isSafeLanding(level, traveler, pillar)) return pillar;
        }
        // The scan ceiling is capped at m_141937_ + m_143344_ when f_63856_ is set; this same
        // formula appears in createSafeLanding and isSafeLanding.
        int ceiling = level.m_6042_().f_63856_()
                ? Math.min(level.m_151558_(), level.m_141937_() + level.m_143344_())
                : level.m_151558_();
        // Searches square rings outward from the center. Ring r keeps only cells with Chebyshev
        // distance r, for 8r columns (1 at r = 0), so nearer rings are always tried first. Up to
        // 33 × 33 = 1089 columns are visited.
        for (int radius = 0; radius <= 16; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                    int columnX = center.m_123341_() + dx;
                    int columnZ = center.m_123343_() + dz;
                    // Columns outside the border, tested at y 64, are skipped.
                    if (!level.m_6857_().m_61937_(new BlockPos(columnX, 64, columnZ))) {
                        continue;
                    }
                    // Calls m_6325_ on the column's chunk (block coordinates shifted right by 4)
                    // before any heightmap lookup.
                    level.m_6325_(columnX >> 4, columnZ >> 4);
                    // In Level.f_46428_ only the single surface height is tried per column. Other
                    // dimensions scan every y downward from min(ceiling - 2, heightmap), so caves
                    // and covered spaces can be found.
                    if (level.m_46472_().equals(Level.f_46428_)) {
                        int surfaceY = level.m_6924_(Heightmap.Types.WORLD_SURFACE, columnX, columnZ);
                        BlockPos feet = new BlockPos(columnX, surfaceY, columnZ);
                        if (isSafeLanding(level, traveler, feet)) return feet;
                        continue;
                    }
                    int top = Math.min(ceiling - 2, level.m_6924_(
                            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, columnX, columnZ));
                    for (int y = top; y > level.m_141937_(); y--) {
                        BlockPos feet = new BlockPos(columnX, y, columnZ);
                        if (isSafeLanding(level, traveler, feet)) return feet;
                    }
                }
            }
        }
        // Reached only when no column within 16 rings passed, for example in fully solid terrain.
        return createSafeLanding(level, traveler, center);
    }

    /** Last-resort room generation, used only when no natural passable space exists nearby. */
    @Nullable
    static BlockPos createSafeLanding(ServerLevel level, Entity traveler, BlockPos center) {
        EntityDimensions standing = traveler.m_6972_(Pose.STANDING);
        // Room size from the larger of current and standing sizes. A 0.6 × 1.8 traveler gives
        // radius max(2, ceil(0.9)) = 2 and headroom max(3, 2 + 1) = 3. The box then spans 5 × 5
        // columns and y from feet - 1 to feet + 3.
        int radius = Math.max(2, (int) Math.ceil(Math.max(traveler.m_20205_(), standing.f_20377_) / 2.0f + 0.6));
        int headroom = Math.max(3, (int) Math.ceil(Math.max(traveler.m_20206_(), standing.f_20378_)) + 1);
        int ceiling = level.m_6042_().f_63856_()
                ? Math.min(level.m_151558_(), level.m_141937_() + level.m_143344_())
                : level.m_151558_();
        WorldBorder border = level.m_6857_();
        // The whole box, including its outer faces, must fit inside the border, or null is
        // returned.
        if (center.m_123341_() - radius < border.m_61955_()
                || center.m_123341_() + radius + 1 > border.m_61957_()
                || center.m_123343_() - radius < border.m_61956_()
                || center.m_123343_() + radius + 1 > border.m_61958_()) return null;
        int highest = ceiling - headroom - 1;
        int lowest = level.m_141937_() + 2;
        if (highest < lowest) return null;
        // The start height is the surface height at the center, raised to at least 64 and clamped
        // into [lowest, highest].
        int preferred = Math.max(lowest, Math.min(highest,
                Math.max(64, level.m_6924_(Heightmap.Types.WORLD_SURFACE, center.m_123341_(), center.m_123343_()))));
        // Tries every height once, starting at preferred, going up and wrapping to lowest. For
        // example, lowest 2, highest 10, preferred 8 tries 8, 9, 10, 2, 3, …, 7.
        for (int offset = 0; offset <= highest - lowest; offset++) {
            int y = lowest + Math.floorMod(preferred - lowest + offset, highest - lowest + 1);
            BlockPos feet = new BlockPos(center.m_123341_(), y, center.m_123343_());
            BlockPos min = feet.m_7918_(-radius, -1, -radius);
            BlockPos max = feet.m_7918_(radius, headroom, radius);
            // Heights where the box overlaps a GreenPerfectCube are skipped, so the room never
            // cuts into one.
            if (GreenPerfectCube.overlaps(level, new AABB(min, max.m_7918_(1, 1, 1)))) continue;
            boolean replaceable = true;
            for (BlockPos pos : BlockPos.m_121940_(min, max)) {
                BlockState state = level.m_8055_(pos);
                // The box is refused if any block has a negative m_60800_ value or m_155947_ is
                // true; nothing is changed until every block passes.
                if (state.m_60800_(level, pos) < 0.0f || state.m_155947_()) {
                    replaceable = false;
                    break;
                }
            }
            if (!replaceable) continue;
            // Every block on the six outer faces is set to the Blocks.f_50080_ state. This gives
            // the floor under the feet (y - 1) and closes the room.
            for (BlockPos pos : BlockPos.m_121940_(min, max)) {
                if (pos.m_123341_() == min.m_123341_() || pos.m_123341_() == max.m_123341_()
                        || pos.m_123343_() == min.m_123343_() || pos.m_123343_() == max.m_123343_()
                        || pos.m_123342_() == min.m_123342_() || pos.m_123342_() == max.m_123342_()) {
                    level.m_46597_(pos, Blocks.f_50080_.m_49966_());
                }
            }
            // The interior one block in from each face is set to the Blocks.f_50016_ state. With
            // radius 2 and headroom 3 that is a 3 × 3 × 3 space from the feet level up.
            for (BlockPos pos : BlockPos.m_121940_(min.m_7918_(1, 1, 1), max.m_7918_(-1, -1, -1))) {
                level.m_46597_(pos, Blocks.f_50016_.m_49966_());
            }
            // A carved room that still fails isSafeLanding gives null, and no other height is
            // tried after building.
            return isSafeLanding(level, traveler, feet) ? feet : null;
        }
        return null;
    }

    static boolean isSafeLanding(ServerLevel level, Entity traveler, BlockPos feet) {
        return isSafeLanding(level, traveler, Vec3.m_82539_(feet));
    }

    /**
     * Checks a body-sized box at the position: inside the vertical range and the border, standing
     * on surfaces that pass the m_60783_ UP test, clear of fluids and the listed blocks, and free
     * for m_45756_.
     */
    static boolean isSafeLanding(ServerLevel level, Entity traveler, Vec3 position) {
        BlockPos feet = BlockPos.m_274446_(position);
        EntityDimensions standing = traveler.m_6972_(Pose.STANDING);
        double width = Math.max(traveler.m_20205_(), standing.f_20377_);
        double height = Math.max(traveler.m_20206_(), standing.f_20378_);
        double x = position.f_82479_;
        double z = position.f_82481_;
        AABB body = new AABB(x - width / 2.0, position.f_82480_, z - width / 2.0, x + width / 2.0, position.f_82480_ + height, z + width / 2.0);
        int ceiling = level.m_6042_().f_63856_()
                ? Math.min(level.m_151558_(), level.m_141937_() + level.m_143344_())
                : level.m_151558_();
        WorldBorder border = level.m_6857_();
        // The box must lie strictly above m_141937_ and below the ceiling, and inside all four
        // border sides.
        if (body.f_82289_ <= level.m_141937_() || body.f_82292_ >= ceiling
                || body.f_82288_ < border.m_61955_() || body.f_82291_ > border.m_61957_()
                || body.f_82290_ < border.m_61956_() || body.f_82293_ > border.m_61958_()) {
            return false;
        }
        BlockPos below = feet.m_7495_();
        if (!level.m_8055_(below).m_60783_(level, below, Direction.UP)) return false;
        // Every block under the footprint must pass the same top-face test. The 0.001 inset keeps
        // a box edge that sits exactly on a block boundary from pulling in the next column. For
        // example, a body from x 10.2 to 10.8 checks only column 10.
        for (BlockPos support : BlockPos.m_121940_(
                BlockPos.m_274561_(body.f_82288_ + 0.001, feet.m_123342_() - 1, body.f_82290_ + 0.001),
                BlockPos.m_274561_(body.f_82291_ - 0.001, feet.m_123342_() - 1, body.f_82293_ - 0.001)
        )) {
            if (!level.m_8055_(support).m_60783_(level, support, Direction.UP)) return false;
        }
        // The hazard scan grows the box by 0.1 sideways and reaches one block below the feet. Any
        // fluid, the tagged blocks or the named blocks next to or under the body reject the spot.
        for (BlockPos pos : BlockPos.m_121940_(
                BlockPos.m_274561_(body.f_82288_ - 0.1, body.f_82289_ - 1.0, body.f_82290_ - 0.1),
                BlockPos.m_274561_(body.f_82291_ + 0.1, body.f_82292_, body.f_82293_ + 0.1)
        )) {
            BlockState state = level.m_8055_(pos);
            if (!state.m_60819_().m_76178_() || state.m_204336_(BlockTags.f_13076_)
                    || state.m_60713_(Blocks.f_50450_) || state.m_60713_(Blocks.f_50128_)
                    || state.m_60713_(Blocks.f_50683_) || state.m_60713_(Blocks.f_50684_)
                    || state.m_60713_(Blocks.f_50685_) || state.m_60713_(Blocks.f_50070_)
                    || state.m_60713_(Blocks.f_152499_)) return false;
        }
        return level.m_45756_(traveler, body);
    }

    /**
     * Uses the m_214296_("dimension") translation key with a readable fallback: title case for
     * "minecraft" and "galdetra" ids, and the full id string for other namespaces.
     */
    private static Component dimensionName(ResourceKey<Level> dimension) {
        ResourceLocation id = dimension.m_135782_();
        String fallback = id.m_135827_().equals("minecraft")
                || id.m_135827_().equals("galdetra")
                ? titleCase(id.m_135815_())
                : id.toString();
        return Component.m_264568_(id.m_214296_("dimension"), fallback);
    }

    /**
     * Splits on underscores and capitalizes each part. "green_rinnegan_plains" becomes "Green
     * Rinnegan Plains", and empty parts from "a__b" are skipped, giving "A B".
     */
    private static String titleCase(String value) {
        String[] words = value.split("_");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) continue;
            if (!result.isEmpty()) result.append(' ');
            result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return result.toString();
    }

    private static void swapWithTarget(ServerPlayer player) {
        // The whole swap runs inside a FullCounter scope that the try block closes on every exit,
        // including the miss and capture returns.
        try (FullCounter.Scope fullCounterSource = FullCounter.source(player)) {
        Vec3 start = player.m_146892_();
        Vec3 end = start.m_82549_(player.m_20154_().m_82490_(RANGE));
        // The candidate area is the player's box stretched RANGE along m_20154_ and grown by 1.0.
        // The filter keeps only other living entities with m_6084_ true.
        AABB searchArea = player.m_20191_()
                .m_82369_(player.m_20154_().m_82490_(RANGE)).m_82400_(1.0);
        EntityHitResult hit = ProjectileUtil.m_37287_(player, start, end, searchArea,
                entity -> entity instanceof LivingEntity && entity != player && entity.m_6084_(),
                RANGE * RANGE);
        if (hit == null || !(hit.m_82443_() instanceof LivingEntity target)) {
            // A miss sends the miss visual toward the JutsuAim point at full range and returns
            // without moving anyone.
            JutsuAim.miss(player, JutsuAim.point(player, RANGE), 0xA2A2BE);
            return;
        }

        ServerLevel level = player.m_284548_();
        // If FullCounter.captureSwap handles the target, it returns true and this swap stops
        // before any movement.
        if (FullCounter.captureSwap(player, target)) return;
        // Both positions and rotations are saved before either move, so the second teleport uses
        // the player's old spot, not the spot just taken. Each side keeps its own facing.
        Vec3 playerPosition = player.m_20182_();
        Vec3 targetPosition = target.m_20182_();
        float playerYaw = player.m_146908_();
        float playerPitch = player.m_146909_();
        float targetYaw = target.m_146908_();
        float targetPitch = target.m_146909_();
        player.m_8999_(level, targetPosition.f_82479_, targetPosition.f_82480_, targetPosition.f_82481_, playerYaw, playerPitch);
        // Player targets are moved with m_8999_ like the caster. Other entities are moved with
        // m_6021_, and their yaw and pitch are then set again.
        if (target instanceof ServerPlayer targetPlayer) {
            targetPlayer.m_8999_(level, playerPosition.f_82479_, playerPosition.f_82480_, playerPosition.f_82481_, targetYaw, targetPitch);
        } else {
            target.m_6021_(playerPosition.f_82479_, playerPosition.f_82480_, playerPosition.f_82481_);
            target.m_146922_(targetYaw);
            target.m_146926_(targetPitch);
        }
        // The visuals are sent from the two original positions, one block above each, to the same
        // point.
        JutsuVisuals.send(player, JutsuVisuals.Shape.SPACE_SWAP,
                playerPosition.m_82520_(0.0, 1.0, 0.0), playerPosition, 0xA2A2BE, 1.0, 8);
        JutsuVisuals.send(player, JutsuVisuals.Shape.SPACE_SWAP,
                targetPosition.m_82520_(0.0, 1.0, 0.0), targetPosition, 0xA2A2BE, 1.0, 8);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_,
                SoundSource.PLAYERS, 1.0f, 0.7f);
        }
    }
}
