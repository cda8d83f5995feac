/*
 * Runs a set of battle techniques on the server as short-lived effects kept in two static lists:
 * lingering fields and travelling bolts. cast checks the caster and the move, then queues a Field
 * or Bolt or spawns decoy clones. The end-of-tick level handler advances each effect of that level
 * and drops those that report they are done. Forge damage and targeting handlers add the blade
 * bonus, counter attackers of a Needle Jizo user, light oil from fire damage and steer mobs onto
 * decoys. Both lists are shared by every level, so each entry carries its own level, and logout,
 * dimension change and server stop purge entries.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class ShinobiBattleArts {
    /**
     * Deferred register for the clone entity type; it only takes effect once register attaches it
     * to a bus.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(
            ForgeRegistries.ENTITY_TYPES, "galdetra");
    /**
     * The 0.6 by 1.8 size passed here matches the box that clones uses to test free space at a
     * spawn point.
     */
    public static final RegistryObject<EntityType<ShinobiArtCloneEntity>> ART_CLONE = ENTITIES.register(
            "shinobi_art_clone", () -> EntityType.Builder.m_20704_(ShinobiArtCloneEntity::new, MobCategory.CREATURE)
            .m_20699_(0.6F, 1.8F).m_20702_(10).m_20717_(2)
            .m_20712_("shinobi_art_clone"));
    /**
     * Lingering effects of every level. Ticking, endBuff and clear iterate over copies because
     * advance may add oil fields and removals happen mid-loop.
     */
    private static final List<Field> FIELDS = new ArrayList<>();
    /**
     * Moving projectiles of every level; a bolt is removed once advance returns false.
     */
    private static final List<Bolt> BOLTS = new ArrayList<>();
    /**
     * Fixed modifier id, so reach can find its own modifier, avoid stacking a second copy and
     * remove it later.
     */
    private static final UUID SWALLOW_REACH =
            UUID.fromString("6bf2cc36-7730-45c8-b5a0-d1db74dedba8");
    /**
     * Next free visual id block. It is only ever increased, so ids are never reused while the
     * server runs.
     */
    private static int nextVisual = 1_810_000_000;
    private ShinobiBattleArts() {}
    /**
     * Called from the Field and Bolt field initializers, so every construction uses up one block.
     * For example, the first effect gets 1_810_000_000 and the second gets 1_810_000_032.
     */
    private static int reserve() {
        // Each effect gets its own block of 32 visual ids.
        int key = nextVisual;
        nextVisual += 32;
        return key;
    }

    /**
     * Must be given the mod event bus: it attaches the entity register and gives the clone type
     * the attribute set built by ShadowCloneEntity.
     */
    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
        bus.addListener((EntityAttributeCreationEvent event) -> event.put(ART_CLONE.get(),
                ShadowCloneEntity.createAttributes().m_22265_()));
    }
    /**
     * A lingering effect that update advances once per tick until its age passes duration. hits
     * records victims already damaged, ready holds per-attacker counter cooldowns, and position,
     * target and burning are the mutable state of the moving, thread and oil variants.
     */
    private static final class Field {
        final LivingEntity owner;
        final ServerLevel level;
        final ShinobiExpansionJutsu move;
        final Vec3 origin;
        final Vec3 direction;
        final Set<UUID> hits = new HashSet<>();
        final Map<UUID, Integer> ready = new HashMap<>();
        final int visual = reserve();
        /**
         * The item held at cast time; Flying Swallow ends and gives no bonus once a different item
         * is held.
         */
        final Item blade;
        Vec3 position;
        Entity target;
        int age;
        int duration;
        boolean burning;
        /**
         * Casts the owner's level to ServerLevel, so a Field can only be built on the server side.
         */
        Field(LivingEntity owner, ShinobiExpansionJutsu move, Vec3 position) {
            this.owner = owner;
            level = (ServerLevel) owner.m_9236_();
            this.move = move;
            origin = position;
            this.position = position;
            // The horizontal look direction, fixed at cast, guides the earth flows even if the
            // owner later turns.
            direction = flat(owner.m_20154_());
            // The move's base duration, adjusted by the owner's chakra mastery for this move.
            duration = JutsuMastery.duration(owner, "chakra", move.id(), move.duration);
            blade = owner.m_21205_().m_41720_();
        }
    }
    /**
     * A straight-line projectile that moves by its velocity's length each tick. It stops at its
     * range, after 80 ticks, on hitting a wall, or on its first victim unless it is a Great
     * Waterfall.
     */
    private static final class Bolt {
        final LivingEntity owner;
        final ServerLevel level;
        final ShinobiExpansionJutsu move;
        final JutsuVisuals.Shape shape;
        final Vec3 velocity;
        final double size;
        final double range;
        final float damage;
        final int color;
        final int visual = reserve();
        final Set<UUID> hits = new HashSet<>();
        Vec3 position;
        double distance;
        int age;
        Bolt(LivingEntity owner, ShinobiExpansionJutsu move, JutsuVisuals.Shape shape, Vec3 from,
                Vec3 velocity, double size, float damage, int color) {
            this.owner = owner;
            level = (ServerLevel) owner.m_9236_();
            this.move = move;
            this.shape = shape;
            position = from;
            this.velocity = velocity;
            this.size = size;
            this.damage = damage;
            this.color = color;
            // The travel limit comes from the move itself, not from the caller.
            range = move.range;
        }
    }
    /**
     * Returns true only when an effect was started. Every refusal returns false, and refusals that
     * have a reason send it to player owners. The owner must stand in a ServerLevel and pass the
     * two owner-state checks, and the move must be flagged as a battle move.
     */
    public static boolean cast(LivingEntity owner, ShinobiExpansionJutsu move) {
        if (!(owner.m_9236_() instanceof ServerLevel level) || !owner.m_6084_()
                || owner.m_213877_() || !move.battle)
            return false;
        // Caps the effects a single owner can have running. With 48 active the sum is not over 48,
        // so a 49th is allowed; with 49 active the cast is refused.
        if (FIELDS.stream().filter(f -> f.owner == owner).count()
                + BOLTS.stream().filter(b -> b.owner == owner).count() > 48L)
            return fail(owner, "Wait for your current techniques to disperse.");
        Vec3 eye = owner.m_146892_();
        Vec3 look = owner.m_20154_();
        // Breath techniques start 0.15 below eye height.
        Vec3 mouth = eye.m_82520_(0.0, -0.15, 0.0);
        switch (move) {
            case EARTH_FLOW_RIVER, EARTH_FLOW_SPEARS -> {
                // Looks for a top face within 4 blocks below a point 1.5 blocks ahead, ignoring
                // the pitch of the gaze.
                Vec3 ground = ground(owner, owner.m_20182_().m_82549_(flat(look).m_82490_(1.5)), 4.0);
                if (ground == null)
                    return fail(owner, "This earth technique needs exposed ground ahead.");
                FIELDS.add(new Field(owner, move, ground));
            }
            // The wave starts one block above the feet and travels only horizontally at 0.85
            // blocks per tick.
            case GREAT_WATERFALL -> bolt(owner, move, JutsuVisuals.Shape.WATER_WAVE,
                    owner.m_20182_().m_82520_(0, 1, 0), flat(look).m_82490_(0.85), 2.0, 22.0F, 0x70CF8D);
            case ELECTROMAGNETIC_MURDER -> FIELDS.add(new Field(owner, move, mouth));
            case GREAT_DRAGON_FIRE -> {
                // Fire breath is refused while the owner is in water, as the message says.
                if (owner.m_20069_())
                    return fail(owner, "Leave the water before breathing fire.");
                Vec3 side = side(look);
                // Three heads, at i = -1, 0 and 1. Each is offset 0.45 sideways at the mouth and
                // turned outward by 0.11 of the side vector, then normalised to speed 1.05, so
                // they fan out.
                for (int i = -1; i <= 1; i++)
                    bolt(owner, move, JutsuVisuals.Shape.FIRE_DRAGON_BULLET,
                            mouth.m_82549_(side.m_82490_(i * 0.45)),
                            look.m_82549_(side.m_82490_(i * 0.11)).m_82541_().m_82490_(1.05), 1.05, 18.0F,
                            0xFF7628);
                // Runs after the three heads have been queued.
                LightningReleaseJutsus.prepareStorm(owner, look);
            }
            case FLAME_BULLET -> {
                if (owner.m_20069_())
                    return fail(owner, "Leave the water before breathing fire.");
                bolt(owner, move, JutsuVisuals.Shape.FIRE_ORB, mouth, look.m_82490_(1.25), 0.6, 20.0F, 0xFF852A);
            }
            case TOAD_OIL_BULLET -> bolt(owner, move, JutsuVisuals.Shape.OIL_BULLET, mouth, look.m_82490_(1.15),
                    0.4, 4.0F, 0x6B592F);
            case NEEDLE_HELL -> {
                // An active Needle Jizo raises the volley from 18 to 24 needles and the damage
                // from 3 to 4.
                boolean protectedHair = jizoActive(owner);
                int count = protectedHair ? 24 : 18;
                Vec3 side = side(look);
                for (int i = 0; i < count; i++) {
                    // Needles form a grid six columns wide, with i%6 as the column and i/6 as the
                    // row. For example, i = 7 is column 1, which tilts by (1 - 2.5) * 0.045 =
                    // -0.0675 sideways, and row 1, which has no vertical tilt; a 24-needle volley
                    // adds a fourth row tilted up by 0.09.
                    double horizontal = ((i % 6) - 2.5) * 0.045;
                    double vertical = ((i / 6) - 1.0) * 0.045;
                    Vec3 direction = look.m_82549_(side.m_82490_(horizontal)).m_82520_(0, vertical, 0).m_82541_();
                    // Spawn points sit 0.15 above the eye and spread 0.07 per column, so the grid
                    // is wider at the source than the angle alone would make it.
                    bolt(owner, move, JutsuVisuals.Shape.KAGUYA_HAIR_NEEDLE,
                            eye.m_82520_(0, 0.15, 0).m_82549_(side.m_82490_((i % 6 - 2.5) * 0.07)),
                            direction.m_82490_(2.4), 1.0, protectedHair ? 4.0F : 3.0F, 0xDCD6BF);
                }
            }
            case NEEDLE_JIZO -> {
                // Recasting restarts the aura instead of stacking a second field.
                endBuff(owner, move);
                Field field = new Field(owner, move, owner.m_20182_());
                FIELDS.add(field);
                // The 8-tick effect is renewed every tick by update, so it lapses shortly after
                // the field ends.
                owner.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 8, 0));
            }
            case FLYING_SWALLOW -> {
                if (!blade(owner))
                    return fail(owner, "Hold a bladed weapon to channel Flying Swallow.");
                // Ending the old field first means finish removes the reach modifier before it is
                // added again, so the modifier never stacks.
                endBuff(owner, move);
                FIELDS.add(new Field(owner, move, owner.m_20182_()));
                reach(owner, true);
            }
            case CHAKRA_THREADS -> {
                // The thread anchors at the aim point. An aimed living entity that is not an enemy
                // is dropped as a target.
                Field field = new Field(owner, move, JutsuAim.point(owner, move.range));
                field.target = CanonExpansionEvents.aimed(owner, move.range);
                if (field.target instanceof LivingEntity victim && !enemy(owner, victim))
                    field.target = null;
                // Fallback target: the item entity nearest the caster whose grown box crosses the
                // eye-to-aim line. Only items whose owner id is unset or is the caster's own
                // count.
                if (field.target == null) {
                    Vec3 end = JutsuAim.point(owner, move.range);
                    field.target = level.m_6443_(ItemEntity.class,
                            new AABB(eye, end).m_82400_(0.5),
                            item -> (item.m_19749_() == null
                                    || owner.m_20148_().equals(item.m_19749_()))
                                    && item.m_20191_().m_82400_(0.25).m_82371_(eye, end).isPresent())
                            .stream().min(Comparator.comparingDouble(owner::m_20280_)).orElse(null);
                }
                // The field is kept even with no target; the thread is then drawn to the fixed aim
                // point.
                FIELDS.add(field);
            }
            case LIGHTNING_SHADOW_CLONE, MIST_SERVANT, HAZE_CLONE ->
                    {
                        // Clone casts return at once, so they skip the hand-cast visual below.
                        return clones(owner, move);
                    }
            default -> {
                // Moves without a case here are not handled and report failure.
                return false;
            }
        }
        // Reached only by the branches that queued a field or bolt without failing.
        JutsuVisuals.handCast(owner, false);
        return true;
    }
    /**
     * Spawns all decoys or none: one for Lightning Shadow Clone and three for the other two moves.
     */
    private static boolean clones(LivingEntity owner, ShinobiExpansionJutsu move) {
        ServerLevel level = (ServerLevel) owner.m_9236_();
        int count = move == ShinobiExpansionJutsu.LIGHTNING_SHADOW_CLONE ? 1 : 3;
        List<ShinobiArtCloneEntity> owned = level.m_6443_(ShinobiArtCloneEntity.class,
                owner.m_20191_().m_82400_(48.0),
                c -> owner.m_20148_().equals(c.m_21805_()));
        // Limits clones tied to this owner within 48 blocks to seven. For example, 5 owned plus 3
        // new makes 8, which is refused.
        if (owned.size() + count > 7)
            return fail(owner, "Wait for your illusion and lightning clones to disperse.");
        // Clones of any owner within 8 blocks take part in the spacing check, so decoys do not
        // pile onto other decoys.
        List<ShinobiArtCloneEntity> nearby = level.m_6443_(ShinobiArtCloneEntity.class,
                owner.m_20191_().m_82400_(8.0), c -> c.m_6084_() && !c.m_213877_());
        ArrayList<Vec3> positions = new ArrayList<>();
        // Tries 12 points 30 degrees apart on rings of radius 2, 3 and 4, nearest ring first, and
        // stops once enough points are found. Each point searches 4 blocks down from one block
        // above the owner.
        for (int ring = 2; ring <= 4 && positions.size() < count; ring++) {
            for (int i = 0; i < 12 && positions.size() < count; i++) {
                double angle = i * Math.PI / 6;
                Vec3 near = owner.m_20182_().m_82520_(Math.cos(angle) * ring, 1.0, Math.sin(angle) * ring);
                Vec3 floor = ground(owner, near, 4.0);
                if (floor != null) {
                    Vec3 at = floor.m_82520_(0, 0.02, 0);
                    // A clone-sized box lifted 0.02 off the floor, used to test for free space.
                    AABB box = new AABB(at.f_82479_ - 0.3, at.f_82480_, at.f_82481_ - 0.3, at.f_82479_ + 0.3,
                            at.f_82480_ + 1.8, at.f_82481_ + 0.3);
                    // A spot must be free of collisions and visible from the owner's eyes. Its
                    // squared distance from other clones and from spots already chosen must exceed
                    // 1.5, which is about 1.22 blocks.
                    if (level.m_45756_(owner, box) && clear(owner, owner.m_146892_(), at.m_82520_(0, 1, 0))
                            && nearby.stream().allMatch(c -> c.m_20182_().m_82557_(at) > 1.5)
                            && positions.stream().allMatch(p -> p.m_82557_(at) > 1.5))
                        positions.add(at);
                }
            }
        }
        // Not enough valid spots means no clone at all.
        if (positions.size() < count)
            return fail(owner, "Your decoys need clear, supported space nearby.");
        ArrayList<ShinobiArtCloneEntity> created = new ArrayList<>();
        for (Vec3 at : positions) {
            // If creating or adding any clone fails, the clones made so far are discarded, so a
            // partial set never stays.
            ShinobiArtCloneEntity clone = ART_CLONE.get().m_20615_(level);
            if (clone == null) {
                created.forEach(Entity::m_146870_);
                return false;
            }
            // The clone is configured for the owner and move before it is placed and added to the
            // level.
            clone.configure(owner, move);
            clone.m_146884_(at);
            clone.m_146922_(owner.m_146908_());
            clone.f_20885_ = owner.m_6080_();
            if (!level.m_7967_(clone)) {
                created.forEach(Entity::m_146870_);
                return false;
            }
            created.add(clone);
        }
        // Mobs within 16 blocks that currently target the owner and are enemies switch to the
        // nearest new clone that passes their sight check.
        for (Mob mob : level.m_6443_(Mob.class, owner.m_20191_().m_82400_(16.0),
                mob -> mob.m_5448_() == owner && enemy(owner, mob)))
            created.stream().filter(mob::m_142582_).min(Comparator.comparingDouble(mob::m_20280_))
                    .ifPresent(mob::m_6710_);
        particles(level, ParticleTypes.f_123759_, owner.m_20182_().m_82520_(0, 1, 0), 20, 0.6);
        return true;
    }
    /**
     * The stored start may differ from the given point: launchCenter adjusts it using the shape's
     * collision radius.
     */
    private static void bolt(LivingEntity owner, ShinobiExpansionJutsu move, JutsuVisuals.Shape shape,
            Vec3 from, Vec3 velocity, double size, float damage, int color) {
        Bolt bolt = new Bolt(owner, move, shape, from, velocity, size, damage, color);
        bolt.position = AbilityCollision.launchCenter(owner.m_9236_(), owner, from, velocity,
                JutsuVisualBounds.projectileRadius(shape, size));
        BOLTS.add(bolt);
    }
    /**
     * Runs once per level tick, in the END phase, on server levels only.
     */
    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level)
            tickEffects(level);
    }
    public static void tickEffects(ServerLevel level) {
        // Only effects of this level are advanced. A copy is iterated because updating can add oil
        // fields to FIELDS.
        for (Field field : List.copyOf(FIELDS)) {
            if (field.level != level)
                continue;
            // finish runs after removal, so an expired Flying Swallow loses its reach bonus. Bolts
            // need no cleanup.
            if (!update(field)) {
                FIELDS.remove(field);
                finish(field);
            }
        }
        for (Bolt bolt : List.copyOf(BOLTS)) {
            if (bolt.level != level)
                continue;
            if (!advance(bolt))
                BOLTS.remove(bolt);
        }
    }
    /**
     * An effect stays alive only while its owner is in the effect's own level and passes the state
     * checks. A Mob owner must also not be paused by VillageInvasionEvents.
     */
    private static boolean valid(LivingEntity owner, ServerLevel level) {
        return owner.m_9236_() == level && owner.m_6084_() && !owner.m_213877_() && !owner.m_5833_()
                && (!(owner instanceof Mob mob) || (!mob.m_21525_() && !VillageInvasionEvents.isPaused(mob)));
    }

    /**
     * Returns false to end the field. age is raised before the check, so a duration of 40 gives 40
     * updates, at ages 1 to 40.
     */
    private static boolean update(Field f) {
        if (!valid(f.owner, f.level) || ++f.age > f.duration)
            return false;
        LivingEntity owner = f.owner;
        switch (f.move) {
            case NEEDLE_JIZO -> {
                owner.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 8, 0));
                // Refreshed every fourth tick. The visual's lifetime is capped by the ticks left:
                // with duration 100 at age 97 it is min(6, 4) = 4.
                if (f.age % 4 == 1)
                    JutsuVisuals.refresh(owner, JutsuVisuals.Shape.NEEDLE_JIZO, owner.m_20182_(),
                            owner.m_20182_(), 0xD9D5C7, 1.0, Math.min(6, f.duration - f.age + 1),
                            owner.m_19879_());
            }
            case FLYING_SWALLOW -> {
                // Ends the buff as soon as no blade is held or the held item differs from the one
                // captured at cast.
                if (!blade(owner) || owner.m_21205_().m_41720_() != f.blade)
                    return false;
                // Called each tick, but reach adds the modifier only when it is missing.
                reach(owner, true);
                if (f.age % 3 == 1) {
                    Vec3 hand = AsuraWeapons.rightHand(owner);
                    Vec3 tip = hand.m_82549_(owner.m_20154_().m_82490_(1.7));
                    JutsuVisuals.refresh(owner, JutsuVisuals.Shape.WIND_BLADE, hand, tip, 0xB9E9EB, 0.35,
                            4, f.visual);
                }
            }
            case EARTH_FLOW_RIVER -> {
                // The flow creeps 0.25 blocks per tick, re-finding the ground each time. It stops
                // when no top face lies within 3 blocks, when it passes the move's range (compared
                // as squared distance), or when a block lies between steps.
                Vec3 next = ground(owner, f.position.m_82549_(f.direction.m_82490_(0.25)).m_82520_(0, 1, 0), 3.0);
                if (next == null || next.m_82557_(f.origin) > f.move.range * f.move.range
                        || !clear(owner, f.position.m_82520_(0, 0.5, 0), next.m_82520_(0, 0.5, 0)))
                    return false;
                Vec3 from = f.position.m_82520_(0, 0.25, 0), end = next.m_82520_(0, 0.25, 0);
                JutsuVisuals.refreshOriented(owner, JutsuVisuals.Shape.MUD_FLOW, next, f.direction,
                        0x78614B, 2.0, 3, f.visual);
                if (f.age % 3 == 0)
                    particles(f.level, new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_220864_.m_49966_()),
                            next.m_82520_(0, 0.1, 0), 4, 0.8);
                // Each enemy inside a radius-1.6 capsule around this tick's step takes 8 damage
                // once, through hits. The slow and the push repeat every tick while the enemy
                // stays in the flow.
                for (LivingEntity victim : enemies(owner, new AABB(from, end).m_82377_(1.8, 1.0, 1.8)))
                    if (AbilityCollision.intersectsCapsule(victim.m_20191_(), from, end, 1.6)
                            && clear(owner, end, victim.m_20191_().m_82399_())) {
                        if (f.hits.add(victim.m_20148_()))
                            hurt(owner, f.move, victim, 8.0F);
                        victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 15, 1));
                        push(victim, f.direction.m_82490_(0.35).m_82520_(0, 0.04, 0));
                    }
                f.position = next;
            }
            case EARTH_FLOW_SPEARS -> {
                // A spear rises only at ages 1, 4, 7 and so on. Other ticks just keep the field
                // alive while age is below 36, so the last spear comes at age 34.
                if (f.age % 3 != 1)
                    return f.age < 36;
                // The distance grows 1.3 per spear. Age 1 gives 0, age 4 gives 1.3, and age 34
                // gives 11 * 1.3 = 14.3, unless range or line of sight ends the field first.
                Vec3 intended = f.origin.m_82549_(f.direction.m_82490_(((f.age - 1) / 3) * 1.3));
                if (intended.m_82557_(f.origin) > f.move.range * f.move.range
                        || !clear(owner, owner.m_146892_(), intended.m_82520_(0, 1, 0)))
                    return false;
                Vec3 floor = ground(owner, intended.m_82520_(0, 2, 0), 5.0);
                if (floor == null)
                    return false;
                JutsuVisuals.stoneSpike(owner, floor, floor.m_82520_(0, 2.3, 0), 0.65, 8);
                // Debris particles copy the block just below the found floor.
                BlockState surface = f.level.m_8055_(
                        BlockPos.m_274446_(floor.m_82520_(0, -0.1, 0)));
                particles(f.level, new BlockParticleOption(ParticleTypes.f_123794_, surface),
                        floor.m_82520_(0, 0.16, 0), 6, 0.3);
                // A victim is recorded only when the damage lands, so a hit the target refused can
                // still be retried by a later spear.
                for (LivingEntity victim : enemies(owner, new AABB(
                        floor.m_82520_(-0.8, 0, -0.8), floor.m_82520_(0.8, 2.5, 0.8))))
                    if (!f.hits.contains(victim.m_20148_())
                            && clear(owner, floor.m_82520_(0, 0.4, 0), victim.m_20191_().m_82399_())
                            && hurt(owner, f.move, victim, 16.0F)) {
                        f.hits.add(victim.m_20148_());
                        push(victim, new Vec3(0, 0.35, 0));
                    }
            }
            case TOAD_OIL_BULLET -> oil(f);
            case CHAKRA_THREADS -> {
                Vec3 hand = AsuraWeapons.rightHand(owner);
                // The thread ends at the target's centre, or at the fixed aim point when there is
                // no target.
                Vec3 end = f.target == null ? f.position : f.target.m_20191_().m_82399_();
                if (f.target != null) {
                    // The link breaks when the target is removed, leaves the level, is more than 8
                    // blocks away (64 squared), or a block cuts the line from the hand.
                    if (f.target.m_213877_() || f.target.m_9236_() != f.level
                            || f.target.m_20280_(owner) > 64.0 || !clear(owner, hand, end))
                        return false;
                    // Checked every tick because a target can stop counting as an enemy after the
                    // cast.
                    if (f.target instanceof LivingEntity victim && !enemy(owner, victim))
                        return false;
                    if (f.target instanceof ItemEntity item && item.m_19749_() != null
                            && !owner.m_20148_().equals(item.m_19749_()))
                        return false;
                    // Pulls only beyond a squared distance of 2, about 1.41 blocks. Motion is
                    // damped to 0.6 and 0.3 is added toward the hand, so the pull settles instead
                    // of overshooting.
                    Vec3 pull = hand.m_82546_(end);
                    if (pull.m_82556_() > 2.0)
                        f.target.m_20256_(f.target.m_20184_().m_82490_(0.6)
                                .m_82549_(pull.m_82541_().m_82490_(0.3)));
                    // The same flag push sets after changing motion.
                    f.target.f_19864_ = true;
                }
                if (f.age % 2 == 1)
                    JutsuVisuals.refresh(owner, JutsuVisuals.Shape.SILK_THREAD, hand, end,
                            0x8DCBEE, 0.035, 3, f.visual);
            }
            case ELECTROMAGNETIC_MURDER -> {
                // Three beams fan out 0.6 sideways at the aim point, and each is cut short at the
                // first block. They use visual ids offset 0, 1 and 2 within the field's reserved
                // block.
                Vec3 from = owner.m_146892_().m_82520_(0, -0.2, 0);
                Vec3 look = owner.m_20154_(), side = side(look);
                Vec3 end = JutsuAim.point(owner, f.move.range);
                ArrayList<Vec3> beamEnds = new ArrayList<>();
                for (int i = -1; i <= 1; i++) {
                    Vec3 beamEnd = clip(owner, from, end.m_82549_(side.m_82490_(i * 0.6))).m_82450_();
                    beamEnds.add(beamEnd);
                    JutsuVisuals.refresh(owner, JutsuVisuals.Shape.LIGHTNING, from, beamEnd, 0xD5B6FA,
                            0.18, 3, f.visual + i + 1);
                }
                // Damage comes every 10 ticks, at ages 1, 11, 21 and so on: 12 against targets
                // LavaReleaseJutsus counts as wet, otherwise 8. The slow is applied only when the
                // hit lands.
                if (f.age % 10 == 1)
                    for (LivingEntity victim : enemies(owner, new AABB(from, end).m_82400_(1.0))) {
                        if (beamEnds.stream().anyMatch(beam -> AbilityCollision.intersectsCapsule(
                                        victim.m_20191_(), from, beam,
                                        JutsuVisualBounds.beamRadius(JutsuVisuals.Shape.LIGHTNING, 0.18)))
                                && clear(owner, from, victim.m_20191_().m_82399_())
                                && hurt(owner, f.move, victim,
                                LavaReleaseJutsus.wet(victim) ? 12.0F : 8.0F))
                            victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 15, 1));
                    }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false when the bolt should be removed, which happens once its owner fails valid or
     * after 80 ticks.
     */
    private static boolean advance(Bolt b) {
        if (!valid(b.owner, b.level) || ++b.age > 80)
            return false;
        // The last step is shortened to the range left. With speed 1.25, range 10 and 9.5
        // travelled, the step is 0.5; a remainder of 0.001 or less ends the bolt.
        double step = Math.min(b.velocity.m_82553_(), b.range - b.distance);
        if (step <= 0.001)
            return false;
        Vec3 from = b.position;
        Vec3 next = from.m_82549_(b.velocity.m_82541_().m_82490_(step));
        // Stops when the level's check on the next block position fails.
        if (!b.level.m_46805_(BlockPos.m_274446_(next)))
            return false;
        BlockHitResult wall = JutsuVisualBounds.projectileWall(b.level, b.owner, b.shape, from, next,
                b.size);
        // A wall hit cuts the segment at the hit point; otherwise the full step is used.
        boolean blocked = wall.m_6662_() != HitResult.Type.MISS;
        Vec3 end = blocked ? wall.m_82450_() : next;
        JutsuVisuals.projectile(b.owner, b.shape, from, end, b.color, b.size, b.visual);
        // Fire bolts light any oil slick they pass, and the Great Waterfall washes slicks away
        // within 2.5 of its path.
        if (b.move == ShinobiExpansionJutsu.FLAME_BULLET
                || b.move == ShinobiExpansionJutsu.GREAT_DRAGON_FIRE)
            igniteNear(b.level, from, end);
        if (b.move == ShinobiExpansionJutsu.GREAT_WATERFALL)
            washOil(b.level, from, end, 2.5);
        // An unchanging copy of end that the lambda below can capture.
        Vec3 stop = end;
        List<LivingEntity> victims = enemies(b.owner, JutsuVisualBounds.projectileSearch(
                b.shape, from, end, b.size));
        // Keeps only new victims that the shape actually touches. When a wall was hit, the contact
        // must lie strictly nearer than the wall, so nobody is hit through it.
        victims.removeIf(victim -> b.hits.contains(victim.m_20148_())
                || JutsuVisualBounds.projectileContact(
                victim.m_20191_(), b.shape, from, stop, b.size)
                .filter(at -> !blocked || at.m_82557_(from) < stop.m_82557_(from) - 1.0E-7)
                .isEmpty());
        // Sorted by distance from the segment start, so the first victim in the loop is the
        // nearest one.
        victims.sort(Comparator.comparingDouble(victim -> victim.m_20238_(from)));
        boolean contact = false;
        // Each victim handled is marked as hit even if the damage is refused. Every move except
        // Great Waterfall stops at the first victim and moves end to the contact point, while the
        // wave keeps going through everyone.
        for (LivingEntity victim : victims) {
            b.hits.add(victim.m_20148_());
            contact = true;
            boolean fiery = b.move == ShinobiExpansionJutsu.FLAME_BULLET
                    || b.move == ShinobiExpansionJutsu.GREAT_DRAGON_FIRE;
            // Fire bolts use burn with a 4-second burn. The extra slow or soak-and-push applies
            // only when the damage lands.
            if (fiery ? burn(b.owner, b.move, victim, b.damage, 4)
                    : hurt(b.owner, b.move, victim, b.damage)) {
                if (b.move == ShinobiExpansionJutsu.TOAD_OIL_BULLET)
                    victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 1));
                if (b.move == ShinobiExpansionJutsu.GREAT_WATERFALL) {
                    LavaReleaseJutsus.soak(victim);
                    push(victim, b.velocity.m_82541_().m_82490_(1.25).m_82520_(0, 0.3, 0));
                }
            }
            if (b.move != ShinobiExpansionJutsu.GREAT_WATERFALL) {
                end = JutsuVisualBounds.projectileContact(victim.m_20191_(), b.shape, from,
                        end, b.size).orElse(end);
                break;
            }
        }
        b.position = next;
        b.distance += step;
        // The bolt ends on a wall, at full range, or on any contact unless it is a Great
        // Waterfall.
        boolean finished = blocked || b.distance >= b.range
                || (contact && b.move != ShinobiExpansionJutsu.GREAT_WATERFALL);
        // A finished oil bullet leaves a slick on the first top face within 6 blocks below its
        // end. With no such floor, nothing is left.
        if (finished && b.move == ShinobiExpansionJutsu.TOAD_OIL_BULLET) {
            Vec3 floor = ground(b.owner, end.m_82520_(0, 0.3, 0), 6.0);
            if (floor != null)
                FIELDS.add(new Field(b.owner, b.move, floor));
        }
        if (finished && b.move != ShinobiExpansionJutsu.TOAD_OIL_BULLET)
            particles(b.level, b.move == ShinobiExpansionJutsu.GREAT_WATERFALL
                    ? ParticleTypes.f_123769_ : ParticleTypes.f_123796_, end, 8, 0.3);
        return !finished;
    }

    /**
     * Runs each tick for an oil slick field. Water at the slick or in the block below sets
     * duration to 0, so the next update ends the field.
     */
    private static void oil(Field f) {
        if (f.level.m_6425_(BlockPos.m_274446_(f.position)).m_205070_(FluidTags.f_13131_)
                || f.level.m_6425_(BlockPos.m_274446_(f.position).m_7495_()).m_205070_(FluidTags.f_13131_)) {
            f.duration = 0;
            return;
        }
        // While the slick is unlit, every fifth tick (ages 1, 6, 11 and so on) it checks a 5 by 2
        // by 5 block area for blocks in the tag tested here that have a clear line to the slick.
        if (!f.burning && f.age % 5 == 1) {
            for (BlockPos at : BlockPos.m_121940_(
                    BlockPos.m_274446_(f.position).m_7918_(-2, 0, -2),
                    BlockPos.m_274446_(f.position).m_7918_(2, 1, 2)))
                if (f.level.m_8055_(at).m_204336_(BlockTags.f_13076_)
                        && clear(f.owner, Vec3.m_82512_(at), f.position.m_82520_(0, 0.2, 0))) {
                    ignite(f);
                    break;
                }
            // Failing that, a qualifying projectile within the box and with a clear line also
            // lights it.
            if (!f.burning && !f.level.m_6443_(Projectile.class,
                    new AABB(f.position, f.position).m_82377_(2.5, 2.0, 2.5),
                    p -> p.m_6060_() && clear(f.owner, p.m_20182_(), f.position.m_82520_(0, 0.2, 0))).isEmpty())
                ignite(f);
        }
        // The colour switches once the slick is burning.
        if (f.age % 3 == 1)
            JutsuVisuals.refresh(f.owner, JutsuVisuals.Shape.OIL_SLICK, f.position, f.position,
                    f.burning ? 0xA24C21 : 0x4E462E, 2.5, 4, f.visual);
        if (f.burning && f.age % 3 == 1)
            particles(f.level, ParticleTypes.f_123744_, f.position.m_82520_(0, 0.3, 0), 9, 1.3);
        // Enemies within 2.5 of the slick are slowed every tick. While it burns, they also take 4
        // damage with a 2-second burn every 20 ticks.
        for (LivingEntity victim : enemies(f.owner, new AABB(f.position.m_82520_(-2.5, -0.1, -2.5),
                f.position.m_82520_(2.5, 1.6, 2.5))))
            if (AbilityCollision.intersectsSphere(victim.m_20191_(), f.position.m_82520_(0, 0.2, 0), 2.5)
                    && clear(f.owner, f.position.m_82520_(0, 0.3, 0), victim.m_20191_().m_82399_())) {
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 12, 1));
                if (f.burning && f.age % 20 == 0)
                    burn(f.owner, f.move, victim, 4.0F, 2);
            }
    }
    /**
     * Lights a slick only once, dealing a single burst of 10 damage with a 3-second burn to
     * enemies in reach.
     */
    private static void ignite(Field f) {
        if (f.burning)
            return;
        f.burning = true;
        for (LivingEntity victim : enemies(f.owner, new AABB(
                f.position, f.position).m_82377_(2.5, 2.0, 2.5)))
            if (AbilityCollision.intersectsSphere(victim.m_20191_(), f.position.m_82520_(0, 0.2, 0), 2.5)
                    && clear(f.owner, f.position.m_82520_(0, 0.3, 0), victim.m_20191_().m_82399_()))
                burn(f.owner, f.move, victim, 10.0F, 3);
        particles(f.level, ParticleTypes.f_123744_, f.position.m_82520_(0, 0.4, 0), 25, 1.1);
    }
    /**
     * Used by fire bolts and by fireDamage. A slick counts as touched when its box, 2.5 wide
     * around the centre and 0.6 tall each way, meets a radius-0.6 capsule around the segment.
     */
    static void igniteNear(ServerLevel level, Vec3 from, Vec3 to) {
        for (Field field : List.copyOf(FIELDS)) {
            if (field.level != level || field.move != ShinobiExpansionJutsu.TOAD_OIL_BULLET
                    || !AbilityCollision.intersectsCapsule(
                    new AABB(field.position, field.position).m_82377_(2.5, 0.6, 2.5), from, to, 0.6)
                    || !clear(field.owner, from, field.position.m_82520_(0, 0.2, 0)))
                continue;
            ignite(field);
        }
    }
    /**
     * Setting duration to 0 ends a touched slick on its next update, even before its first one,
     * since age then becomes 1.
     */
    public static void washOil(ServerLevel level, Vec3 from, Vec3 to, double radius) {
        for (Field field : FIELDS) {
            if (field.level == level && field.move == ShinobiExpansionJutsu.TOAD_OIL_BULLET
                    && AbilityCollision.intersectsCapsule(new AABB(
                    field.position, field.position).m_82377_(2.5, 0.6, 2.5), from, to, radius)
                    && clear(field.owner, from, field.position.m_82520_(0, 0.2, 0)))
                field.duration = 0;
        }
    }
    /**
     * When any living entity takes damage whose source is in the tag checked here, slicks near its
     * centre catch fire. The zero-length segment makes the test a sphere of radius 0.6.
     */
    @SubscribeEvent
    public static void fireDamage(LivingHurtEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)
                || !event.getSource().m_269533_(DamageTypeTags.f_268745_))
            return;
        Vec3 point = event.getEntity().m_20191_().m_82399_();
        igniteNear(level, point, point);
    }

    /**
     * Only direct hits count: the attacker must be living, be its own direct source, and the
     * damage must be one of the three types checked.
     */
    @SubscribeEvent
    public static void combat(LivingHurtEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel))
            return;
        DamageSource source = event.getSource();
        if (!(source.m_7639_() instanceof LivingEntity attacker)
                || source.m_7640_() != attacker
                || !(source.m_276093_(DamageTypes.f_268464_) || source.m_276093_(DamageTypes.f_268566_)
                        || source.m_276093_(DamageTypes.f_268511_)))
            return;
        // Both sustained effects react within the same hurt event, so one hit can both gain the
        // blade bonus and trigger a counter.
        for (Field field : List.copyOf(FIELDS)) {
            if (field.move == ShinobiExpansionJutsu.FLYING_SWALLOW && field.owner == attacker
                    && blade(attacker) && attacker.m_21205_().m_41720_() == field.blade
                    && enemy(attacker, event.getEntity())) {
                IPowerHolder holder = FiftyJutsuEvents.holder(attacker, "chakra");
                AbilityInstance wind = holder == null ? null
                        : holder.getAbilities().get("wind_release");
                // Flat bonus of 6. An unlocked wind_release ability adds a wind-family affinity
                // amount, and the total is then scaled by mastery.
                float bonus = 6.0F;
                if (wind != null && wind.isUnlocked())
                    bonus += SageModeNetwork.affinityDamage(attacker, event.getEntity(),
                            AbilityVisualProfile.Family.WIND, 2.0F);
                event.setAmount(event.getAmount() + JutsuMastery.strength(attacker,
                        "chakra", field.move.id(), bonus));
            }
            // Counters an enemy attacker within 4 blocks (16 squared) of the aura's owner.
            if (field.move == ShinobiExpansionJutsu.NEEDLE_JIZO && field.owner == event.getEntity()
                    && attacker.m_20280_(field.owner) < 16.0
                    && enemy(field.owner, attacker)
                    && field.ready.getOrDefault(attacker.m_20148_(), -1) <= field.age) {
                // A per-attacker cooldown of 10 ticks. The missing-entry default of -1 lets the
                // first hit through; a counter at age 20 stores 30, so the next counter is allowed
                // from age 30.
                field.ready.put(attacker.m_20148_(), field.age + 10);
                hurt(field.owner, field.move, attacker, 8.0F);
                particles(field.level, ParticleTypes.f_123797_, attacker.m_20191_().m_82399_(), 8, 0.3);
            }
        }
    }
    /**
     * When a mob picks a target that is an enemy of that mob, the pick is replaced by the nearest
     * of the target's own live clones within 12 blocks that the mob can see. Clones themselves are
     * skipped so the redirect does not repeat on itself.
     */
    @SubscribeEvent
    public static void distract(LivingChangeTargetEvent event) {
        LivingEntity original = event.getNewTarget();
        if (original == null || !(event.getEntity().m_9236_() instanceof ServerLevel level)
                || original instanceof ShinobiArtCloneEntity)
            return;
        if (!enemy(original, event.getEntity()))
            return;
        ShinobiArtCloneEntity decoy = level.m_6443_(
                        ShinobiArtCloneEntity.class, event.getEntity().m_20191_().m_82400_(12.0),
                        clone -> original.m_20148_().equals(clone.m_21805_())
                                && clone.m_6084_() && !clone.m_213877_()
                                && event.getEntity().m_142582_(clone)).stream()
                .min(Comparator.comparingDouble(event.getEntity()::m_20280_)).orElse(null);
        if (decoy != null)
            event.setNewTarget(decoy);
    }
    /**
     * True while the owner has an unexpired Needle Jizo field; cast uses this to strengthen Needle
     * Hell.
     */
    public static boolean jizoActive(LivingEntity owner) {
        return FIELDS.stream().anyMatch(f -> f.owner == owner
                && f.move == ShinobiExpansionJutsu.NEEDLE_JIZO && f.age < f.duration);
    }
    /**
     * True while any of the four sustained techniques of this owner has ticks left.
     */
    public static boolean maintainedChakra(LivingEntity owner) {
        return FIELDS.stream().anyMatch(f -> f.owner == owner && f.age < f.duration
                && (f.move == ShinobiExpansionJutsu.NEEDLE_JIZO
                || f.move == ShinobiExpansionJutsu.FLYING_SWALLOW
                || f.move == ShinobiExpansionJutsu.CHAKRA_THREADS
                || f.move == ShinobiExpansionJutsu.ELECTROMAGNETIC_MURDER));
    }
    /**
     * Removes and finishes every field of this move and owner, so a recast replaces the old one.
     */
    private static void endBuff(LivingEntity owner, ShinobiExpansionJutsu move) {
        for (Field f : List.copyOf(FIELDS))
            if (f.owner == owner && f.move == move) {
                FIELDS.remove(f);
                finish(f);
            }
    }
    /**
     * Only Flying Swallow needs cleanup: its reach modifier is removed.
     */
    private static void finish(Field f) {
        if (f.move == ShinobiExpansionJutsu.FLYING_SWALLOW)
            reach(f.owner, false);
    }
    /**
     * Adds 2 reach by ADDITION while active and removes it otherwise. Owners without the attribute
     * are skipped.
     */
    private static void reach(LivingEntity owner, boolean active) {
        AttributeInstance reach = owner.m_21051_(ForgeMod.ENTITY_REACH.get());
        if (reach == null)
            return;
        if (!active) {
            reach.m_22120_(SWALLOW_REACH);
            return;
        }
        if (reach.m_22111_(SWALLOW_REACH) == null)
            reach.m_22118_(new AttributeModifier(SWALLOW_REACH, "Flying Swallow chakra edge",
                    2.0, AttributeModifier.Operation.ADDITION));
    }
    /**
     * A sword, or any held item in the item tag tested here, counts as a blade.
     */
    private static boolean blade(LivingEntity owner) {
        return owner.m_21205_().m_41720_() instanceof SwordItem
                || owner.m_21205_().m_204117_(ItemTags.f_271388_);
    }
    /**
     * The search area is filtered by enemy, so every damage path here ignores allies.
     */
    private static List<LivingEntity> enemies(LivingEntity owner, AABB area) {
        return owner.m_9236_().m_6443_(LivingEntity.class, area, e -> enemy(owner, e));
    }
    /**
     * Uses the WaterReleaseJutsus enemy rule, drops targets that TenTailsMadaraEntity shields from
     * ninjutsu, and never targets the owner's own clones.
     */
    static boolean enemy(LivingEntity owner, LivingEntity target) {
        return WaterReleaseJutsus.enemy(owner, target)
                && !TenTailsMadaraEntity.blocksNinjutsu(target, owner)
                && (!(target instanceof ShinobiArtCloneEntity clone)
                || !owner.m_20148_().equals(clone.m_21805_()));
    }
    /**
     * Returns whether the damage landed; non-enemies are refused before any damage is built. The
     * FullCounter scope is held only for this call and closed by the try. The amount is scaled by
     * chakra mastery, and the source names the owner in both positions.
     */
    static boolean hurt(LivingEntity owner, ShinobiExpansionJutsu move, LivingEntity victim, float amount) {
        if (!enemy(owner, victim))
            return false;
        try (FullCounter.Scope scope = FullCounter.source(owner)) {
            return victim.m_6469_(JutsuDamage.typed(owner.m_269291_().m_269104_(owner, owner),
                    JutsuDamage.school(move.prerequisite, move.id())),
                    JutsuMastery.strength(owner, "chakra", move.id(), amount));
        }
    }
    /**
     * Same scope and mastery scaling as hurt; FireReleaseJutsus applies the damage and the burn in
     * seconds.
     */
    private static boolean burn(LivingEntity owner, ShinobiExpansionJutsu move, LivingEntity victim,
            float amount, int seconds) {
        try (FullCounter.Scope scope = FullCounter.source(owner)) {
            return FireReleaseJutsus.burn(owner, victim,
                    JutsuMastery.strength(owner, "chakra", move.id(), amount), seconds);
        }
    }
    /**
     * Adds to the current motion instead of replacing it, then flags the change.
     */
    private static void push(Entity target, Vec3 amount) {
        target.m_20256_(target.m_20184_().m_82549_(amount));
        target.f_19864_ = true;
    }
    /**
     * Drops the vertical part and normalises. When looking straight up or down the squared length
     * is under 1e-8, so +Z is used.
     */
    private static Vec3 flat(Vec3 direction) {
        Vec3 flat = direction.m_82542_(1, 0, 1);
        return flat.m_82556_() < 1.0E-8 ? new Vec3(0, 0, 1) : flat.m_82541_();
    }
    /**
     * The side vector is the look crossed with up. A vertical look gives a near-zero result, which
     * falls back to +X.
     */
    private static Vec3 side(Vec3 direction) {
        Vec3 side = direction.m_82537_(new Vec3(0, 1, 0));
        return side.m_82556_() < 1.0E-8 ? new Vec3(1, 0, 0) : side.m_82541_();
    }
    /**
     * Ray test against block collision shapes only; fluids are ignored, so water does not stop
     * beams or ground searches.
     */
    private static BlockHitResult clip(LivingEntity owner, Vec3 from, Vec3 to) {
        return owner.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner));
    }
    private static boolean clear(LivingEntity owner, Vec3 from, Vec3 to) {
        return clip(owner, from, to).m_6662_() == HitResult.Type.MISS;
    }
    /**
     * Casts from 0.4 above the point down to depth below it. With the point at y 64 and depth 4,
     * the ray runs from 64.4 to 60. Only a hit on a top face counts, and the result sits 0.04
     * above it; anything else gives null.
     */
    static Vec3 ground(LivingEntity owner, Vec3 near, double depth) {
        BlockHitResult floor = clip(owner, near.m_82520_(0, 0.4, 0), near.m_82520_(0, -depth, 0));
        return floor.m_6662_() == HitResult.Type.BLOCK
                && floor.m_82434_() == Direction.UP
                ? floor.m_82450_().m_82520_(0, 0.04, 0)
                : null;
    }
    /**
     * Vertical spread is 0.6 of the horizontal spread, with speed 0.02.
     */
    private static void particles(ServerLevel level, ParticleOptions type, Vec3 at, int count, double spread) {
        level.m_8767_(type, at.f_82479_, at.f_82480_, at.f_82481_, count, spread, spread * 0.6, spread, 0.02);
    }
    /**
     * Always returns false, so callers can return it directly. The message reaches player owners
     * only.
     */
    private static boolean fail(LivingEntity owner, String message) {
        if (owner instanceof ServerPlayer player)
            player.m_5661_(Component.m_237113_(message), true);
        return false;
    }
    /**
     * Ends all of an owner's fields (with cleanup) and bolts, and discards the owner's clones
     * within 64 blocks.
     */
    public static void clear(LivingEntity owner) {
        for (Field field : List.copyOf(FIELDS))
            if (field.owner == owner) {
                FIELDS.remove(field);
                finish(field);
            }
        BOLTS.removeIf(b -> b.owner == owner);
        if (owner.m_9236_() instanceof ServerLevel level)
            level.m_6443_(ShinobiArtCloneEntity.class, owner.m_20191_().m_82400_(64.0),
                    c -> owner.m_20148_().equals(c.m_21805_())).forEach(Entity::m_146870_);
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
     * Finishes every field first so reach modifiers are removed, then empties both lists.
     */
    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        for (Field field : List.copyOf(FIELDS))
            finish(field);
        FIELDS.clear();
        BOLTS.clear();
    }
}
