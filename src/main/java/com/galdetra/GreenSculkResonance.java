/*
 * Keeps a timed sense on a player or Hajime boss that scans nearby living entities every few ticks
 * and marks those judged to be running. ACTIVE maps each caster's UUID to its Sense, which holds
 * the positions from the previous scan so that each movement is the difference between two scans.
 * The player and NPC tick handlers drive tickSense, which ends the sense, charges chakra upkeep
 * and triggers scans. Players receive the running set over ByakuganNetwork, while a boss uses it
 * to pick and chase a target. The event handlers and clear remove entries when the caster leaves.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.energybar.EnergyBar;

/** Green Rinnegan sense that tracks running entities around the user and reports them. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class GreenSculkResonance {
    /**
     * Scans run when the age is a multiple of this, so each movement covers 3 ticks: ages 3, 6, 9
     * and so on.
     */
    private static final int SCAN_INTERVAL = 3;
    /**
     * Caps how many entities one scan collects; past 96 the rest are not considered.
     */
    private static final int MAX_TARGETS = 96;

    /**
     * Holds one Sense per caster UUID; an entry present means the sense is on.
     */
    private static final Map<UUID, Sense> ACTIVE = new HashMap<>();

    private static final class Sense {
        final LivingEntity viewer;
        final ServerLevel level;
        final long started;
        /**
         * Replaced as a whole each scan; a target needs an entry from the previous scan before it
         * can count as running.
         */
        Map<UUID, Vec3> positions = Map.of();
        Set<UUID> visible = Set.of();

        /**
         * The start time is taken from the caster's level clock, and tickSense later measures age
         * against that same clock.
         */
        Sense(LivingEntity viewer) {
            this.viewer = viewer;
            this.level = (ServerLevel) viewer.m_9236_();
            this.started = level.m_46467_();
        }
    }

    private GreenSculkResonance() {}

    public static boolean cast(ServerPlayer viewer) {
        if (!GreenRinneganEvents.active(viewer)) {
            return false;
        }
        // Only one sense per caster; a repeat cast returns whatever fail reports.
        if (ACTIVE.containsKey(viewer.m_20148_())) {
            return GreenRinneganEvents.fail(viewer, "sense_active");
        }
        Sense sense = new Sense(viewer);
        ACTIVE.put(viewer.m_20148_(), sense);
        // Scanning at once records first positions, so the scan at age 3 can already measure
        // movement.
        scan(viewer);
        return true;
    }

    /** Boss-side counterpart of the player cast. */
    static boolean cast(HajimeEntity boss, LivingEntity target) {
        // Returns false with no effect if any check fails, including an existing sense.
        if (!(boss.m_9236_() instanceof ServerLevel) || !GreenRinneganEvents.active(boss)
                || !NpcJutsuCasting.committedTargetValid(boss, target)
                || ACTIVE.containsKey(boss.m_20148_())) {
            return false;
        }
        ACTIVE.put(boss.m_20148_(), new Sense(boss));
        scan(boss);
        JutsuVisuals.send(boss, JutsuVisuals.Shape.RING, boss.m_20182_(), boss.m_20182_(), 0x3EBAA7, 3.0, 10);
        return true;
    }

    /** A target counts as running when it sprints forward or moves along its path on the ground. */
    static boolean running(LivingEntity target, Vec3 movement) {
        // Rules out several states, recent hurt time, and movement below 0.04 * 0.0625 = 0.0025 in
        // the m_165925_ measure of the scan-to-scan displacement.
        if (!target.m_6084_() || !target.m_20096_() || target.m_20159_()
                || target.m_5833_() || target.m_6144_() || target.m_21255_()
                || target.m_6069_() || target.f_20916_ > 0 || movement.m_165925_() < 0.04 * 0.0625) {
            return false;
        }
        // A player must sprint and move along its facing: the dot product of the direction from
        // its yaw with the movement must exceed 0.01.
        if (target instanceof Player player) {
            return player.m_20142_()
                    && Vec3.m_82498_(0F, player.m_146908_()).m_82526_(movement) > 0.01;
        }
        if (target instanceof Mob mob && !mob.m_21525_() && !mob.m_21573_().m_26571_()) {
            MoveControl control = mob.m_21566_();
            // A mob that is not sprinting still counts if its move control speed reaches the
            // configured mobRunSpeed.
            if (!mob.m_20142_() && control.m_24999_() < GreenRinneganBalance.SPIRIT.mobRunSpeed.get()) {
                return false;
            }
            Path path = mob.m_21573_().m_26570_();
            if (path == null || path.m_77392_()) {
                return false;
            }
            // The direction to the path's next point is flattened by zeroing y, so only horizontal
            // progress toward the path counts.
            Vec3 goal = path.m_77380_(mob).m_82546_(mob.m_20182_()).m_82542_(1D, 0D, 1D);
            return goal.m_82526_(movement) > 0D;
        }
        return false;
    }

    static void scan(LivingEntity player) {
        Sense sense = ACTIVE.get(player.m_20148_());
        if (sense == null) {
            return;
        }
        // Read on every scan, so a changed config radius applies at once.
        int radius = GreenRinneganBalance.SPIRIT.sculkRadius.get();
        ArrayList<LivingEntity> nearby = new ArrayList<>();
        // Entities must pass both the box around the caster and the exact check against radius
        // squared; the caster itself is excluded.
        sense.level.m_260826_(EntityTypeTest.m_156916_(LivingEntity.class),
                player.m_20191_().m_82400_(radius),
                entity -> entity != player && !entity.m_5833_() && entity.m_6084_()
                        && player.m_20280_(entity) <= radius * radius
                        && !(entity instanceof MadaraLimboEntity),
                nearby, MAX_TARGETS);

        Map<UUID, Vec3> next = new HashMap<>();
        Set<UUID> visible = new HashSet<>();
        for (LivingEntity target : nearby) {
            UUID id = target.m_20148_();
            Vec3 previous = sense.positions.get(id);
            next.put(id, target.m_20182_());
            // Line of sight is checked from eye to eye, and an entity first seen this scan never
            // counts.
            if (previous != null && running(target, target.m_20182_().m_82546_(previous))
                    && !GreenPerfectCube.blocks(sense.level, player.m_146892_(), target.m_146892_())) {
                visible.add(id);
            }
        }
        sense.positions = next;
        // Computed before the stored set is replaced, so it compares the last scan with this one.
        boolean changed = !sense.visible.equals(visible);
        sense.visible = Set.copyOf(visible);

        if (player instanceof ServerPlayer byakugan) {
            // Sends on any change, or else re-sends a non-empty set when age is a multiple of 6,
            // which is every second scan (ages 6, 12 and so on).
            if (changed || !visible.isEmpty() && (sense.level.m_46467_() - sense.started) % 6L == 0L) {
                ByakuganNetwork.sendRunners(byakugan, sense.visible);
            }
        } else if (player instanceof HajimeEntity boss && !visible.isEmpty()) {
            // A current target that is alive and passes m_142582_ keeps the boss's focus, so
            // runners are ignored.
            LivingEntity current = boss.m_5448_();
            if (current != null && current.m_6084_() && boss.m_142582_(current)) {
                return;
            }
            // Candidates must be visible runners and also the current target, a player, a friendly
            // NPC or a boss, and an enemy; the nearest wins.
            Optional<LivingEntity> runner = nearby.stream()
                    .filter(t -> visible.contains(t.m_20148_()))
                    .filter(t -> t == current || t instanceof Player
                            || ShindoNpcRelations.isFriendlyNpc(t)
                            || BossProgression.isBoss(t.m_6095_()))
                    .filter(t -> WaterReleaseJutsus.enemy(boss, t))
                    .min(Comparator.comparingDouble(boss::m_20280_));
            runner.ifPresent(target -> {
                if (target != current) {
                    boss.m_6710_(target);
                }
                // Look and path orders are issued every scan while a runner is found, even if the
                // target did not change.
                boss.m_21563_().m_24960_(target, 90F, 90F);
                boss.m_21573_().m_5624_(target, 1.10D);
            });
        }
    }

    /**
     * Returns the stored immutable set, or an empty set when no sense is on.
     */
    static Set<UUID> visible(LivingEntity player) {
        Sense sense = ACTIVE.get(player.m_20148_());
        return sense == null ? Set.of() : sense.visible;
    }

    /**
     * Only a player whose entry existed is sent an empty set to clear its display.
     */
    public static void clear(LivingEntity player) {
        if (ACTIVE.remove(player.m_20148_()) != null && player instanceof ServerPlayer byakugan) {
            ByakuganNetwork.sendRunners(byakugan, Set.of());
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs only once per tick, in the END phase, and only on the server side through the
        // ServerPlayer check.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            tickSense(player);
        }
    }

    @SubscribeEvent
    public static void npcTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity() instanceof HajimeEntity boss && !boss.m_9236_().f_46443_) {
            tickSense(boss);
        }
    }

    /**
     * Order matters: end checks run first, then upkeep, then scanning, so a sense ended by upkeep
     * never scans that tick.
     */
    private static void tickSense(LivingEntity player) {
        Sense sense = ACTIVE.get(player.m_20148_());
        if (sense == null) {
            return;
        }
        // Age 0 is the cast tick, so upkeep and scans below skip it.
        long age = player.m_9236_().m_46467_() - sense.started;
        // A different entity object under the same UUID, a change of level, or reaching
        // sculkDuration all end the sense.
        if (sense.viewer != player || sense.level != player.m_9236_() || !player.m_6084_()
                || player.m_5833_() || !GreenRinneganEvents.active(player)
                || age >= GreenRinneganBalance.SPIRIT.sculkDuration.get()) {
            clear(player);
            return;
        }
        // Upkeep is charged every 20 ticks, at ages 20, 40 and so on; at age 60 both upkeep and a
        // scan run.
        if (age > 0L && age % 20L == 0L) {
            int upkeep = GreenRinneganBalance.SPIRIT.sculkUpkeep.get();
            EnergyBar bar = NormalChakra.get(player);
            // With upkeep at 0 or less, nothing is charged and a missing bar does not end the
            // sense.
            if (upkeep > 0) {
                if (bar == null || bar.get() < upkeep) {
                    GreenRinneganEvents.fail(player, "sense_exhausted");
                    clear(player);
                    return;
                }
                bar.set(bar.get() - upkeep);
            }
        }
        if (age > 0L && age % SCAN_INTERVAL == 0L) {
            scan(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Unlike clear, this removes the entry without sending an empty runner set.
        ACTIVE.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        // Bosses are cleared on leaving a level; players rely on the logout and dimension
        // handlers.
        if (event.getEntity() instanceof HajimeEntity boss && !boss.m_9236_().f_46443_) {
            clear(boss);
        }
    }

    @SubscribeEvent
    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // Drops every sense so no entries outlive the server.
        ACTIVE.clear();
    }
}
