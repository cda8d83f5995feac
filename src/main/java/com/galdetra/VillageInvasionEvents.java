/*
 * Runs village invasions by invader mobs. An operator command or a periodic check on idle invaders
 * picks the nearest occupied village point of interest within 96 blocks, collects ground columns
 * around it and a path to one of them, then starts the invasion at the path's end and records the
 * mob in VillageInvasionState. While no qualifying player is within 128 blocks of the invasion
 * center, the tick and attack handlers freeze the invader and its clones. Both ways of starting
 * refuse while VillageInvasionState reports an active invasion anywhere on the server, so a new
 * one cannot begin while another is tracked.
 */
package com.galdetra;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class VillageInvasionEvents {
    /**
     * Squared distance limit, 128 × 128 = 16384, so a squared player distance up to 16384 means
     * within 128 blocks and no square root is needed.
     */
    private static final double PLAYER_RADIUS_SQUARED = 128D * 128D;

    private VillageInvasionEvents() {
    }

    /**
     * True when any player in the level passes the m_6084_ check, fails the m_5833_ check, and is
     * within 128 blocks of the middle of the center block given by Vec3.m_82512_.
     */
    static boolean hasNearbyPlayer(ServerLevel level, BlockPos center) {
        return level.m_6907_().stream().anyMatch(player -> player.m_6084_() && !player.m_5833_()
                && player.m_20238_(Vec3.m_82512_(center)) <= PLAYER_RADIUS_SQUARED);
    }

    // An invader (or a clone it summoned) is paused while no player is near its village.
    static boolean isPaused(Entity entity) {
        // A clone is paused exactly when the entity from its m_269323_() is; if that is null, the
        // recursive call fails every instanceof test and returns false.
        if (entity instanceof TechniqueCloneEntity clone) {
            return isPaused(clone.m_269323_());
        }
        // Only an entity that is currently invading, sits in a server level and has no nearby
        // player around its invasion center counts as paused; anything else, including a null
        // entity, gives false.
        return entity instanceof VillageInvader invader && invader.isVillageInvader()
                && entity.m_9236_() instanceof ServerLevel level && !hasNearbyPlayer(level, invader.getInvasionCenter());
    }

    /**
     * HIGHEST priority makes the cancel happen before other tick handlers; handlers not set to
     * receive canceled events, such as approachNearbyVillage and VillageInvasionState.tickInvader,
     * then never see this tick.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void pauseUnattendedInvasion(LivingEvent.LivingTickEvent event) {
        if (event.getEntity() instanceof Mob mob && mob.m_6084_() && isPaused(mob)) {
            // Tracking here keeps the frozen mob registered, because the canceled tick no longer
            // reaches VillageInvasionState.tickInvader.
            VillageInvasionState.get((ServerLevel) mob.m_9236_()).track(mob);
            // Drop the target, stop the current path from m_21573_ and set motion to
            // Vec3.f_82478_, then cancel the tick so the mob's own update does not run while
            // unattended.
            mob.m_6710_(null);
            mob.m_21573_().m_26573_();
            mob.m_20256_(Vec3.f_82478_);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preventUnattendedDamage(LivingAttackEvent event) {
        // Cancels every attack whose source entity is a paused invader or clone; a null source
        // entity is never paused, so such attacks go through.
        if (isPaused(event.getSource().m_7639_())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void registerInvasionCommands(RegisterCommandsEvent event) {
        // Registers /galdetra invasion <name>, usable only by sources passing m_6761_(2); each
        // literal calls start with one entity type and the display name used in its messages.
        event.getDispatcher().register(Commands.m_82127_("galdetra")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("invasion")
                        .then(Commands.m_82127_("itachi").executes(context -> start(context.getSource(),
                                GaldeTra.ITACHI.get(), "Itachi")))
                        .then(Commands.m_82127_("pain").executes(context -> start(context.getSource(),
                                GaldeTra.PAIN.get(), "Pain")))
                        .then(Commands.m_82127_("hidan").executes(context -> start(context.getSource(),
                                GaldeTra.HIDAN.get(), "Hidan")))
                        .then(Commands.m_82127_("kakuzu").executes(context -> start(context.getSource(),
                                GaldeTra.KAKUZU.get(), "Kakuzu")))
                        .then(Commands.m_82127_("deidara").executes(context -> start(context.getSource(),
                                GaldeTra.DEIDARA.get(), "Deidara")))
                        .then(Commands.m_82127_("konan").executes(context -> start(context.getSource(),
                                GaldeTra.KONAN.get(), "Konan")))
                        .then(Commands.m_82127_("orochimaru").executes(context -> start(context.getSource(),
                                GaldeTra.OROCHIMARU.get(), "Orochimaru")))
                        .then(Commands.m_82127_("sasori").executes(context -> start(context.getSource(),
                                GaldeTra.SASORI.get(), "Sasori")))
                        .then(Commands.m_82127_("kisame").executes(context -> start(context.getSource(),
                                GaldeTra.KISAME.get(), "Kisame")))
                        .then(Commands.m_82127_("zabuza").executes(context -> start(context.getSource(),
                                GaldeTra.ZABUZA.get(), "Zabuza")))
                        .then(Commands.m_82127_("zabuza").executes(context -> start(context.getSource(),
                                GaldeTra.ZABUZA.get(), "Zabuza")))
                        .then(Commands.m_82127_("obito").executes(context -> start(context.getSource(),
                                GaldeTra.OBITO.get(), "Obito")))));
    }

    @SubscribeEvent
    public static void approachNearbyVillage(LivingEvent.LivingTickEvent event) {
        // Continues only for a living invader in a server level that is not already invading,
        // reports it can start, is not a friendly NPC and has no m_5448_ target, and only on ticks
        // where f_19797_ plus m_19879_() is a multiple of 100.
        if (!(event.getEntity() instanceof Mob mob && mob instanceof VillageInvader invader) || invader.isVillageInvader() || !invader.canStartVillageInvasion() || ShindoNpcRelations.isFriendlyNpc(mob) || !(mob.m_9236_() instanceof ServerLevel level) || !mob.m_6084_()
                || mob.m_5448_() != null || (mob.f_19797_ + mob.m_19879_()) % 100 != 0) return;

        // Nearest occupied point of the filtered POI type within 96 blocks of the mob, limited to
        // positions passing m_46805_ and compared by squared distance; null when none qualify.
        BlockPos home = level.m_8904_().m_27181_(type -> type.m_203565_(PoiTypes.f_218060_), mob.m_20183_(), 96, PoiManager.Occupancy.IS_OCCUPIED)
                .map(PoiRecord::m_27257_).filter(level::m_46805_).min(Comparator.comparingDouble(pos -> pos.m_123331_(mob.m_20183_()))).orElse(null);
        // Stops unless a player is near that village and no invasion is active anywhere on the
        // server.
        if (home == null || !hasNearbyPlayer(level, home) || VillageInvasionState.get(level).hasActiveInvasion(level.m_7654_())) return;

        // Walkable ground columns around the village center.
        Set<BlockPos> approaches = new HashSet<>();
        // A 7 × 7 grid spaced 4 blocks from -12 to 12 on each axis gives 49 columns; each keeps
        // its MOTION_BLOCKING_NO_LEAVES top position only if it passes the m_61937_ and fluid
        // checks and the block below supports an upward face.
        for (int x = -12; x <= 12; x += 4) for (int z = -12; z <= 12; z += 4) {
            BlockPos column = home.m_7918_(x, 0, z);
            if (!level.m_46805_(column)) continue;
            BlockPos ground = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            if (level.m_6857_().m_61937_(ground) && level.m_6425_(ground).m_76178_()
                    && level.m_8055_(ground.m_7495_()).m_60783_(level, ground.m_7495_(), Direction.UP)) approaches.add(ground);
        }
        if (approaches.isEmpty()) return;
        // The mob's navigation looks for a path to any collected column, with 0 as the second
        // argument; the path must pass m_77403_() and end near a player, and that end becomes the
        // invasion center.
        Path path = mob.m_21573_().m_26548_(approaches, 0);
        if (path == null || !path.m_77403_() || !hasNearbyPlayer(level, path.m_77406_())) return;
        invader.startVillageInvasion(path.m_77406_());
        // startVillageInvasion may decline, so the mob is tracked and announced only if it now
        // reports itself invading.
        if (!invader.isVillageInvader()) return;
        VillageInvasionState.get(level).track(mob);
        // Players within 128 blocks of the village POI, not of the path end, get the warning with
        // the mob's display name; KonanEntity gets "her", every other invader "him".
        for (ServerPlayer player : level.m_6907_()) if (player.m_20275_(home.m_123341_(), home.m_123342_(), home.m_123343_()) <= PLAYER_RADIUS_SQUARED)
            player.m_213846_(mob.m_5446_().m_6881_().m_130946_(" is attacking the village! Defeat " + (mob instanceof KonanEntity ? "her" : "him") + " to protect the villagers."));
    }

    /**
     * Returns 1 when the boss is spawned and invading and 0 on every refusal; each refusal sends
     * an error to the source, except a null result from m_20615_, which returns 0 silently.
     */
    private static int start(CommandSourceStack source, EntityType<? extends Monster> bossType, String bossName) {
        ServerLevel level = source.m_81372_();
        if (level.m_46791_() == Difficulty.PEACEFUL) {
            source.m_81352_(Component.m_237113_("Change the difficulty from Peaceful before starting an invasion."));
            return 0;
        }
        if (VillageInvasionState.get(level).hasActiveInvasion(level.m_7654_())) {
            source.m_81352_(Component.m_237113_("A village invasion is already active. Defeat the invader first."));
            return 0;
        }

        // The village is chosen around the command source's position with the same 96-block
        // nearest-POI rule that wandering invaders use.
        BlockPos origin = BlockPos.m_274446_(source.m_81371_());
        BlockPos center = level.m_8904_().m_27181_(type -> type.m_203565_(PoiTypes.f_218060_), origin, 96, PoiManager.Occupancy.IS_OCCUPIED)
                .map(PoiRecord::m_27257_).filter(level::m_46805_).min(Comparator.comparingDouble(pos -> pos.m_123331_(origin))).orElse(null);
        if (center == null) {
            source.m_81352_(Component.m_237113_("No inhabited village within 96 blocks. Stand near villagers with claimed beds."));
            return 0;
        }
        if (!hasNearbyPlayer(level, center)) {
            source.m_81352_(Component.m_237113_("A living, non-spectator player must be within 128 blocks of the village."));
            return 0;
        }

        // One boss instance is created up front and moved for each collision test below; it joins
        // the level only once a spawn point is accepted.
        Monster boss = bossType.m_20615_(level);
        if (boss == null) return 0;

        // Ground columns near the village center where the boss would fit.
        Set<BlockPos> approaches = new HashSet<>();
        for (int x = -12; x <= 12; x += 4) for (int z = -12; z <= 12; z += 4) {
            BlockPos column = center.m_7918_(x, 0, z);
            if (!level.m_46805_(column)) continue;
            BlockPos ground = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            if (level.m_6857_().m_61937_(ground) && level.m_6425_(ground).m_76178_()
                    && level.m_8055_(ground.m_7495_()).m_60783_(level, ground.m_7495_(), Direction.UP)) {
                // Placing the boss on the column before the m_45786_ test means only columns where
                // its own box fits become path targets.
                boss.m_7678_(ground.m_123341_() + 0.5, ground.m_123342_(), ground.m_123343_() + 0.5, 0, 0);
                if (level.m_45786_(boss)) approaches.add(ground);
            }
        }

        // Try 16 points on a ring around the village for each radius in turn.
        double startAngle = level.f_46441_.m_188500_() * Math.PI * 2;
        int[] radii = {32, 40, 48, 24, 16};
        // 80 attempts, 16 per radius, in the order 32, 40, 48, 24, 16; attempt 17, for example,
        // uses radii[17 / 16] = 40 at startAngle plus 17π/8, which is π/8 past the start. An empty
        // approach set skips the loop and goes straight to the failure message.
        for (int attempt = 0; attempt < radii.length * 16 && !approaches.isEmpty(); attempt++) {
            double angle = startAngle + attempt * Math.PI * 2 / 16;
            int radius = radii[attempt / 16];
            // The int casts truncate toward zero, so a chosen column can sit up to a block inside
            // the ideal ring.
            BlockPos column = center.m_7918_((int) (Math.cos(angle) * radius), 0, (int) (Math.sin(angle) * radius));
            if (!level.m_46805_(column)) continue;
            BlockPos spawn = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            if (!level.m_6857_().m_61937_(spawn) || !level.m_6425_(spawn).m_76178_()
                    || !level.m_8055_(spawn.m_7495_()).m_60783_(level, spawn.m_7495_(), Direction.UP)) continue;
            boss.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0, 0);
            if (!level.m_45786_(boss)) continue;
            boss.m_6853_(true);
            Path path = boss.m_21573_().m_26548_(approaches, 0);
            // The path from this spawn must pass m_77403_() and end near a player; otherwise the
            // next ring point is tried.
            if (path == null || !path.m_77403_() || !hasNearbyPlayer(level, path.m_77406_())) continue;
            // Spawn setup with MobSpawnType.COMMAND runs before the invasion starts and before the
            // boss is added; the cast requires every type passed to start to implement
            // VillageInvader.
            boss.m_6518_(level, level.m_6436_(spawn), MobSpawnType.COMMAND, null, null);
            ((VillageInvader) boss).startVillageInvasion(path.m_77406_());
            // If m_7967_ refuses the boss, the search ends and the method reports the no-route
            // message.
            if (!level.m_7967_(boss)) break;
            VillageInvasionState.get(level).track(boss);
            for (ServerPlayer player : level.m_6907_()) {
                if (player.m_20275_(center.m_123341_(), center.m_123342_(), center.m_123343_()) <= PLAYER_RADIUS_SQUARED) {
                    player.m_213846_(Component.m_237113_(bossName + " is attacking the village! Defeat "
                            + (boss instanceof KonanEntity ? "her" : "him") + " to protect the villagers."));
                }
            }
            source.m_288197_(() -> Component.m_237113_(bossName + "'s village invasion has started."), true);
            return 1;
        }
        // Reached when all 80 ring points fail or no approach column was found.
        source.m_81352_(Component.m_237113_("No safe route to the village outskirts was found. Try a village with accessible ground nearby."));
        return 0;
    }
}
