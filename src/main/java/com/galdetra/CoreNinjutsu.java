/*
 * Keeps per-caster state for five chakra moves in static maps keyed by entity UUID: clone lists,
 * one kunai mark, and the set of move toggles seen on the previous tick. A shared list also holds
 * thrown shuriken waiting to split. The end of each server player tick turns a move's ability
 * changing from off to on into one call to cast, then prunes stale marks and clones. cast checks
 * unlock, a cooldown stored in persistent data, and chakra, then runs the move's branch. Chakra is
 * deducted, the cooldown is set and SharinganJutsuCopying is told only after that branch succeeds.
 * The level tick splits the pending shuriken, and clear, logout, dimension change and server stop
 * drop the stored state.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

/**
 * Handles the core chakra moves: Shadow Clone (and Multi), First Explosion, Flying Raijin, and
 * Shuriken Shadow Clone.
 */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class CoreNinjutsu {

    /**
     * Each constant's cost is the base chakra, which JutsuMastery.cost adjusts before use, and its
     * cooldown is in ticks added to the level's m_46467_ value; id() lowercases the name, so
     * FLYING_RAIJIN gives "flying_raijin", the key used for both the ability lookup and the
     * cooldown entry.
     */
    enum Move {
        SHADOW_CLONE_JUTSU(100, 200),
        MULTI_SHADOW_CLONE_JUTSU(300, 300),
        FIRST_EXPLOSION_JUTSU(150, 160),
        FLYING_RAIJIN(30, 20),
        SHURIKEN_SHADOW_CLONE(90, 160);

        final int cost;
        final int cooldown;

        Move(int cost, int cooldown) {
            this.cost = cost;
            this.cooldown = cooldown;
        }

        String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Holds the moves whose ability was on during the previous tick, so each move fires once per
     * switch-on rather than every tick.
     */
    private static final Map<UUID, Set<Move>> PRESSED = new HashMap<>();
    private static final Map<UUID, List<ShadowCloneEntity>> CLONES = new HashMap<>();
    /**
     * At most one kunai per caster; a new successful throw discards the previous one.
     */
    private static final Map<UUID, FlyingRaijinKunaiEntity> MARKS = new HashMap<>();
    /**
     * Shared by every level; the level tick only handles seeds whose owner is in the level being
     * ticked.
     */
    private static final List<Seed> SEEDS = new ArrayList<>();

    private record Seed(LivingEntity owner, ShurikenEntity projectile, int tick) {
    }

    static boolean handles(String id) {
        return Arrays.stream(Move.values()).anyMatch(move -> move.id().equals(id));
    }

    @SubscribeEvent
    public static void input(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, after the player's update, and only for server-side players.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // When this check fails, all of the player's state is dropped, which dismisses clones and
        // discards the mark.
        if (!player.m_6084_() || player.m_5833_()) {
            clear(player);
            return;
        }

        IPowerHolder holder = FiftyJutsuEvents.holder(player, "chakra");
        Set<Move> pressed = PRESSED.computeIfAbsent(player.m_20148_(), id -> EnumSet.noneOf(Move.class));
        for (Move move : Move.values()) {
            AbilityInstance ability = holder == null ? null : holder.getAbilities().get(move.id());
            // pressed.add returns true only when the move was absent, so cast runs on the first
            // tick the ability is on; the move stays in the set even when cast returns false, so
            // it must be switched off and on again to retry.
            boolean down = ability != null && ability.isUnlocked() && ability.isEnabled();
            if (down && pressed.add(move)) cast(player, move);
            if (!down) pressed.remove(move);
        }

        FlyingRaijinKunaiEntity mark = MARKS.get(player.m_20148_());
        // A mark is dropped once it is gone, sits in another level than the player, or the player
        // has no chakra holder.
        if (mark != null && (mark.m_213877_() || mark.m_9236_() != player.m_9236_() || holder == null)) {
            mark.m_146870_();
            MARKS.remove(player.m_20148_());
            mark = null;
        }
        // Every tenth tick of the player's tick counter, a seal is drawn just above a kunai that
        // has landed.
        if (mark != null && mark.marked() && (player.f_19797_ % 10) == 0) {
            JutsuVisuals.send(player, JutsuVisuals.Shape.SEAL, mark.m_20182_().m_82520_(0, 0.1, 0), mark.m_20182_(),
                    0xEFD787, 0.35, 12);
        }

        List<ShadowCloneEntity> clones = CLONES.get(player.m_20148_());
        if (clones != null) {
            // Removed clones are pruned first; without a chakra holder the rest are discarded as
            // well.
            clones.removeIf(Entity::m_213877_);
            if (holder == null) {
                clones.forEach(Entity::m_146870_);
                clones.clear();
            }
        }
    }

    /**
     * Returns true when the move or a dismissal went through, and false otherwise, with a message
     * for players in some cases; the caster may be any LivingEntity, and the clone branch also
     * handles Mob casters.
     */
    static boolean cast(LivingEntity caster, Move move) {
        IPowerHolder holder = FiftyJutsuEvents.holder(caster, "chakra");
        AbilityInstance ability = holder == null ? null : holder.getAbilities().get(move.id());
        if (!caster.m_6084_() || caster.m_5833_() || ability == null || !ability.isUnlocked()) return false;

        // For the three clone moves, a true m_6144_ dismisses every clone and returns true before
        // the cooldown or chakra checks, with nothing charged and no cooldown set.
        if (caster.m_6144_() && move != Move.FLYING_RAIJIN && move != Move.SHURIKEN_SHADOW_CLONE) {
            List<ShadowCloneEntity> existing = CLONES.remove(caster.m_20148_());
            if (existing != null) existing.forEach(ShadowCloneEntity::dismiss);
            return true;
        }

        // The stored value is the game time at which the move becomes usable again; it is written
        // only on success.
        String cooldownKey = "galdetra:core_cooldown_" + move.id();
        if (caster.getPersistentData().m_128454_(cooldownKey) > caster.m_9236_().m_46467_()) return false;
        // holder is non-null here, because a null holder leaves ability null and returns above.
        EnergyBar energy = holder.getEnergyBars().get("chakra");
        if (energy == null) return false;
        FlyingRaijinKunaiEntity mark = MARKS.get(caster.m_20148_());
        // A recall needs FLYING_RAIJIN, m_6144_ false and a live mark; with m_6144_ true a new
        // kunai is thrown and replaces the old mark.
        boolean recall = move == Move.FLYING_RAIJIN && !caster.m_6144_()
                && mark != null && !mark.m_213877_();
        // A recall costs a base 120 chakra instead of the throw's 30, and both go through
        // JutsuMastery.cost.
        int baseCost = recall ? 120 : move.cost;
        int cost = JutsuMastery.cost(caster, "chakra", move.id(), baseCost);

        if (energy.get() < cost) return fail(caster, "Not enough chakra (" + cost + " required).");

        if (move == Move.FLYING_RAIJIN) {
            if (recall) {
                // Recall fails until the kunai reports marked() and also when teleportMarked finds
                // no landing spot; either failure charges nothing.
                if (!mark.marked()) return fail(caster, "Wait for your marked kunai to land.");
                if (!mark.teleportMarked(caster)) return fail(caster, "Your marked kunai has no safe landing nearby.");
            } else {
                // The old mark is discarded only after the new kunai has spawned, so a failed
                // spawn keeps the existing mark.
                FlyingRaijinKunaiEntity kunai = GaldeTra.FLYING_RAIJIN_KUNAI.get().m_20615_(caster.m_9236_());
                if (kunai == null) return false;
                kunai.m_5602_(caster);
                kunai.m_146884_(caster.m_146892_());
                kunai.m_37251_(caster, caster.m_146909_(), caster.m_146908_(), 0, 2.2F, 0);
                if (!caster.m_9236_().m_7967_(kunai)) return false;
                if (mark != null) mark.m_146870_();
                MARKS.put(caster.m_20148_(), kunai);
            }
        } else if (move == Move.SHURIKEN_SHADOW_CLONE) {
            if (!(caster instanceof ServerPlayer player)) return false;
            ItemStack item = ItemStack.f_41583_;
            // Takes the first stack matching SHURIKEN in f_35974_; when none is found and m_7500_
            // is false the move fails, and when m_7500_ is true no stack is needed or reduced.
            for (ItemStack stack : player.m_150109_().f_35974_) {
                if (stack.m_150930_(GaldeTra.SHURIKEN.get())) {
                    item = stack;
                    break;
                }
            }
            if (item.m_41619_() && !player.m_7500_()) return fail(caster, "You need one real shuriken to duplicate.");
            ShurikenEntity seed = GaldeTra.SHURIKEN_PROJECTILE.get().m_20615_(caster.m_9236_());
            if (seed == null) return false;
            seed.m_5602_(caster);
            seed.m_146884_(caster.m_146892_());
            seed.m_37251_(caster, caster.m_146909_(), caster.m_146908_(), 0, 1.8F, 0);
            if (!caster.m_9236_().m_7967_(seed)) return false;
            if (!player.m_7500_()) item.m_41774_(1);
            // The seed is queued here, and the level tick splits it a few ticks later.
            SEEDS.add(new Seed(caster, seed, caster.f_19797_));
        } else {
            List<ShadowCloneEntity> owned = CLONES.computeIfAbsent(caster.m_20148_(), id -> new ArrayList<>());
            owned.removeIf(Entity::m_213877_);
            if (caster.m_6144_()) {
                owned.forEach(ShadowCloneEntity::dismiss);
                owned.clear();
                return true;
            }
            // The clone total is capped at 10, counting live clones: 2 existing plus 8 from the
            // multi move is allowed, while 3 plus 8 fails.
            int count = move == Move.MULTI_SHADOW_CLONE_JUTSU ? 8 : 1;
            if (owned.size() + count > 10) {
                return fail(caster, "Dismiss your existing clones first (sneak and cast).");
            }

            // Only a First Explosion aims: an entity within 24 blocks counts only if
            // WaterReleaseJutsus.enemy accepts it, and otherwise each clone heads for
            // JutsuAim.point.
            LivingEntity target = move == Move.FIRST_EXPLOSION_JUTSU
                    ? CanonExpansionEvents.aimed(caster, 24) : null;
            if (target != null && !WaterReleaseJutsus.enemy(caster, target)) target = null;

            // Spawn spots on rings of radius 2 to 4 around the caster, visible from the caster's eyes.
            List<Vec3> positions = new ArrayList<>();
            // Tries 16 angles in steps of pi/8 on rings of radius 2, 3 and 4, so at most 48 spots,
            // stopping once count spots are found; a spot must pass safe, must not have m_82557_
            // below 1.3 against any accepted spot, and needs a clear ray from the caster's eyes to
            // one block above it.
            for (int ring = 2; ring <= 4 && positions.size() < count; ring++) {
                for (int i = 0; i < 16 && positions.size() < count; i++) {
                    double angle = Math.PI * i / 8;
                    Vec3 at = caster.m_20182_().m_82520_(Math.cos(angle) * ring, 0, Math.sin(angle) * ring);
                    caster.m_20191_().m_82383_(at.m_82546_(caster.m_20182_()));
                    if (safe(caster, at)
                            && positions.stream().noneMatch(v -> v.m_82557_(at) < 1.3D)
                            && caster.m_9236_().m_45547_(new ClipContext(caster.m_146892_(),
                            at.m_82520_(0, 1, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                            caster)).m_6662_() == HitResult.Type.MISS) {
                        positions.add(at);
                    }
                }
            }
            // Spawning is all or nothing: with fewer spots than count nothing spawns and nothing
            // is charged.
            if (positions.size() < count) return fail(caster, "Not enough clear, supported space for your clones.");

            // If creating or adding any clone fails, every clone already added in this cast is
            // discarded and false is returned without charging.
            List<ShadowCloneEntity> made = new ArrayList<>();
            for (Vec3 at : positions) {
                ShadowCloneEntity clone = GaldeTra.SHADOW_CLONE.get().m_20615_(caster.m_9236_());
                if (clone == null) {
                    made.forEach(Entity::m_146870_);
                    return false;
                }
                clone.m_146884_(at);
                if (caster instanceof Player owner) clone.setCloneOwner(owner);
                else if (caster instanceof Mob npcCaster) clone.setNpcCloneOwner(npcCaster, false);
                if (move == Move.FIRST_EXPLOSION_JUTSU) {
                    if (target != null) clone.makeExplosive(target);
                    else clone.makeExplosive(JutsuAim.point(caster, 24));
                }
                // The clone's base attack is replaced by JutsuMastery.strength applied to its
                // current base value.
                AttributeInstance attack = clone.m_21051_(Attributes.f_22281_);
                if (attack != null) attack.m_22100_(JutsuMastery.strength(caster, "chakra", move.id(), (float) attack.m_22115_()));
                if (!caster.m_9236_().m_7967_(clone)) {
                    made.forEach(Entity::m_146870_);
                    return false;
                }
                made.add(clone);
            }
            owned.addAll(made);
            // The caster keeps a share equal to each clone's: with 900 chakra and a cost of 300,
            // the share is 600/9 = 66, so 834 is charged through YachihokoJutsus.drainReserve.
            if (move == Move.MULTI_SHADOW_CLONE_JUTSU) {
                int casterShare = (energy.get() - cost) / (count + 1);
                cost = energy.get() - casterShare;
            } else if (move == Move.SHADOW_CLONE_JUTSU) {
                cost = JutsuMastery.cost(caster, "chakra", move.id(), energy.get() - (energy.get() - baseCost) / (count + 1));
            }
            for (ShadowCloneEntity clone : made) {
                ((ServerLevel) caster.m_9236_()).m_8767_(ParticleTypes.f_123759_, clone.m_20185_(), clone.m_20186_() + 1, clone.m_20189_(), 20, 0.4, 0.6, 0.4, 0.05);
            }
        }

        if (move == Move.MULTI_SHADOW_CLONE_JUTSU) YachihokoJutsus.drainReserve(caster, cost);
        else energy.set(energy.get() - cost);
        // The cooldown starts only here, after a successful cast.
        caster.getPersistentData().m_128356_(cooldownKey, caster.m_9236_().m_46467_() + move.cooldown);
        SharinganJutsuCopying.performed(caster, "chakra", move.id());
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        // Once a thrown shuriken has flown a few ticks, it splits into a fan of eight copies.
        SEEDS.removeIf(seed -> {
            // Seeds whose owner is in another level are kept for that level's tick.
            if (seed.owner.m_9236_() != level) return false;
            // A seed is dropped without splitting when its owner fails m_6084_, its projectile is
            // gone, or the projectile has left this level.
            if (!seed.owner.m_6084_() || seed.projectile.m_213877_() || seed.projectile.m_9236_() != level) return true;
            // The split waits until the projectile's own tick counter reaches 3.
            if (seed.projectile.f_19797_ < 3) return false;
            Vec3 direction = seed.projectile.m_20184_().m_82541_();
            Vec3 side = direction.m_82537_(new Vec3(0, 1, 0)).m_82541_();
            for (int i = 0; i < 8; i++) {
                CanonJutsuProjectileEntity copy =
                        GaldeTra.SHURIKEN_SHADOW_COPY.get().m_20615_(level);
                if (copy == null) continue;
                copy.setKind(CanonJutsuProjectileEntity.SHURIKEN_COPY);
                copy.m_5602_(seed.owner);
                copy.m_146884_(seed.projectile.m_20182_());
                // The eight copies fan out sideways by (i - 3.5) * 0.055, from -0.1925 to +0.1925
                // along the side axis, and alternate 0.035 up and down; returning true removes the
                // seed, so each seed splits once and the thrown shuriken keeps flying.
                Vec3 aim = direction.m_82549_(side.m_82490_((i - 3.5D) * 0.055D))
                        .m_82520_(0, (i % 2 == 0 ? 1 : -1) * 0.035D, 0);
                copy.m_6686_(aim.f_82479_, aim.f_82480_, aim.f_82481_, 1.8F, 0);
                level.m_7967_(copy);
            }
            level.m_8767_(ParticleTypes.f_123759_, seed.projectile.m_20185_(), seed.projectile.m_20186_(),
                    seed.projectile.m_20189_(), 15, 0.5, 0.3, 0.3, 0.02);
            return true;
        });
    }

    /**
     * Moves the owner's bounding box to the candidate spot and requires every level check on that
     * box and on the block below the spot: y must be at least m_141937_, the box top must be below
     * m_151558_, and the block below must not be Blocks.f_50450_.
     */
    static boolean safe(LivingEntity owner, Vec3 at) {
        Level level = owner.m_9236_();
        AABB box = owner.m_20191_().m_82383_(at.m_82546_(owner.m_20182_()));
        BlockPos pos = BlockPos.m_274446_(at);
        return level.m_46805_(pos)
                && at.f_82480_ >= level.m_141937_()
                && box.f_82292_ < level.m_151558_()
                && level.m_6857_().m_61935_(box)
                && level.m_45756_(owner, box)
                && !level.m_46855_(box)
                && level.m_8055_(pos.m_7495_()).m_280296_()
                && !level.m_8055_(pos.m_7495_()).m_60713_(Blocks.f_50450_);
    }

    /**
     * Always returns false, so callers can return its result directly; only server players get the
     * text, sent through m_5661_ with true.
     */
    private static boolean fail(LivingEntity caster, String text) {
        if (caster instanceof ServerPlayer player) player.m_5661_(Component.m_237113_(text), true);
        return false;
    }

    /**
     * Clones are dismissed here rather than discarded outright, and seeds are matched by entity
     * identity.
     */
    static void clear(LivingEntity entity) {
        PRESSED.remove(entity.m_20148_());
        List<ShadowCloneEntity> clones = CLONES.remove(entity.m_20148_());
        if (clones != null) clones.forEach(ShadowCloneEntity::dismiss);
        FlyingRaijinKunaiEntity mark = MARKS.remove(entity.m_20148_());
        if (mark != null) mark.m_146870_();
        SEEDS.removeIf(seed -> seed.owner == entity);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        clear(event.getEntity());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        clear(event.getEntity());
    }

    /**
     * Unlike clear, this discards clones directly instead of dismissing them, then empties every
     * map and list.
     */
    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        CLONES.values().forEach(v -> v.forEach(Entity::m_146870_));
        MARKS.values().forEach(Entity::m_146870_);
        CLONES.clear();
        MARKS.clear();
        SEEDS.clear();
        PRESSED.clear();
    }
}
