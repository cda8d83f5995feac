/*
 * Runs a per-entity jutsu system on the server: each tick it reads the entity's Palladium chakra
 * power holder, ages and updates the timed effects it owns, and casts a jutsu when that jutsu's
 * ability turns from not enabled to enabled. Per-entity data lives in the static STATES map keyed
 * by UUID, created lazily by tickEntity and torn down by clear on logout, dimension change, server
 * stop, or when the entity or its holder fails the tick checks. cast validates the request,
 * charges chakra, writes an absolute-time cooldown into persistent data, then fires projectiles,
 * cones, clones, temporary blocks or a Field that update drives every later tick. The melee and
 * hurt handlers cooperate through State fields to add the chakra scalpel bonus to a matching hit.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.energybar.EnergyBar;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "galdetra") public final class ExpandedJutsuEvents {
    /**
     * Identifies both the power holder looked up on the power handler and, with the energy bar
     * name "chakra", the bar that pays for every jutsu here.
     */
    private static final ResourceLocation CHAKRA = new ResourceLocation("galdetra", "chakra");
    /**
     * One State per entity UUID; entries are only added in tickEntity, and removed by clear or
     * emptied by stop, so an entity that never ticks with a chakra holder has no entry.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    /**
     * Remembers the exact entity object and dimension it was built for, so tickEntity can discard
     * it when either no longer matches the entity being ticked.
     */
    private static final class State {
        final LivingEntity player;
        final ResourceLocation dimension;
        /**
         * Jutsus whose ability was enabled on the previous tick; used to detect the off-to-on
         * transition that triggers a cast.
         */
        final EnumSet<ExpandedJutsu> pressed = EnumSet.noneOf(ExpandedJutsu.class);
        final List<Field> fields = new ArrayList<>();
        /**
         * Written by melee and read once by scalpel, which only applies its bonus when the hurt
         * entity and game time match these two values.
         */
        UUID meleeTarget;
        long meleeTick;

        State(LivingEntity player) {
            this.player = player;
            this.dimension = player.m_9236_().m_46472_().m_135782_();
        }

        /**
         * Discards every field's visual entities before dropping the list, so clones and display
         * blocks do not outlive the state, and ends any hiding-in-water effect.
         */
        void clear() {
            fields.forEach(Field::clear);
            fields.clear();
            HidingInWaterJutsu.stop(player);
        }
    }

    /**
     * A timed effect that update runs once per tick until age passes duration; setting duration to
     * the current age ends it on the next tick. visuals and visualSizes are parallel lists, so
     * index i in both describes the same display entity, and hit holds UUIDs already damaged so a
     * sweep hits each entity once.
     */
    private static final class Field {
        final ExpandedJutsu type;
        final Vec3 origin;
        final Vec3 direction;
        final LivingEntity target;
        final List<Entity> visuals = new ArrayList<>();
        final List<Vec3> visualSizes = new ArrayList<>();
        final Set<UUID> hit = new HashSet<>();
        /**
         * Starts at 0 and is incremented before update runs, so the first update sees age 1; with
         * duration 60 the field updates for ages 1 to 60 and is removed at age 61.
         */
        int age;
        int duration;

        Field(ExpandedJutsu type, Vec3 origin, Vec3 direction, LivingEntity target, int duration) {
            this.type = type;
            this.origin = origin;
            this.direction = direction;
            this.target = target;
            this.duration = duration;
        }

        /**
         * Applies the same m_146870_ call that clone uses to discard a clone that failed to spawn,
         * so a field's visual entities go with it.
         */
        void clear() {
            visuals.forEach(Entity::m_146870_);
        }
    }

    private ExpandedJutsuEvents() {}

    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the END phase of server-side players is handled here; tickEntity is package-visible
        // so other entity types can be ticked through the same path.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p)) return;
        tickEntity(p);
    }

    /**
     * Processes one entity's tick: validate or reset the state, age and run its fields, then scan
     * every jutsu for a new cast. The whole body runs inside the FullCounter scope, which the
     * try-with-resources closes even when an exception escapes.
     */
    static void tickEntity(LivingEntity p) {
        try (FullCounter.Scope fullCounterSource = FullCounter.source(p)) {
        IPowerHolder holder = PowerManager.getPowerHandler(p)
                .map(h -> h.getPowerHolders().get(CHAKRA)).orElse(null);
        State s = STATES.get(p.m_20148_());
        // A state built for a different entity object or a different dimension is cleared and
        // rebuilt below, which drops its fields and their visuals.
        if (s != null && (s.player != p || !s.dimension.equals(p.m_9236_().m_46472_().m_135782_()))) {
            clear(p);
            s = null;
        }
        // Fails when p.m_6084_() is false, p.m_5833_() is true, or there is no chakra holder; the
        // state is removed so fields stop and no casting is attempted.
        if (!p.m_6084_() || p.m_5833_() || holder == null) {
            clear(p); return;
        }
        // Drops the HIDING_IN_WATER effect once HidingInWaterJutsu no longer reports the entity as
        // concealed.
        if (p.m_21023_(GaldeTra.HIDING_IN_WATER.get()) && !HidingInWaterJutsu.isConcealed(p)) HidingInWaterJutsu.stop(p);
        if (s == null) { s = new State(p); STATES.put(p.m_20148_(), s); }
        // The iterator is used so expired fields can be removed while walking the list.
        Iterator<Field> it = s.fields.iterator();
        while (it.hasNext()) {
            Field f = it.next(); f.age++;
            // A field ends when its age passes duration or its target fails m_6084_, sits in
            // another level, stops being an enemy (self-targets and Mystical Palm exempt), or, for
            // a medical ShinobiEntity using Mystical Palm, stops being a valid patient. Because &&
            // binds tighter than ||, each of those last two tests is a complete alternative on its
            // own.
            if (f.age > f.duration || (f.target != null && (!f.target.m_6084_()
                    || f.target.m_9236_() != p.m_9236_() || f.target != p
                    && f.type != ExpandedJutsu.MYSTICAL_PALM
                    && !CanonJutsuEvents.enemy(p, f.target)
                    || f.type == ExpandedJutsu.MYSTICAL_PALM
                    && p instanceof ShinobiEntity medic
                    && medic.specialization() == ShinobiSpecialization.MEDICAL
                    && !ShinobiMedicalSupport.validPatient(medic, f.target, "mystical_palm", false)))) { f.clear(); it.remove(); continue; }
            update(p, f);
        }
        // holder is non-null here because of the earlier return. Jutsus claimed by any element
        // class are skipped, so this loop only casts the remaining ones.
        for (ExpandedJutsu j : ExpandedJutsu.values()) {
            if (YinReleaseJutsus.handles(j.id())) continue;
            if (WindReleaseJutsus.handles(j.id())) continue;
            if (LightningReleaseJutsus.handles(j.id())) continue;
            if (EarthReleaseJutsus.handles(j.id())) continue;
            if (WaterReleaseJutsus.handles(j.id())) continue;
            if (FireReleaseJutsus.handles(j.id())) continue;
            if (WoodReleaseJutsus.handles(j.id())) continue;
            AbilityInstance ability = holder.getAbilities().get(j.id());
            boolean active = ability != null && ability.isUnlocked() && ability.isEnabled();
            // EnumSet.add returns true only when the jutsu was absent, so holding an ability
            // enabled casts once; it stays in pressed even if cast rejects the attempt, so the
            // ability has to be disabled and enabled again to retry.
            if (active && s.pressed.add(j)) cast(s, j);
            if (!active) {
                s.pressed.remove(j);
            }
        }
        }
    }

    private static void cast(State s, ExpandedJutsu j) {
        if (YinReleaseJutsus.handles(j.id())) {
            YinReleaseJutsus.cast(s.player, j.id());
            return;
        }
        if (WindReleaseJutsus.handles(j.id())
                || LightningReleaseJutsus.handles(j.id())
                || EarthReleaseJutsus.handles(j.id())
                || WaterReleaseJutsus.handles(j.id())
                || FireReleaseJutsus.handles(j.id())
                || WoodReleaseJutsus.handles(j.id())) return;
        // The cooldown is stored per jutsu as the absolute game time when it ends, so it persists
        // on the entity and compares directly against the current time.
        LivingEntity p = s.player; long now = p.m_9236_().m_46467_(); String key = "galdetra:jutsu_cooldown_" + j.id();
        if (p.getPersistentData().m_128454_(key) > now) return;
        EnergyBar chakra = PowerManager.getPowerHandler(p)
                .map(h -> h.getPowerHolders().get(CHAKRA)).map(h -> h.getEnergyBars().get("chakra")).orElse(null);
        // The cost from JutsuMastery.cost is computed again when chakra is deducted and when a
        // failed summon refunds it.
        if (chakra == null || chakra.get() < JutsuMastery.cost(p, "chakra", j.id(), j.cost)) { tell(p, "Not enough chakra."); return; }
        // Default target is the nearest enemy crossed by the look ray within 24 blocks; ground is
        // the top face of the block hit within 16 blocks, or null.
        LivingEntity target = aimed(p, 24.0, true);
        Vec3 ground = ground(p, 16.0);
        // Added Weight Rock targets the caster itself when p.m_6144_() is true, otherwise only an
        // enemy within 5 blocks.
        if (j == ExpandedJutsu.ADDED_WEIGHT_ROCK) target = p.m_6144_() ? p : aimed(p, 5.0, true);
        // Without a target, effects that need a location use the point JutsuAim.point gives at 24
        // blocks.
        Vec3 targetPoint = target == null ? JutsuAim.point(p, 24.0) : target.m_20182_();
        // 144 is 12 squared, matching the 12-block limit in the message.
        if (target != null && j == ExpandedJutsu.SHADOW_NECK_BINDING && p.m_20280_(target) > 144.0) {
            tell(p, "Shadow-Neck Binding needs an enemy within 12 blocks.");
            return;
        }
        if (target != null && (j == ExpandedJutsu.HIDDEN_SHADOW_SNAKE_HANDS
                || j == ExpandedJutsu.SNAKE_AUTHORITY_SPELL)
                && !OrochimaruJutsus.canReach(p, target)) {
            tell(p, "Aim at an enemy within 12 blocks.");
            return;
        }
        if (j == ExpandedJutsu.SUMMONING_RASHOMON && !OrochimaruJutsus.canSummonRashomon(p)) {
            tell(p, "Rashomon cannot be summoned at these coordinates.");
            return;
        }
        // With a target the target itself must satisfy m_20069_; without one, the block at the
        // aimed point must hold water.
        if (j == ExpandedJutsu.FIVE_FEEDING_SHARKS
                && (target == null
                ? !p.m_9236_().m_6425_(BlockPos.m_274446_(targetPoint))
                .m_205070_(FluidTags.f_13131_)
                : !target.m_20069_())) {
            tell(p, "The sharks need water at the aimed position.");
            return;
        }
        if (j == ExpandedJutsu.WATER_CLONE && !nearWater(p)) {
            tell(p, "Water Clone needs water within 4 blocks.");
            return;
        }
        if (j == ExpandedJutsu.HIDING_IN_WATER && !p.m_20069_()) {
            tell(p, "Enter water to hide in it.");
            return;
        }
        if ((j == ExpandedJutsu.FOUR_PILLAR_HOUSE || j == ExpandedJutsu.EXPLOSIVE_LANDMINES)
                && ground == null) { tell(p, "Aim at open ground within 16 blocks."); return; }
        if (j == ExpandedJutsu.MOVING_EARTH_CORE
                && (!p.m_20096_() || !platformSpace(p))) {
            tell(p, "Stand on level ground with three clear blocks above you.");
            return;
        }
        // The three shuriken are only required when the caster is not a Player with m_7500_()
        // true; count reports 0 for non-players, so a non-player caster is always refused here.
        if (j == ExpandedJutsu.PHOENIX_NAIL_CRIMSON && !(p instanceof Player pl && pl.m_7500_())
                && count(p, GaldeTra.SHURIKEN.get()) < 3) { tell(p, "You need three shuriken."); return; }
        // Mystical Palm re-aims at any non-enemy within 4 blocks and falls back to the caster
        // unless that entity is a Player, a TamableAnimal, a friendly NPC, or an ally of a Mob
        // caster; a Mob caster also falls back when the aimed entity is its enemy.
        if (j == ExpandedJutsu.MYSTICAL_PALM) {
            target = aimed(p, 4.0, false);
            LivingEntity aimed = target;
            if (target == null
                    || (!(aimed instanceof Player)
                    && !(aimed instanceof TamableAnimal)
                    && !ShindoNpcRelations.isFriendlyNpc(aimed)
                    && !(p instanceof Mob player && player.m_7307_(aimed)))
                    || p instanceof Mob && CanonExpansionEvents.enemy(p, target)) {
                target = p;
            }
            // Whichever entity was chosen must have m_21223_ below m_21233_, so an uninjured
            // caster with no valid patient gets the message instead.
            if (target.m_21223_() >= target.m_21233_()) {
                tell(p, "Aim at an injured ally or use this while injured.");
                return;
            }
        }
        // Lightning Transmission places its clone 4 blocks to the side and the other clones 1.5
        // blocks; Sand Clone is absent because clone finds its own spot.
        boolean needsClone = j == ExpandedJutsu.WATER_CLONE || j == ExpandedJutsu.PAPER_CLONE
                || j == ExpandedJutsu.CLAY_CLONE || j == ExpandedJutsu.LIGHTNING_TRANSMISSION;
        double cloneRange = j == ExpandedJutsu.LIGHTNING_TRANSMISSION ? 4.0 : 1.5;
        Vec3 clonePos = needsClone ? clonePosition(p, cloneRange) : null;
        if (needsClone && clonePos == null) { tell(p, "There is no clear space beside you for a clone."); return; }
        // Wood Locking Wall centres on the caster's block, Four Pillar Prison on the aimed point
        // and Four Pillar House on the ground hit; the cast only fails when no position at all can
        // be placed, so a partial structure is allowed.
        BlockPos structureCenter = j == ExpandedJutsu.WOOD_LOCKING_WALL ? p.m_20183_()
                : j == ExpandedJutsu.FOUR_PILLAR_PRISON ? BlockPos.m_274446_(targetPoint)
                : j == ExpandedJutsu.FOUR_PILLAR_HOUSE ? BlockPos.m_274446_(ground) : null;
        if (structureCenter != null && structurePositions(structureCenter, j).stream()
                .noneMatch(pos -> TemporaryJutsuBlocks.canPlace((net.minecraft.server.level.ServerLevel) p.m_9236_(), pos)))
            { tell(p, "There is no open space for the wooden structure."); return; }
        // Non-player casters drop out here for summons other than Rashomon; the summon code below
        // casts the caster to ServerPlayer.
        if (!(p instanceof ServerPlayer) && j.name().startsWith("SUMMONING_")
                && j != ExpandedJutsu.SUMMONING_RASHOMON) return;
        boolean snakeSummon = j == ExpandedJutsu.SUMMONING_SNAKE
                || j == ExpandedJutsu.SUMMONING_GIANT_SNAKE;
        // Summon positions are resolved before chakra is charged, so an occupied or unavailable
        // spot costs nothing.
        Vec3 aodaPos = j == ExpandedJutsu.SUMMONING_AODA
                ? AodaEntity.aodaSummonPosition((ServerPlayer) p) : null;
        if (j == ExpandedJutsu.SUMMONING_AODA && aodaPos == null) {
            tell(p, "You already have an active Aoda, or the summon position is unavailable.");
            return;
        }
        boolean giantSnake = j == ExpandedJutsu.SUMMONING_GIANT_SNAKE;
        Vec3 snakePos = snakeSummon
                ? SummonedSnakeEntity.summonPosition((ServerPlayer) p, giantSnake) : null;
        if (snakeSummon && snakePos == null) {
            tell(p, "You already have an active snake summon, or the summon position is unavailable.");
            return;
        }
        boolean toadSummon = j == ExpandedJutsu.SUMMONING_TOAD
                || j == ExpandedJutsu.SUMMONING_GIANT_TOAD;
        boolean giantToad = j == ExpandedJutsu.SUMMONING_GIANT_TOAD;
        Vec3 toadPos = toadSummon
                ? SummonedToadEntity.summonPosition((ServerPlayer) p, giantToad) : null;
        if (toadSummon && toadPos == null) {
            tell(p, "You already have an active toad summon, or the summon position is unavailable.");
            return;
        }
        boolean slugSummon = j == ExpandedJutsu.SUMMONING_SLUG
                || j == ExpandedJutsu.SUMMONING_GIANT_SLUG;
        boolean giantSlug = j == ExpandedJutsu.SUMMONING_GIANT_SLUG;
        Vec3 slugPos = slugSummon
                ? KatsuyuEntity.summonPosition((ServerPlayer) p, giantSlug) : null;
        if (slugSummon && slugPos == null) {
            tell(p, "You already have an active slug summon, or the summon position is unavailable.");
            return;
        }
        // Sand Clone and Desert Suspension also use the Palladium ability cooldown and return
        // silently while it runs or while the caster is paralysed, immobilised, restrained,
        // channelling or blocked by CombatGuard. Their effect runs here, before chakra is charged,
        // so a failed placement charges nothing.
        if (j == ExpandedJutsu.SAND_CLONE || j == ExpandedJutsu.DESERT_SUSPENSION) {
            var ability = new AbilityReference(CHAKRA, j.id()).getEntry(p);
            if (ability == null || ability.isOnCooldown()
                    || NeuralDisruption.paralyzed(p)
                    || KokuyoCrystallization.immobilized(p)
                    || ShinobiFieldArts.restrained(p)
                    || ShinobiTacticsSupport.channeling(p)
                    || p instanceof Player player && CombatGuard.preventsAttacks(player)) return;
            if (j == ExpandedJutsu.SAND_CLONE) {
                if (!clone(s, j, null, 160)) {
                    tell(p, "Sand Clone needs clear, supported ground beside you.");
                    return;
                }
            } else {
                if (!DesertSuspension.cast(p)) {
                    tell(p, "Stand on solid ground with room around and above you to mount your sand board.");
                    return;
                }
            }
            ability.startCooldown(p, j.cooldown);
        }
        // Only reached once every check has passed: chakra is spent, the cooldown end time is
        // written, and a cast sound plays.
        chakra.set(chakra.get() - JutsuMastery.cost(p, "chakra", j.id(), j.cost));
        p.getPersistentData().m_128356_(key, now + j.cooldown);
        p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_12049_, SoundSource.PLAYERS, .6f, 1.2f);
        Vec3 look = p.m_20154_();
        // A target-dependent jutsu with no target fizzles: chakra and cooldown are already spent,
        // a hand cast and particle line toward the aimed point are shown, and the return keeps the
        // dispatch below from dereferencing a null target.
        if (target == null) switch (j) { case ADDED_WEIGHT_ROCK, SHADOW_NECK_BINDING, INSECT_SPHERE
                , HIDDEN_SHADOW_SNAKE_HANDS, SNAKE_AUTHORITY_SPELL -> {
            JutsuVisuals.handCast(p, false);
            line(p, p.m_146892_(), JutsuAim.point(p, j == ExpandedJutsu.ADDED_WEIGHT_ROCK
                    ? 5.0 : 12.0), ParticleTypes.f_123762_);
            SharinganJutsuCopying.performed(p, "chakra", j.id()); return; } default -> {} }
        // Each case either acts once (projectiles, cones, blocks, summons) or registers a Field
        // whose per-tick work happens in update.
        switch (j) {
            case WOOD_LOCKING_WALL, FOUR_PILLAR_PRISON, FOUR_PILLAR_HOUSE -> structure(p, structureCenter, j);
            case ADDED_WEIGHT_ROCK -> field(s, j, target.m_20182_(), target, 120);
            case SHADOW_NECK_BINDING -> field(s, j, p.m_20182_(), target, 60);
            case INSECT_SPHERE -> field(s, j, p.m_20182_(), target, 100);
            case HIDDEN_SHADOW_SNAKE_HANDS -> OrochimaruJutsus.hiddenShadowSnakeHands(p, target);
            case SNAKE_AUTHORITY_SPELL -> field(s, j, target.m_20182_(), target, 60);
            // Each failed summon adds the cost back and calls m_128473_ with the cooldown key
            // before returning, so nothing is reported to SharinganJutsuCopying.
            case SUMMONING_RASHOMON -> { if (!OrochimaruJutsus.summonRashomon(p)) {
                chakra.set(chakra.get() + JutsuMastery.cost(p, "chakra", j.id(), j.cost));
                p.getPersistentData().m_128473_(key);
                tell(p, "Rashomon could not be summoned here."); return; } }
            case SUMMONING_SLUG, SUMMONING_GIANT_SLUG -> { if (!KatsuyuEntity.summon((ServerPlayer) p, slugPos, giantSlug)) {
                chakra.set(chakra.get() + JutsuMastery.cost(p, "chakra", j.id(), j.cost));
                p.getPersistentData().m_128473_(key);
                tell(p, "Katsuyu could not be summoned here."); return; } }
            case SUMMONING_TOAD, SUMMONING_GIANT_TOAD -> { if (!SummonedToadEntity.summon((ServerPlayer) p, toadPos, giantToad)) {
                chakra.set(chakra.get() + JutsuMastery.cost(p, "chakra", j.id(), j.cost));
                p.getPersistentData().m_128473_(key);
                tell(p, "The toad could not be summoned here."); return; } }
            case SUMMONING_SNAKE, SUMMONING_GIANT_SNAKE -> { if (!SummonedSnakeEntity.summon((ServerPlayer) p, snakePos, giantSnake)) {
                chakra.set(chakra.get() + JutsuMastery.cost(p, "chakra", j.id(), j.cost));
                p.getPersistentData().m_128473_(key);
                tell(p, "The snake could not be summoned here."); return; } }
            case SUMMONING_AODA -> { if (!AodaEntity.summonAoda((ServerPlayer) p, aodaPos)) {
                chakra.set(chakra.get() + JutsuMastery.cost(p, "chakra", j.id(), j.cost));
                p.getPersistentData().m_128473_(key);
                tell(p, "Aoda could not be summoned here."); return; } }
            case DRAGON_FLAME_SONG -> volley(p, j, 4, 0.2, 1.15f, target);
            // Shuriken are consumed only after every check has passed, using the same m_7500_
            // exemption as the check.
            case PHOENIX_NAIL_CRIMSON -> { consume(p, GaldeTra.SHURIKEN.get(), 3); volley(p, j, 3, 0.11, 1.8f, null); }
            case WATER_GUN -> shot(p, j, p.m_146892_(), look, 3.4f, null);
            case HEAVENLY_WEEPING -> volley(p, j, 6, 0.055, 2.8f, null);
            case GREAT_SHARK_BULLET -> shot(p, j, p.m_146892_(), look, 1.25f, null);
            // Five sharks spaced 72 degrees apart on a 3-block circle around the target point, 0.3
            // up; for i = 1 the offset is about (0.93, 0.3, 2.85). A spot outside water or without
            // a clear line to the aim point launches from the caster's eyes instead.
            case FIVE_FEEDING_SHARKS -> { for (int i = 0; i < 5; i++) {
                double angle = Math.PI * 2 * i / 5;
                Vec3 pos = targetPoint.m_82520_(Math.cos(angle) * 3, 0.3, Math.sin(angle) * 3);
                Vec3 aim = target == null ? targetPoint : target.m_20191_().m_82399_();
                if (!p.m_9236_().m_6425_(BlockPos.m_274446_(pos)).m_205070_(FluidTags.f_13131_)
                        || !clearLine(p, aim, pos)) pos = p.m_146892_();
                shot(p, j, pos, aim.m_82546_(pos), .8f, target); } }
            case WIND_CUTTER -> shot(p, j, p.m_146892_(), look, 2.0f, null);
            case VACUUM_SPHERE -> volley(p, j, 5, .09, 2.5f, null);
            case EARTH_MAUSOLEUM_DUMPLING -> shot(p, j, p.m_146892_().m_82520_(0, .5, 0), look, 1.1f, null);
            case LIGHTNING_BEAST, BLACK_PANTHER ->
                    shot(p, j, p.m_146892_().m_82520_(0, -.5, 0), look, 1.25f, target);
            case WOOD_CUTTING, SHADOW_SEWING -> volley(p, j, 3, .12, 1.8f, null);
            case PAPER_CHAKRAM -> shot(p, j, p.m_146892_(), look, 1.5f, target);
            // Besides the cone, projectiles owned by the caster within 6 blocks have their
            // velocity multiplied by 1.5.
            case GALE_PALM -> {
                cone(p, j, 8, .65, 6.0f, 1.4, ParticleTypes.f_123796_, false);
                for (var e : p.m_9236_().m_6443_(Projectile.class, p.m_20191_().m_82400_(6), e -> e.m_19749_() == p)) {
                    e.m_20256_(e.m_20184_().m_82490_(1.5)); }
            }
            case VACUUM_WAVE -> cone(p, j, 14, .45, 14.0f, .35, ParticleTypes.f_123766_, false);
            case WATER_CLONE, PAPER_CLONE, CLAY_CLONE -> clone(s, j, clonePos,
                    j == ExpandedJutsu.WATER_CLONE ? 200 : 240);
            case LIGHTNING_TRANSMISSION -> clone(s, j, clonePos, 80);
            case MOVING_EARTH_CORE -> platform(p);
            // Five mines are spread sideways at -2.8, -1.4, 0, 1.4 and 2.8 blocks from the ground
            // point. Each is dropped onto the first collider from 2 above to 3 below and kept only
            // if the caster's eyes have a clear line to it.
            case EXPLOSIVE_LANDMINES -> {
                Vec3 side = side(look);
                for (int i = -2; i <= 2; i++) {
                    Vec3 pos = ground.m_82549_(side.m_82490_(i * 1.4));
                    var floor = p.m_9236_().m_45547_(new ClipContext(pos.m_82520_(0, 2, 0), pos.m_82520_(0, -3, 0),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
                    if (floor.m_6662_() != HitResult.Type.MISS
                            && clearLine(p, p.m_146892_(), floor.m_82450_().m_82520_(0, .1, 0))) {
                        Field f = field(s, j, floor.m_82450_().m_82520_(0, .04, 0), null, 400);
                        JutsuVisuals.send(p, JutsuVisuals.Shape.CLAY_MINE, f.origin, f.origin,
                                0xeee4ce, .3, 20);
                    }
                }
            }
            // Three stone display pieces start 7, 7.8 and 7.3 blocks above the origin, the last
            // shifted 2 along z; update lowers them at the same offsets.
            case DROPPING_LID -> { Field f = field(s, j, targetPoint, target, 50);
                visual(p, f, f.origin.m_82520_(0, 7, 0), Blocks.f_50352_.m_49966_(), 4, .8f, 4);
                visual(p, f, f.origin.m_82520_(0, 7.8, 0), Blocks.f_50352_.m_49966_(), 2, .5f, 2);
                visual(p, f, f.origin.m_82520_(0, 7.3, 2), Blocks.f_50352_.m_49966_(), 1, .6f, .6f); }
            // Two slabs begin 4 blocks either side of the origin on the x axis and close inward in
            // update.
            case EARTH_SANDWICH -> { Field f = field(s, j, targetPoint, target, 50);
                visual(p, f, f.origin.m_82520_(-4, 0, 0), Blocks.f_50069_.m_49966_(), 1, 3, 4);
                visual(p, f, f.origin.m_82520_(4, 0, 0), Blocks.f_50069_.m_49966_(), 1, 3, 4); }
            case HIDING_IN_ASH -> field(s, j, p.m_20182_(), null, 100);
            case WATER_FORMATION_PILLAR -> field(s, j, p.m_20182_(), null, 80);
            case WATER_TRUMPET -> field(s, j, p.m_20182_(), null, 40);
            case WATER_COLLIDING_WAVE -> field(s, j, p.m_20182_(), null, 24);
            case HIDING_IN_WATER -> HidingInWaterJutsu.start(p);
            case DUST_CLOUD, WAVE_OF_INSPIRATION -> field(s, j, p.m_20182_(), null, 60);
            case LIGHTNING_CHAKRA_MODE -> field(s, j, p.m_20182_(), null, 160);
            case CHAKRA_SCALPEL -> field(s, j, p.m_20182_(), null, 120);
            case MYSTICAL_PALM -> field(s, j, p.m_20182_(), target, 80);
            default -> {}
        }
        SharinganJutsuCopying.performed(p, "chakra", j.id());
    }

    /**
     * The field stores the caster's look direction at creation; Water Colliding Wave advances
     * along it for its whole life.
     */
    private static Field field(State s, ExpandedJutsu j, Vec3 pos, LivingEntity target, int duration) {
        Field f = new Field(j, pos, s.player.m_20154_(), target, duration); s.fields.add(f); return f;
    }
    /**
     * Runs one tick of a field's effect. Effects given for 6 ticks are reapplied every tick, so
     * they last only while the field does.
     */
    private static void update(LivingEntity p, Field f) {
        switch (f.type) {
            case ADDED_WEIGHT_ROCK -> { LivingEntity e = f.target;
                e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 6, 3));
                if (e == p) e.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 6, 1));
                // An airborne target keeps 65 percent of its horizontal motion and gets 0.12 extra
                // downward motion each tick.
                if (!e.m_20096_()) motion(e, e.m_20184_().m_82542_(.65, 1, .65).m_82520_(0, -.12, 0));
                if (f.age % 4 == 0) particles(p, new BlockParticleOption(ParticleTypes.f_123794_,
                        Blocks.f_50069_.m_49966_()), e.m_20182_().m_82520_(0, .3, 0), 8, .5); }
            case SHADOW_NECK_BINDING -> {
                // Ends the binding once the target is beyond 12 blocks or p.m_142582_ fails;
                // damage then falls on every 20th tick.
                if (p.m_20280_(f.target) > 144.0 || !p.m_142582_(f.target)) { f.duration = f.age; break; }
                line(p, p.m_20182_().m_82520_(0, .05, 0), f.target.m_20182_().m_82520_(0, .05, 0), blackDust());
                line(p, f.target.m_20182_(), f.target.m_146892_(), blackDust());
                f.target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 6, 4));
                if (f.age % 20 == 0) hurt(p, f.type, f.target, 3.0f); }
            // 576 is 24 squared; every 20 ticks the target takes 3 damage and loses 20 from its
            // chakra bar, floored at 0, if it has one.
            case INSECT_SPHERE -> { if (p.m_20280_(f.target) > 576.0 || !p.m_142582_(f.target))
                    { f.duration = f.age; break; }
                particles(p, blackDust(), f.target.m_20182_().m_82520_(0, 1, 0), 35, .8);
                if (f.age % 20 == 0) { hurt(p, f.type, f.target, 3);
                    PowerManager.getPowerHandler(f.target).map(h -> h.getPowerHolders().get(CHAKRA))
                            .map(h -> h.getEnergyBars().get("chakra"))
                            .ifPresent(c -> c.set(Math.max(0, c.get() - 20))); } }
            case SNAKE_AUTHORITY_SPELL -> {
                if (!OrochimaruJutsus.bindSnakes(p, f.target, f.age)) f.duration = f.age;
            }
            // The clone that clone added is the field's first visual; the field ends as soon as it
            // is missing or fails m_6084_.
            case LIGHTNING_TRANSMISSION -> { if (f.visuals.isEmpty() || !f.visuals.get(0).m_6084_())
                    { f.duration = f.age; break; } Entity clone = f.visuals.get(0);
                Vec3 end = clone.m_20182_().m_82520_(0, 1, 0);
                Vec3 start = p.m_20182_().m_82520_(0, 1, 0);
                // No beam while the clone is farther than 10 blocks or out of sight.
                if (start.m_82557_(end) > 100 || !clearLine(p, start, end)) break;
                line(p, start, end, ParticleTypes.f_175830_);
                // Every 10 ticks, enemies within 6 blocks of the beam's midpoint are hit if their
                // box meets the capsule between caster and clone.
                if (f.age % 10 == 0) for (LivingEntity e : enemies(p, start.m_82549_(end).m_82490_(.5), 6)) {
                    if (AbilityCollision.intersectsCapsule(e.m_20191_(), start, end,
                            JutsuVisualBounds.beamRadius(JutsuVisuals.Shape.LIGHTNING, .03))) hurt(p, f.type, e, 7.0f); } }
            // Mines only trigger after 20 ticks; the first qualifying step bursts the mine and
            // ends its field.
            case EXPLOSIVE_LANDMINES -> { if (f.age <= 20) break;
                if (enemies(p, f.origin, 1.2).stream().anyMatch(e -> BakutonEffects.stepsOnMine(p, e, f.origin))) {
                    BakutonEffects.burst(p, f.origin.m_82520_(0, .25, 0), 3, 14.0f, "explosive_landmines");
                    f.duration = f.age; } }
            // Positions are captured before moving so hitMovingVisuals can sweep from old to new.
            // Height falls 0.45 per tick from 7 and reaches 0 at age 16; at age 10 the base piece
            // is 2.5 blocks up.
            case DROPPING_LID -> { List<Vec3> previous = f.visuals.stream().map(Entity::m_20182_).toList();
                double y = Math.max(0, 7.0 - f.age * .45);
                for (int i = 0; i < f.visuals.size(); i++)
                    f.visuals.get(i).m_146884_(f.origin.m_82520_(0, y + (i == 1 ? .8 : i == 2 ? .3 : 0),
                            i == 2 ? 2 : 0));
                hitMovingVisuals(p, f, previous, 16.0f, 4); }
            case EARTH_SANDWICH -> { List<Vec3> previous = f.visuals.stream().map(Entity::m_20182_).toList();
                // Half-gap shrinks 0.27 per tick from 4 to a floor of 0.75, reached at age 13; at
                // age 5 the slabs are 2.65 blocks from the origin.
                double x = Math.max(0.75, 4.0 - f.age * .27);
                if (f.visuals.size() == 2) {
                    f.visuals.get(0).m_146884_(f.origin.m_82520_(-x, 0, 0));
                    f.visuals.get(1).m_146884_(f.origin.m_82520_(x, 0, 0));
                }
                hitMovingVisuals(p, f, previous, 18.0f, 4);
            }
            // Every 10 ticks enemies within 5 blocks get a 30-tick effect, fire via m_20254_, and
            // 3 damage.
            case HIDING_IN_ASH -> { p.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 6, 0, false, false));
                particles(p, ParticleTypes.f_123755_, f.origin.m_82520_(0, 1, 0), 32, 2.8);
                if (f.age % 10 == 0) for (LivingEntity e : enemies(p, f.origin, 5)) {
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 30)); e.m_20254_(2);
                    hurt(p, f.type, e, 3.0f); } }
            case WATER_FORMATION_PILLAR -> {
                // Draws a 24-point ring of radius 2.3 around the origin with random heights up to
                // 4.
                for (int i = 0; i < 24; i++) {
                    double a = Math.PI * 2 * i / 24;
                    particles(p, ParticleTypes.f_123769_, f.origin.m_82520_(Math.cos(a) * 2.3,
                            p.m_217043_().m_188500_() * 4, Math.sin(a) * 2.3), 2, .1);
                }
                // 9 is 3 squared, so the caster only gets m_20095_ while within 3 blocks of the
                // origin.
                if (p.m_20238_(f.origin) <= 9) p.m_20095_();
                // Removes ownerless projectiles and those fired by enemies inside the pillar.
                for (var e : p.m_9236_().m_6443_(Projectile.class,
                        new AABB(f.origin, f.origin.m_82520_(0, 4, 0)).m_82377_(3, 0, 3), e -> {
                            if (e.m_19749_() == null) return true;
                            return e.m_19749_() instanceof LivingEntity owner
                                    && CanonJutsuEvents.enemy(p, owner);
                        }))
                    e.m_146870_();
                // Every 10 ticks enemies within 3 blocks are pushed away with a small lift.
                if (f.age % 10 == 0) for (LivingEntity e : enemies(p, f.origin, 3))
                    push(p, e, 1.0, .1);
            }
            // Acts every 5 ticks, but passes damage only on multiples of 10 (3 for Dust Cloud, 4
            // otherwise); at age 5 the cone pushes without hurting, at age 10 it does both.
            case WATER_TRUMPET, DUST_CLOUD, WAVE_OF_INSPIRATION -> { if (f.age % 5 != 0) break;
                boolean electric = f.type == ExpandedJutsu.WAVE_OF_INSPIRATION;
                cone(p, f.type, electric ? 12 : 10, .92,
                        f.age % 10 == 0 ? f.type == ExpandedJutsu.DUST_CLOUD ? 3 : 4 : 0,
                        .25, f.type == ExpandedJutsu.DUST_CLOUD ? ParticleTypes.f_123783_
                                : ParticleTypes.f_123769_, electric);
                // Dust Cloud also applies a 25-tick effect to enemies within 10 blocks inside the
                // same 0.92 cone.
                if (f.type == ExpandedJutsu.DUST_CLOUD) for (LivingEntity e : enemies(p,p.m_20182_(),10))
                    if (inCone(p,e,.92)) e.m_7292_(new MobEffectInstance(MobEffects.f_19610_,25)); }
            // The front moves 0.6 blocks per tick along the stored horizontal direction, so at age
            // 20 it is 12 blocks out.
            case WATER_COLLIDING_WAVE -> { Vec3 center = f.origin.m_82549_(f.direction.m_82542_(1, 0, 1)
                        .m_82541_().m_82490_(f.age * .6));
                // The wave ends at the first wall between its origin and its front.
                if (!clearLine(p, f.origin.m_82520_(0, 1, 0), center.m_82520_(0, 1, 0))) {
                    f.duration = f.age;
                    break;
                }
                particles(p, ParticleTypes.f_123769_, center.m_82520_(0, 1, 0), 45, 2.0);
                // hit keeps each entity to one impact of 12 damage, push and m_20095_ over the
                // wave's life.
                for (LivingEntity e : enemies(p, center, 3.5)) if (f.hit.add(e.m_20148_())) { hurt(p, f.type, e, 12.0f);
                        push(p, e, 1.6, .3); e.m_20095_(); } }
            case LIGHTNING_CHAKRA_MODE -> { p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 6, 2, false, false));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 6, 0, false, false));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 6, 0, false, false));
                particles(p, ParticleTypes.f_175830_, p.m_20182_().m_82520_(0, 1, 0), 8, .65); }
            // Only shows particles; the damage bonus is applied in scalpel while this field
            // exists.
            case CHAKRA_SCALPEL -> particles(p, ParticleTypes.f_123810_, AsuraWeapons.rightHand(p), 3, .08);
            // 16 is 4 squared; the link breaks beyond 4 blocks or when p.m_142582_ fails, and the
            // target gets m_5634_(2.0f) every 20 ticks.
            case MYSTICAL_PALM -> { if (p.m_20280_(f.target) > 16 || !p.m_142582_(f.target))
                    { f.duration = f.age; break; } line(p, AsuraWeapons.rightHand(p), f.target.m_20182_().m_82520_(0, 1, 0), ParticleTypes.f_123748_);
                if (f.age % 20 == 0) f.target.m_5634_(2.0f); }
            default -> {}
        }
    }

    /**
     * Records the target and game time of a server player's attack, but only for entities that
     * already have a state.
     */
    @SubscribeEvent public static void melee(AttackEntityEvent e) { if (!(e.getEntity() instanceof ServerPlayer p)) return;
        State s = STATES.get(p.m_20148_()); if (s != null) { s.meleeTarget = e.getTarget().m_20148_(); s.meleeTick = p.m_9236_().m_46467_(); } }
    /**
     * Adds 5 damage and a 60-tick effect when an entity with an active Chakra Scalpel field hurts
     * an enemy directly. Mob attackers qualify when the damage source matches f_268566_; others
     * only when the hurt entity and game tick match the recorded melee attack.
     */
    @SubscribeEvent public static void scalpel(LivingHurtEvent e) {
        if (!(e.getSource().m_7639_() instanceof LivingEntity p) || e.getSource().m_7640_() != p) return;
        State s = STATES.get(p.m_20148_());
        if (s == null || !(p instanceof Mob && e.getSource().m_276093_(DamageTypes.f_268566_)
                    || s.meleeTick == p.m_9236_().m_46467_()
                    && e.getEntity().m_20148_().equals(s.meleeTarget))) return;
        // Clearing the recorded target lets one attack earn the bonus at most once.
        s.meleeTarget = null;
        if (TenTailsMadaraEntity.blocksNinjutsu(e.getEntity(), p)) return;
        if (CanonJutsuEvents.enemy(p, e.getEntity()) && s.fields.stream().anyMatch(f -> f.type == ExpandedJutsu.CHAKRA_SCALPEL)) {
            e.setAmount(e.getAmount() + 5); e.getEntity().m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60)); }
    }
    /**
     * Spawns an ExpandedJutsuProjectile configured with owner, jutsu and optional target, placed
     * at pos and launched along direction at speed with zero inaccuracy.
     */
    static void shot(LivingEntity p, ExpandedJutsu j, Vec3 pos, Vec3 direction, float speed, LivingEntity target) {
        ExpandedJutsuProjectile e = GaldeTra.EXPANDED_JUTSU_PROJECTILE.get().m_20615_(p.m_9236_());
        if (e == null) return; e.configure(p, j, target); e.m_146884_(pos);
        e.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, speed, 0); ((net.minecraft.server.level.ServerLevel) p.m_9236_()).m_7967_(e); }
    /**
     * Spreads count shots on a circle around the look direction using side and up vectors; count 4
     * and spread 0.2 gives look plus 0.2 side, 0.2 up, -0.2 side and -0.2 up.
     */
    private static void volley(LivingEntity p, ExpandedJutsu j, int count, double spread, float speed, LivingEntity target) {
        Vec3 look = p.m_20154_(), side = side(look), up = side.m_82537_(look).m_82541_();
        for (int i = 0; i < count; i++) { double a = Math.PI * 2 * i / count; shot(p, j, p.m_146892_(),
                look.m_82549_(side.m_82490_(Math.cos(a) * spread)).m_82549_(up.m_82490_(Math.sin(a) * spread)), speed, target); }
    }
    /**
     * Returns false when the clone cannot be created, positioned or added; on success the clone
     * becomes the visual of a new field, so the field's expiry discards it.
     */
    private static boolean clone(State s, ExpandedJutsu j, Vec3 pos, int duration) {
        LivingEntity p = s.player; TechniqueCloneEntity clone = GaldeTra.TECHNIQUE_CLONE.get().m_20615_(p.m_9236_());
        if (clone == null) return false; clone.configure(p, j);
        // Sand clones pick their own supported spot beside the owner.
        if (clone.isSandClone()) pos = sandClonePosition(p, clone); if (pos == null) return false;
        clone.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, p.m_146908_(), 0);
        if (p.m_9236_().m_45786_(clone) && p.m_9236_().m_6857_().m_61935_(clone.m_20191_())
                && p.m_9236_().m_7967_(clone)) {
            field(s, j, p.m_20182_(), null, duration).visuals.add(clone);
            if (clone.isSandClone()) clone.drawAttackers(p);
            return true; }
        clone.m_146870_(); return false;
    }
    /**
     * Tries 8 spots 1.75 blocks from the owner at 45-degree steps, starting from the side vector.
     * A spot needs an upward block face within 1.1 above to 2 below, and must pass
     * DimensionTravel.safe, the GreenPerfectCube test, a clear eye line and an empty clone box.
     */
    private static Vec3 sandClonePosition(LivingEntity owner, TechniqueCloneEntity clone) {
        var level = (net.minecraft.server.level.ServerLevel) owner.m_9236_();
        Vec3 flank = side(owner.m_20154_()).m_82490_(1.75);
        for (int i = 0; i < 8; i++) {
            Vec3 beside = owner.m_20182_().m_82549_(flank.m_82524_((float) (Math.PI * i / 4.0)));
            if (!level.m_46805_(BlockPos.m_274446_(beside))) continue;
            var floor = level.m_45547_(new ClipContext(beside.m_82520_(0, 1.1, 0),
                    beside.m_82520_(0, -2, 0), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, owner));
            if (floor.m_6662_() != HitResult.Type.BLOCK || floor.m_82436_()
                || floor.m_82434_() != Direction.UP) continue;
            Vec3 at = floor.m_82450_();
            // The clone is moved to each candidate so its eye position and box are the ones
            // tested.
            clone.m_146884_(at);
            if (!DimensionTravel.safe(level, clone, at)
                    || GreenPerfectCube.blocks(level, owner.m_146892_(), clone.m_146892_())
                    || !clearLine(owner, owner.m_146892_(), clone.m_146892_())
                    || !level.m_6443_(LivingEntity.class, clone.m_20191_(), LivingEntity::m_6084_)
                            .isEmpty()) continue;
            return at;
        }
        return null;
    }
    /**
     * Tries the right side first, then the left; a spot needs a 0.6 by 1.8 box at distance along
     * the side vector inside the border, passing m_45756_, plus a clear line from the caster's
     * eyes.
     */
    private static Vec3 clonePosition(LivingEntity p, double distance) {
        Vec3 side = side(p.m_20154_());
        for (int sign : new int[] {1, -1}) {
            Vec3 pos = p.m_20182_().m_82549_(side.m_82490_(distance * sign));
            AABB box = new AABB(pos.f_82479_ - .3, pos.f_82480_, pos.f_82481_ - .3,
                    pos.f_82479_ + .3, pos.f_82480_ + 1.8, pos.f_82481_ + .3);
            if (p.m_9236_().m_46805_(BlockPos.m_274446_(pos)) && p.m_9236_().m_6857_().m_61935_(box)
                    && p.m_9236_().m_45756_(p, box)
                    && clearLine(p, p.m_146892_(), pos.m_82520_(0, 1, 0))) return pos;
        }
        return null;
    }
    /**
     * Picks the closest living entity whose box, grown by 0.3, is crossed by the look ray of the
     * given length; when enemy is true only enemies count, and p.m_142582_ must hold.
     */
    private static LivingEntity aimed(LivingEntity p, double range, boolean enemy) {
        Vec3 start = p.m_146892_(), end = start.m_82549_(p.m_20154_().m_82490_(range));
        return p.m_9236_().m_6443_(LivingEntity.class, p.m_20191_().m_82400_(range), e -> e != p
                && e.m_6084_() && (!enemy || CanonJutsuEvents.enemy(p, e)) && p.m_142582_(e)
                && e.m_20191_().m_82400_(.3).m_82371_(start, end).isPresent())
            .stream().min(java.util.Comparator.comparingDouble(p::m_20280_)).orElse(null);
    }
    /**
     * Only hits on a block's upward face count; a miss or a side or bottom face returns null.
     */
    private static Vec3 ground(LivingEntity p, double range) {
        BlockHitResult hit = p.m_9236_().m_45547_(
                new ClipContext(p.m_146892_(), p.m_146892_().m_82549_(p.m_20154_().m_82490_(range)),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return hit.m_6662_() == HitResult.Type.MISS || hit.m_82434_() != Direction.UP ? null : hit.m_82450_();
    }
    /**
     * Scans a 9 by 5 by 9 box, 4 blocks out horizontally and 2 vertically from the entity's block,
     * for water.
     */
    private static boolean nearWater(LivingEntity p) { for (BlockPos pos : BlockPos.m_121940_(
            p.m_20183_().m_7918_(-4, -2, -4), p.m_20183_().m_7918_(4, 2, 4)))
        if (p.m_9236_().m_6425_(pos).m_205070_(FluidTags.f_13131_)) return true; return false; }
    /**
     * True when a collider-block ray between the points hits nothing; fluids are ignored.
     */
    static boolean clearLine(LivingEntity p, Vec3 from, Vec3 to) { return p.m_9236_().m_45547_(new ClipContext(
            from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).m_6662_() == HitResult.Type.MISS; }
    /**
     * Starts from a box query and keeps enemies whose box meets the exact sphere and who have a
     * clear line from just above the centre to their box centre.
     */
    static List<LivingEntity> enemies(LivingEntity p, Vec3 center, double radius) {
        return p.m_9236_().m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(radius), e ->
                CanonJutsuEvents.enemy(p, e)
                        && AbilityCollision.intersectsSphere(e.m_20191_(), center, radius)
                        && clearLine(p, center.m_82520_(0, .1, 0), e.m_20191_().m_82399_()));
    }
    /**
     * Compares the unit vector from the eyes to the entity's centre against the look vector; 0.92
     * allows about 23 degrees, 0.65 about 49 and 0.45 about 63.
     */
    private static boolean inCone(LivingEntity p, LivingEntity e, double dot) {
        return e.m_20191_().m_82399_().m_82546_(p.m_146892_()).m_82541_().m_82526_(p.m_20154_()) >= dot;
    }
    /**
     * The visual line stops at the first block, but hits use the full range sphere and the cone
     * test. Damage 0 skips hurt while push still applies.
     */
    private static void cone(LivingEntity p, ExpandedJutsu j, double range, double dot, float damage,
                             double push, ParticleOptions particle, boolean electric) {
        Vec3 end = p.m_146892_().m_82549_(p.m_20154_().m_82490_(range));
        end = p.m_9236_().m_45547_(new ClipContext(p.m_146892_(), end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p)).m_82450_();
        line(p, p.m_146892_(), end, particle);
        if (electric) line(p, p.m_146892_(), end, ParticleTypes.f_175830_);
        for (LivingEntity e : enemies(p, p.m_146892_(), range)) if (inCone(p, e, dot)) {
            if (damage > 0) hurt(p, j, e, damage); push(p, e, push, .05);
            if (electric) e.m_7292_(new MobEffectInstance(GaldeTra.ELECTROCUTION.get(), 25)); }
    }
    /**
     * Damage uses a source from m_269104_ with the caster as both entities, typed by the jutsu's
     * school, and scaled by JutsuMastery.strength.
     */
    static void hurt(LivingEntity p, ExpandedJutsu j, LivingEntity e, float amount) {
        e.m_6469_(JutsuDamage.typed(p.m_269291_().m_269104_(p, p), JutsuDamage.school(j.prerequisite, j.id())),
                JutsuMastery.strength(p, "chakra", j.id(), amount)); }
    /**
     * Players also receive ClientboundSetEntityMotionPacket so their client gets the new motion.
     */
    static void motion(LivingEntity e, Vec3 movement) {
        e.m_20256_(movement); e.f_19864_ = true; if (e instanceof ServerPlayer p)
            p.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(e)); }
    /**
     * Direction is horizontal from caster to entity; it is negated for m_147240_, matching the
     * vanilla knockback convention, so the entity moves away.
     */
    private static void push(LivingEntity p, LivingEntity e, double force, double lift) {
        Vec3 d = e.m_20182_().m_82546_(p.m_20182_()).m_82542_(1, 0, 1).m_82541_();
        e.m_147240_(force, -d.f_82479_, -d.f_82481_); motion(e, e.m_20184_().m_82520_(0, lift, 0)); }
    /**
     * Cross product of look and world up gives the horizontal right-hand vector; looking straight
     * up or down makes it near zero, so (1, 0, 0) is used instead.
     */
    private static Vec3 side(Vec3 look) { Vec3 side = look.m_82537_(new Vec3(0,1,0)).m_82541_();
        return side.m_82556_() < .1 ? new Vec3(1, 0, 0) : side; }
    private static DustParticleOptions blackDust() { return new DustParticleOptions(new Vector3f(.04f,.035f,.05f), .8f); }
    static void particles(LivingEntity p, ParticleOptions type, Vec3 pos, int count, double spread) {
        ((net.minecraft.server.level.ServerLevel) p.m_9236_()).m_8767_(type, pos.f_82479_, pos.f_82480_,
                pos.f_82481_, count, spread, spread, spread, .02); }
    /**
     * Sends one shaped visual, then particles at 3 per block clamped to 1 to 60 segments,
     * endpoints included; a 12-block line gives 36 segments and 37 particles.
     */
    private static void line(LivingEntity p, Vec3 from, Vec3 to, ParticleOptions type) {
        JutsuVisuals.send(p, type.m_6012_() == ParticleTypes.f_175830_ ? JutsuVisuals.Shape.LIGHTNING
                : JutsuVisuals.Shape.LINE, from, to, JutsuVisuals.color(type), .03, 5);
        int count = Math.min(60, Math.max(1, (int) (from.m_82554_(to) * 3)));
        for (int i = 0; i <= count; i++) particles(p, type, from.m_165921_(to, (double) i / count), 1, .06);
    }
    /**
     * Non-players always count 0.
     */
    private static int count(LivingEntity p, net.minecraft.world.item.Item item) {
        return p instanceof Player player ? player.m_150109_().m_18947_(item) : 0; }
    /**
     * Walks inventory slots shrinking matching stacks until count items are removed or slots run
     * out.
     */
    private static void consume(LivingEntity p, net.minecraft.world.item.Item item, int count) {
        if (!(p instanceof Player player) || player.m_7500_()) return;
        for (int i = 0; i < player.m_150109_().m_6643_() && count > 0; i++) {
            var stack = player.m_150109_().m_8020_(i); if (!stack.m_150930_(item)) continue;
            int used = Math.min(count, stack.m_41613_()); stack.m_41774_(used); count -= used; } }
    /**
     * Spawns a scaled block display whose translation of -x/2 and -z/2 centres the block
     * horizontally over pos, with identity rotations. The persistent flag lets removeOldVisual
     * drop it after a reload, and its size is stored at the same index as the entity.
     */
    private static void visual(LivingEntity p, Field f, Vec3 pos, net.minecraft.world.level.block.state.BlockState block,
            float x, float y, float z) {
        var e = net.minecraft.world.entity.EntityType.f_268573_.m_20615_(p.m_9236_()); if (e == null) return;
        CompoundTag tag = new CompoundTag(), t = new CompoundTag();
        tag.m_128365_("block_state", NbtUtils.m_129202_(block));
        t.m_128365_("scale", floats(x, y, z)); t.m_128365_("translation", floats(-x / 2, 0, -z / 2));
        t.m_128365_("left_rotation", floats(0, 0, 0, 1)); t.m_128365_("right_rotation", floats(0, 0, 0, 1));
        tag.m_128365_("transformation", t); e.m_20258_(tag); e.m_146884_(pos);
        e.getPersistentData().m_128379_("galdetra:expanded_visual", true);
        ((net.minecraft.server.level.ServerLevel) p.m_9236_()).m_7967_(e); f.visuals.add(e);
        f.visualSizes.add(new Vec3(x, y, z));
    }
    /**
     * For each visual, builds its box at the previous position, stretches it to cover the move to
     * the current one, and hits enemies inside once per field with damage and a 40-tick effect at
     * amplifier slow. previous must be captured before moving and match visuals by index.
     */
    private static void hitMovingVisuals(LivingEntity p, Field f, List<Vec3> previous,
                                         float damage, int slow) {
        for (int i = 0; i < f.visuals.size(); i++) {
            Vec3 size = f.visualSizes.get(i), from = previous.get(i), to = f.visuals.get(i).m_20182_();
            AABB start = new AABB(from.f_82479_ - size.f_82479_ / 2, from.f_82480_,
                    from.f_82481_ - size.f_82481_ / 2, from.f_82479_ + size.f_82479_ / 2,
                    from.f_82480_ + size.f_82480_, from.f_82481_ + size.f_82481_ / 2);
            AABB volume = start.m_82367_(start.m_82383_(to.m_82546_(from))).m_82400_(1.0E-4);
            for (LivingEntity target : p.m_9236_().m_6443_(LivingEntity.class, volume,
                    e -> CanonJutsuEvents.enemy(p, e) && !f.hit.contains(e.m_20148_())
                            && p.m_142582_(e))) {
                f.hit.add(target.m_20148_());
                hurt(p, f.type, target, damage);
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, slow));
            }
        }
    }
    /**
     * Builds the float list tags used for display transformation components.
     */
    private static ListTag floats(float... values) {
        ListTag list = new ListTag(); for (float value : values) list.add(FloatTag.m_128566_(value));
        return list; }
    /**
     * Blocks placed through TemporaryJutsuBlocks last 600 ticks for the house and 160 for the
     * others.
     */
    private static void structure(LivingEntity p, BlockPos center, ExpandedJutsu j) {
        int duration = j == ExpandedJutsu.FOUR_PILLAR_HOUSE ? 600 : 160;
        for (BlockPos pos : structurePositions(center, j))
            TemporaryJutsuBlocks.place((net.minecraft.server.level.ServerLevel) p.m_9236_(), pos,
                    Blocks.f_50705_.m_49966_(), duration);
    }
    /**
     * Builds a hollow box 4 layers tall with a full roof at y = 3, radius 3 for the house and 2
     * otherwise. The house leaves a 2-high doorway at x = 0 on the -r side; the prison drops wall
     * blocks below the roof where x + z is odd, giving 49 positions against the wall's 73.
     */
    private static List<BlockPos> structurePositions(BlockPos center, ExpandedJutsu j) {
        int r = j == ExpandedJutsu.FOUR_PILLAR_HOUSE ? 3 : 2; List<BlockPos> positions = new ArrayList<>();
        for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) for (int y = 0; y <= 3; y++) {
            boolean wall = Math.abs(x) == r || Math.abs(z) == r; if (!wall && y != 3) continue;
            if (j == ExpandedJutsu.FOUR_PILLAR_HOUSE && z == -r && x == 0 && y < 2) continue;
            if (j == ExpandedJutsu.FOUR_PILLAR_PRISON && wall && y < 3 && Math.floorMod(x + z, 2) == 1) continue;
            positions.add(center.m_7918_(x, y, z));
        }
        return positions;
    }
    /**
     * Requires m_45756_ for the caster's box lifted 3 blocks, then a 3 by 3 by 3 block from the
     * feet up that is loaded, inside the border, passes m_60795_ and holds no other living entity,
     * and at least 5 blocks below m_151558_.
     */
    private static boolean platformSpace(LivingEntity p) {
        if (!p.m_9236_().m_45756_(p, p.m_20191_().m_82386_(0, 3, 0))) return false;
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) for (int y = 0; y < 3; y++) {
            BlockPos pos = p.m_20183_().m_7918_(x, y, z);
            if (!p.m_9236_().m_46805_(pos) || !p.m_9236_().m_6857_().m_61937_(pos)
                    || !p.m_9236_().m_8055_(pos).m_60795_()
                    || !p.m_9236_().m_6443_(LivingEntity.class, new AABB(pos), e -> e != p).isEmpty())
                return false;
        }
        return p.m_20183_().m_123342_() + 5 < p.m_9236_().m_151558_();
    }
    /**
     * Moves the caster up 3 first, then fills the 27 positions it stood in with stone for 200
     * ticks.
     */
    private static void platform(LivingEntity p) { BlockPos base = p.m_20183_();
        p.m_6021_(p.m_20185_(), base.m_123342_() + 3, p.m_20189_());
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) for (int y = 0; y < 3; y++)
            TemporaryJutsuBlocks.place((net.minecraft.server.level.ServerLevel) p.m_9236_(), base.m_7918_(x,y,z), Blocks.f_50069_.m_49966_(), 200); }
    /**
     * Fields are held only in memory, so flagged display visuals that were saved are cancelled
     * when loaded back from disk instead of lingering without a field.
     */
    @SubscribeEvent public static void removeOldVisual(net.minecraftforge.event.entity.EntityJoinLevelEvent e) {
        if (!e.getLevel().f_46443_ && e.loadedFromDisk() && e.getEntity().getPersistentData()
                .m_128471_("galdetra:expanded_visual")) e.setCanceled(true); }
    private static void tell(LivingEntity p, String text) { if (p instanceof ServerPlayer player)
        player.m_5661_(net.minecraft.network.chat.Component.m_237113_(text), true); }
    /**
     * Removes the entry before clearing it, so a later tick builds a fresh state.
     */
    static void clear(LivingEntity p) { State s = STATES.remove(p.m_20148_()); if (s != null) s.clear(); }
    @SubscribeEvent public static void logout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e)
        { clear(e.getEntity()); }
    @SubscribeEvent public static void dimension(net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent e)
        { clear(e.getEntity()); }
    /**
     * Clears every state's fields and visuals before emptying the map.
     */
    @SubscribeEvent public static void stop(net.minecraftforge.event.server.ServerStoppingEvent e)
        { STATES.values().forEach(State::clear); STATES.clear(); }
}
