/*
 * Implements the Kokugan techniques for players and for the Isshiki boss: self-shrinking,
 * shrinking or storing nearby objects, retrieving stored objects, summoned cube, pillar and
 * twin-crash projectiles, target perception and chakra erasure. Players enter through cast, which
 * checks activity, prices the technique, runs execute and then charges chakra. Mobs use npcReady
 * and execute directly. State lives in persistent-data tags on the caster and on affected objects,
 * and the clone handler carries those tags across respawn. tickProjectile and impact are called
 * per shot to enforce lifetime and travel limits, apply the landed-cube aura and resolve hits.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.energybar.EnergyBar;

import virtuoel.pehkui.api.ScaleData;
import virtuoel.pehkui.api.ScaleTypes;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class KokuganTechniques {
    /**
     * Power id that activePowers must contain for a non-boss caster to count as active, also used
     * as the mastery and cost key.
     */
    public static final ResourceLocation POWER = new ResourceLocation("galdetra", "kokugan");
    /**
     * Projectile kind codes passed to setKind; special treats the inclusive range 25..27 as this
     * class's kinds.
     */
    public static final int ROD = 25;
    public static final int CUBE = 26;
    public static final int PILLAR = 27;
    /**
     * Half edge of a cube in blocks, used by warnTwinCrash to offset the outline corners.
     */
    static final double CUBE_HALF_EXTENT = 1.5D;
    /**
     * Distance in blocks between the twin-crash convergence point and each cube's spawn, and the
     * travel budget given to committed shots.
     */
    private static final double TWIN_DISTANCE = 6.0D;
    /**
     * Per-projectile tag holding how far a committed twin-crash shot may still travel.
     */
    private static final String TWIN_REMAINING = "galdetra:twin_crash_remaining";
    /**
     * Allowed technique ids; cast and execute reject any id not listed here.
     */
    public static final List<String> ABILITIES = List.of("sukunahikona", "sukunahikona_nullify",
            "daikokuten_store", "daikokuten_retrieve", "daikokuten_cubes",
            "daikokuten_pillars", "twin_crash", "kokugan_perception", "chakra_erasure");
    /**
     * Caster tag holding the scale recorded before self-shrinking; its presence is what small
     * tests.
     */
    private static final String SCALE = "galdetra:kokugan_scale";
    /**
     * Caster tag holding the game time at which a shrunken mob reverts; players get
     * Long.MAX_VALUE, and 0 forces a revert.
     */
    private static final String UNTIL = "galdetra:kokugan_small_until";
    /**
     * Caster tag holding the list of serialized stored objects.
     */
    private static final String STORE = "galdetra:daikokuten_payload";
    /**
     * Object tags recording an object's pre-shrink scale and the UUID of the caster who shrank it.
     */
    private static final String OBJECT_SCALE = "galdetra:sukunahikona_object_scale";
    private static final String OBJECT_OWNER = "galdetra:sukunahikona_owner";
    /**
     * Maximum stored objects; capture refuses the ninth.
     */
    private static final int STORAGE_LIMIT = 8;

    /**
     * True for kinds 25, 26 and 27; for example 24 and 28 are rejected.
     */
    public static boolean special(int kind) { return kind >= ROD && kind <= PILLAR; }

    /**
     * An object counts as shrunk exactly while it carries the original-scale tag written by
     * resizeObject.
     */
    public static boolean objectShrunk(Entity object) {
        return object.getPersistentData().m_128441_(OBJECT_SCALE);
    }

    // Shrunken projectiles never register an impact.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void shrunkenImpact(ProjectileImpactEvent event) {
        // Cancelling here at HIGHEST priority stops any later impact handler from seeing the hit.
        if (objectShrunk(event.getProjectile())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Payloads and the original scale are read from the old body before clear(old) runs,
        // because clear removes those tags.
        Player old = event.getOriginal();
        ListTag entries = payloads(old);
        float original = small(old)
                ? old.getPersistentData().m_128457_(SCALE)
                : Float.NaN;
        // Only a non-empty list is written to the new body, so an empty storage leaves no tag
        // behind.
        if (!entries.isEmpty()) {
            event.getEntity().getPersistentData().m_128365_(STORE, entries.m_6426_());
        }
        clear(old);
        // The new body is reset to its original scale only if its target scale is still the 0.15
        // reduction of the recorded value; for an original of 1.0 the target must be within 0.001
        // of 0.15.
        ScaleData scale = ScaleTypes.BASE.getScaleData(event.getEntity());
        if (Float.isFinite(original) && Math.abs(scale.getTargetScale() - original * 0.15F) < 0.001F) {
            scale.setScale(original);
            scale.tick();
            scale.markForSync(true);
            event.getEntity().m_6210_();
        }
        // The shrink tags are always removed from the new body, so it starts at full-size state
        // whether or not the scale was reset.
        event.getEntity().getPersistentData().m_128473_(SCALE);
        event.getEntity().getPersistentData().m_128473_(UNTIL);
    }

    /**
     * The Isshiki boss counts as active based on its own state and on having a non-null m_5448_
     * entity; every other caster needs POWER among its active powers.
     */
    static boolean active(LivingEntity p) {
        return isIsshiki(p) ? p.m_6084_() && !((Mob) p).m_21525_() && ((Mob) p).m_5448_() != null :
                SharinganPowerProvider.activePowers(p).contains(POWER);
    }

    static boolean isIsshiki(LivingEntity p) { return p instanceof VillainBossEntity boss && boss.profile() == VillainBosses.Profile.ISSHIKI; }
    static boolean small(LivingEntity p) { return p.getPersistentData().m_128441_(SCALE); }

    // Checks that the full-size bounding box fits at the current position.
    static boolean canRestoreSelf(LivingEntity p) {
        if (!small(p)) return false;
        ScaleData data = ScaleTypes.BASE.getScaleData(p);
        // The divisor is clamped to 0.0001 so a zero scale cannot divide by zero.
        double ratio = p.getPersistentData().m_128457_(SCALE) / Math.max(0.0001F, data.getScale());
        double half = p.m_20205_() * ratio / 2.0D;
        AABB proposed = new AABB(p.m_20185_() - half, p.m_20186_(), p.m_20189_() - half,
                p.m_20185_() + half, p.m_20186_() + p.m_20206_() * ratio,
                p.m_20189_() + half);
        return !p.m_6084_() || p.m_9236_().m_45756_(p, proposed);
    }
    /**
     * True when at least one object is stored; reading through payloads also migrates the older
     * format.
     */
    static boolean stored(LivingEntity p) { return !payloads(p).isEmpty(); }

    /**
     * Self-shrinking costs nothing when it would return the caster to full size. On the client the
     * tag may be absent, so a scale below 0.2 also counts as already shrunk.
     */
    public static int chakraRequirement(LivingEntity p, String id, int base) {
        boolean returning = small(p) || p.m_9236_().f_46443_ && ScaleTypes.BASE.getScaleData(p).getScale() < 0.2F;
        return id.equals("sukunahikona") && returning ? 0 : base;
    }

    // Migrate an old single-compound save into the list form.
    private static ListTag payloads(LivingEntity p) {
        // Tag type 10 is a compound and 8 is a string. An older save kept a single compound under
        // STORE, and it is wrapped into a list only if it has a string id, otherwise it becomes an
        // empty list.
        CompoundTag data = p.getPersistentData();
        if (data.m_128425_(STORE, 10)) {
            CompoundTag legacy = data.m_128469_(STORE);
            ListTag list = new ListTag();
            if (legacy.m_128425_("id", 8)) list.add(legacy.m_6426_());
            data.m_128365_(STORE, list);
        }
        // Callers modify the returned list and write it back under STORE themselves.
        return data.m_128437_(STORE, 10);
    }

    /**
     * Only the server may change scales or tags here; client calls do nothing.
     */
    public static void clear(LivingEntity p) {
        if (p.m_9236_().f_46443_) return;
        if (small(p)) {
            float original = p.getPersistentData().m_128457_(SCALE);
            ScaleData data = ScaleTypes.BASE.getScaleData(p);
            // If something else has changed the scale since shrinking, the current scale is kept
            // and only the tags are dropped.
            if (Math.abs(data.getTargetScale() - original * 0.15F) < 0.001F) {
                // Only restore when the current scale still matches the Sukunahikona reduction.
                data.setScale(original); data.tick();
                data.markForSync(true); p.m_6210_();
            }
        }
        // Whether the caster was small is captured before the tags are removed, so stats are
        // refreshed only when a transformation actually ended.
        boolean transformed = small(p);
        p.getPersistentData().m_128473_(SCALE);
        p.getPersistentData().m_128473_(UNTIL);
        p.getPersistentData().m_128473_(STORE);
        if (transformed && p instanceof ServerPlayer player) TransformationStats.refresh(player);
    }

    /**
     * Runs on the server and reverts a shrunken caster once the power lapses, the entity check
     * fails, the timer is 0 or a mob's timer time is reached.
     */
    public static void maintain(LivingEntity p) {
        if (p.m_9236_().f_46443_) return;
        // Mobs revert when their timer expires; players stay small until deactivation or a zero timer.
        if (small(p) && (!active(p) || !p.m_6084_()
                || p.getPersistentData().m_128454_(UNTIL) == 0L
                || p instanceof Mob && p.m_9236_().m_46467_() >= p.getPersistentData().m_128454_(UNTIL))) {
            float original = p.getPersistentData().m_128457_(SCALE);
            ScaleData data = ScaleTypes.BASE.getScaleData(p);
            // When the scale still matches the 0.15 reduction but there is no room, the method
            // returns with the tags kept, so the revert is retried on a later call.
            if (Math.abs(data.getTargetScale() - original * 0.15F) <= 0.001F) {
                if (!canRestoreSelf(p)) return;
                data.setScale(original); data.tick();
                data.markForSync(true); p.m_6210_();
            }
            // The tags are also cleared when the scale no longer matches the reduction, ending the
            // state without touching the scale.
            p.getPersistentData().m_128473_(SCALE);
            p.getPersistentData().m_128473_(UNTIL);
            if (p instanceof ServerPlayer player) TransformationStats.refresh(player);
        }
    }

    // Movable world objects only. Inhabited vehicles and living entities are ineligible.
    private static boolean movable(Entity entity) {
        // The entity must pass the liveness and removal checks, not ride anything and carry no
        // passengers, and be one of five world-object types.
        return entity.m_6084_() && !entity.m_213877_()
                && !(entity instanceof LivingEntity) && !entity.m_20159_() && !entity.m_20160_()
                && (entity instanceof Projectile
                || entity instanceof ItemEntity
                || entity instanceof FallingBlockEntity
                || entity instanceof Boat
                || entity instanceof AbstractMinecart);
    }

    /**
     * Returns the chosen entity for store or nullify, or null when nothing qualifies.
     */
    private static Entity object(LivingEntity p) {
        // Mobs pick the incoming projectile threat.
        if (p instanceof Mob mob) return projectileThreat(mob);
        // Players search along a 24-block eye ray. The ray's block hit sets the starting best
        // distance, so objects behind a wall are never chosen.
        Vec3 from = p.m_146892_();
        Vec3 to = from.m_82549_(p.m_20154_().m_82490_(24.0));
        BlockHitResult block = p.m_9236_().m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // Distances are compared squared: the wall distance, each box-entry distance and the best
        // so far.
        double wall = from.m_82557_(block.m_82450_());
        Entity selected = null; double nearest = wall;
        // Candidates come from the ray's bounding box grown by 2 blocks and filtered by movable.
        for (Entity entity : p.m_9236_().m_6249_(p, new AABB(from, to).m_82400_(2.0),
                KokuganTechniques::movable)) {
            // Projectiles use their rendered-model bounds.
            AABB bounds = entity instanceof Projectile
                    ? ProjectileVisualBounds.box(entity, entity.f_19797_) : null;
            if (bounds == null) bounds = entity.m_20191_();
            Optional<Vec3> hit = bounds.m_82400_(0.15D).m_82371_(from, to);
            // An eye already inside an object's padded box counts as distance 0, and a box the ray
            // misses counts as infinity.
            double distance = bounds.m_82400_(0.15D).m_82390_(from) ? 0.0D
                    : hit.map(from::m_82557_).orElse(Double.POSITIVE_INFINITY);
            // Walls block selection; the nearest visible object wins.
            if (distance < nearest && p.m_142582_(entity)) { selected = entity; nearest = distance; }
        }
        return selected;
    }

    /**
     * Toggles an object's scale: the first call shrinks it to 5 percent of its target scale and
     * records the caster, and a second call by that caster restores it. Returns false when
     * restoring is refused.
     */
    private static boolean resizeObject(LivingEntity p, Entity entity) {
        CompoundTag tag = entity.getPersistentData();
        ScaleData scale = ScaleTypes.BASE.getScaleData(entity);
        if (tag.m_128441_(OBJECT_SCALE)) {
            // Only the operator who caused the reduction may restore the recorded original scale.
            if (!tag.m_128403_(OBJECT_OWNER)
                    || !p.m_20148_().equals(tag.m_128342_(OBJECT_OWNER))) return false;
            float original = tag.m_128457_(OBJECT_SCALE);
            // Example: original 1.0 over a current 0.05 gives a ratio of 20, so each face of the
            // current box is pushed 20 times farther from the entity position before the space
            // check.
            double ratio = original / Math.max(0.0001F, scale.getScale());
            AABB box = entity instanceof Projectile
                    ? ProjectileVisualBounds.box(entity, entity.f_19797_) : null;
            if (box == null) box = entity.m_20191_();
            AABB proposed = new AABB(entity.m_20185_() + (box.f_82288_ - entity.m_20185_()) * ratio,
                    entity.m_20186_() + (box.f_82289_ - entity.m_20186_()) * ratio,
                    entity.m_20189_() + (box.f_82290_ - entity.m_20189_()) * ratio,
                    entity.m_20185_() + (box.f_82291_ - entity.m_20185_()) * ratio,
                    entity.m_20186_() + (box.f_82292_ - entity.m_20186_()) * ratio,
                    entity.m_20189_() + (box.f_82293_ - entity.m_20189_()) * ratio);
            if (!entity.m_9236_().m_45756_(entity, proposed)) return false;
            scale.setScale(original);
            tag.m_128473_(OBJECT_SCALE); tag.m_128473_(OBJECT_OWNER);
        } else {
            // The pre-shrink target scale is saved before the scale is set to 0.05 of it, so a
            // later restore or retrieval has the value to return to.
            tag.m_128350_(OBJECT_SCALE, scale.getTargetScale()); scale.setScale(scale.getTargetScale() * 0.05F);
            tag.m_128362_(OBJECT_OWNER, p.m_20148_());
        }
        // Both branches end by applying the new scale, marking it for sync and refreshing the
        // entity's dimensions.
        scale.tick();
        scale.markForSync(true); entity.m_6210_(); return true;
    }

    /**
     * Appends a serialized copy of the object to the caster's storage and then removes the object
     * from the world.
     */
    private static boolean capture(LivingEntity p, Entity entity) {
        ListTag entries = payloads(p);
        // The limit is checked before serializing, so a full store never touches the object.
        if (entries.size() >= STORAGE_LIMIT) return false;
        CompoundTag tag = new CompoundTag();
        // Saving must succeed for the object to be stored; otherwise nothing is added or removed.
        if (!movable(entity) || !entity.m_20223_(tag)) return false;
        // The object's age is kept so retrieval can restore it, which matters for the age-based
        // projectile bounds and the 160-tick shot lifetime.
        tag.m_128405_("KokuganStoredAge", entity.f_19797_);
        CompoundTag data = entity.getPersistentData();
        // A shrunk object keeps its pre-shrink scale in the entry, and retrieve returns it to that
        // scale.
        if (data.m_128441_(OBJECT_SCALE)) tag.m_128350_("KokuganOriginalScale", data.m_128457_(OBJECT_SCALE));
        entries.add(tag); p.getPersistentData().m_128365_(STORE, entries);
        if (p instanceof ServerPlayer player) player.m_5661_(Component.m_237113_(
                "Daikokuten: stored " + entity.m_7755_().getString() + " (" + entries.size() + "/" + STORAGE_LIMIT + ")."),
                true);
        // The entity is removed only after its entry is saved back to the caster's tag.
        entity.m_146870_(); return true;
    }

    /**
     * Retrieves the oldest entry first (index 0). Every early return leaves the entry in storage,
     * and it is removed only after the entity has been added to the level.
     */
    private static boolean retrieve(LivingEntity p, ServerLevel level) {
        ListTag entries = payloads(p);
        if (entries.isEmpty()) return false;
        // A copy is edited, so dropping the UUID or any later failure leaves the stored entry
        // unchanged.
        CompoundTag tag = entries.m_128728_(0).m_6426_();
        tag.m_128473_("UUID");
        Entity entity = EntityType.m_20645_(tag, level, e -> e);
        if (entity == null || !movable(entity)) return false;
        // Projectiles appear 2 blocks ahead of the eyes and fail if any block lies in that span.
        Vec3 at; if (entity instanceof Projectile) {
            at = p.m_146892_().m_82549_(p.m_20154_().m_82490_(2.0));
            if (level.m_45547_(new ClipContext(p.m_146892_(), at, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p))
                    .m_6662_() != HitResult.Type.MISS) return false;
        } else {
            // Other objects go 0.6 blocks off the face of the first block hit within 12 blocks, or
            // 4 blocks ahead when nothing is hit.
            BlockHitResult hit = level.m_45547_(new ClipContext(p.m_146892_(), p.m_146892_().m_82549_(p.m_20154_().m_82490_(12.0)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            // Physical objects use the raycast endpoint rather than the stored historical world position.
            at = hit.m_6662_() == HitResult.Type.MISS ? p.m_146892_().m_82549_(p.m_20154_().m_82490_(4.0))
                    : hit.m_82450_().m_82549_(Vec3.m_82528_(hit.m_82434_().m_122436_()).m_82490_(0.6D));
        }
        // The placement block must pass both the level check and the world-border check.
        if (!level.m_46805_(BlockPos.m_274446_(at)) || !level.m_6857_().m_61937_(BlockPos.m_274446_(at))) return false;
        // Scale is restored before the space check, so the full-size box is the one tested.
        if (tag.m_128441_("KokuganOriginalScale")) {
            ScaleData data = ScaleTypes.BASE.getScaleData(entity);
            data.setScale(tag.m_128457_("KokuganOriginalScale")); data.tick();
            entity.getPersistentData().m_128473_(OBJECT_SCALE); entity.getPersistentData().m_128473_(OBJECT_OWNER);
            entity.m_6210_();
        }
        // The stored age is restored here, before the bounds are computed, because projectile
        // bounds depend on age.
        entity.m_146884_(at); entity.f_19797_ = tag.m_128451_("KokuganStoredAge");
        // The restored entity needs free space at its new position.
        AABB body = entity instanceof Projectile
                ? ProjectileVisualBounds.box(entity, entity.f_19797_) : entity.m_20191_();
        // Projectiles without visual bounds fall back to their normal box.
        if (body == null) body = entity.m_20191_(); if (!level.m_45756_(entity, body)) return false;
        if (entity instanceof Projectile shot) {
            // A retrieved projectile loses any twin-crash travel limit.
            shot.getPersistentData().m_128473_(TWIN_REMAINING);
            // A shot that had landed before it was stored gets back the normal value of the flag
            // that landing set.
            if (shot.getPersistentData().m_128471_("KokuganLanded")) {
                shot.getPersistentData().m_128473_("KokuganLanded");
                shot.f_19794_=false;
            }
            shot.getPersistentData().m_128379_("galdetra:daikokuten_retrieved", true);
            // The caster becomes the projectile's owner, and it is thrown along the caster's look
            // direction at 1.6 blocks per tick.
            shot.m_5602_(p); shot.m_20256_(p.m_20154_().m_82490_(1.6));
        } else entity.m_20256_(Vec3.f_82478_);
        if (!level.m_7967_(entity)) return false;
        // The entry is removed only after the spawn succeeds; an emptied list removes the tag
        // entirely.
        entries.remove(0);
        if (entries.isEmpty()) p.getPersistentData().m_128473_(STORE);
        else p.getPersistentData().m_128365_(STORE, entries);
        if (p instanceof ServerPlayer player) player.m_5661_(Component.m_237113_("Daikokuten: retrieved " + entity.m_7755_().getString() + " (" + entries.size() + " stored)."), true);
        return true;
    }

    /**
     * Nearest enemy within range that is visible and whose body centre lies within roughly 20
     * degrees of the look direction (dot product above 0.94).
     */
    private static LivingEntity target(LivingEntity p, double range) {
        return p.m_9236_().m_6443_(LivingEntity.class, p.m_20191_().m_82400_(range),
                e -> WaterReleaseJutsus.enemy(p, e)
                        && p.m_142582_(e)
                        && e.m_20191_().m_82399_().m_82546_(p.m_146892_()).m_82541_().m_82526_(p.m_20154_())>0.94)
        .stream().min(Comparator.comparingDouble(p::m_20280_)).orElse(null);
    }

    // Nearest visible enemy projectile whose path passes within three blocks of the mob.
    static Projectile projectileThreat(Mob mob) {
        // The returned projectile is what a mob nullifies or stores.
        Vec3 center=mob.m_20191_().m_82399_();
        return mob.m_9236_().m_6443_(Projectile.class,mob.m_20191_().m_82400_(24.0),shot->{
            // Shrunk shots, the mob's own shots, shots it cannot see and shots from non-enemy
            // living owners are ignored.
            if(shot.m_213877_()||objectShrunk(shot)||shot.m_19749_()==mob||!mob.m_142582_(shot))return false;
            Entity owner=shot.m_19749_();
            if(owner instanceof LivingEntity source&&!WaterReleaseJutsus.enemy(mob,source))return false;
            Vec3 velocity=shot.m_20184_();
            if(velocity.m_82556_()<0.01)return false;
            // time is the tick of closest approach: (centre minus position) dot velocity, divided
            // by speed squared. Example: a shot 10 blocks away heading straight at the mob at 1
            // block per tick gives time 10 and a miss distance of 0, which is within 24 ticks and
            // 3 blocks, so it counts.
            double time=center.m_82546_(shot.m_20182_()).m_82526_(velocity)/velocity.m_82556_();
            return time>=0&&time<=24&&shot.m_20182_().m_82549_(velocity.m_82490_(time)).m_82557_(center)<=9.0D;
        }).stream().min(Comparator.comparingDouble(mob::m_20280_)).orElse(null);
    }

    /**
     * Maps boss ability ids to technique ids; any unknown id gives null, and npcReady then reports
     * not ready.
     */
    static String npcTechnique(String id) { return switch(id){
        case "isshiki_shrink"->"sukunahikona";case "isshiki_absorption"->"sukunahikona_nullify";
        case "isshiki_store"->"daikokuten_store";case "isshiki_retrieve"->"daikokuten_retrieve";
        case "isshiki_cubes"->"daikokuten_cubes";case "isshiki_pillars"->"daikokuten_pillars";
        case "isshiki_twin_crash"->"twin_crash";default->null; }; }
    /**
     * A shrink is ready when the boss is full size, or when small with room to grow. Nullify needs
     * an incoming threat, store needs an empty store and a threat, and retrieve needs something
     * stored. The rest need a target within 32 blocks (1024 is 32 squared).
     */
    static boolean npcReady(Mob mob,String id) { if(!isIsshiki(mob))return false; String technique=npcTechnique(id); if(technique==null)return false; return switch(technique){
        case "sukunahikona"->!small(mob)||canRestoreSelf(mob); case "sukunahikona_nullify"->projectileThreat(mob)!=null;
        case "daikokuten_store"->!stored(mob)&&projectileThreat(mob)!=null; case "daikokuten_retrieve"->stored(mob);
        default->mob.m_5448_()!=null&&mob.m_20280_(mob.m_5448_())<=1024.0; }; }

    /**
     * Player entry point. The cost is computed, checked against available chakra and charged only
     * after execute succeeds, so a failed cast costs nothing.
     */
    static boolean cast(ServerPlayer p, String id) {
        if (!active(p) || !ABILITIES.contains(id)) return false;
        if (id.equals("kokugan_perception") && p.m_21023_(GaldeTra.KOKUGAN_DISRUPTION.get())) return false;
        int requested = switch (id) {
            // Base costs before mastery: a shrink costs 50 and chakra erasure 60; the default of
            // 80 is never reached for listed ids.
            case "sukunahikona", "chakra_erasure" -> id.equals("sukunahikona") ? 50 : 60;
            case "sukunahikona_nullify" -> 40;
            case "daikokuten_store", "daikokuten_retrieve" -> 60;
            case "daikokuten_cubes", "daikokuten_pillars" -> 180;
            case "twin_crash" -> 260;
            case "kokugan_perception" -> 25;
            default -> 80;
        };
        // Read before execute, which removes the shrink tag when returning to full size.
        boolean restoring=id.equals("sukunahikona")&&small(p);
        // A returning shrink reaches mastery as cost 0, so the chakra check passes whenever
        // mastery keeps 0 at 0.
        requested=JutsuMastery.cost(p,POWER.toString(),id,chakraRequirement(p,id,requested));
        if (YachihokoJutsus.available(p) < requested) {
            p.m_5661_(Component.m_237113_("Not enough chakra (" + requested + " required)."), true);
            return false;
        }
        if (!execute(p, id, null)) {
            // Tell the player the most likely reason for the failure.
            String message=switch(id){
                case "daikokuten_store"->"Aim at a visible movable object; Daikokuten holds up to eight objects.";
                case "daikokuten_retrieve"->"Storage is empty, or there is not enough clear space to restore the object.";
                case "sukunahikona"->"There is not enough room to return to full size.";
                case "sukunahikona_nullify"->"Aim at a visible nonliving object. Living beings cannot be shrunk.";
                case "kokugan_perception"->"Focus on one visible opponent.";
                default->"No clear space or visible target for this technique.";
            };
            p.m_5661_(Component.m_237113_(message), true); return false;
        }
        // Returning to full size neither costs chakra nor counts toward mastery.
        if(!restoring){
            YachihokoJutsus.spend(p, requested);
            JutsuMastery.performed(p,POWER,id);
        }
        return true;
    }

    /**
     * Convenience form with no committed mark or axis, so execute picks the aim point and axis
     * itself.
     */
    static boolean execute(LivingEntity p, String id, LivingEntity preferred) { return execute(p,id,preferred,null,null); }

    /**
     * Cubes land at the target's feet. Pillars lead by six ticks of horizontal motion, capped at 3
     * blocks. Example: velocity (1,0,0) gives a lead of (6,0,0), squared 36, which exceeds 9, so
     * it is cut to (3,0,0). A block in the lead path from the body centre falls back to the feet.
     */
    static Vec3 crushPoint(LivingEntity target,boolean pillar){
        Vec3 feet=target.m_20182_(); if(!pillar)return feet;
        Vec3 lead=target.m_20184_().m_82542_(6,0,6); if(lead.m_82556_()>9)lead=lead.m_82541_().m_82490_(3);
        Vec3 start=target.m_20191_().m_82399_(); BlockHitResult obstruction=target.m_9236_().m_45547_(
                new ClipContext(start,start.m_82549_(lead),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,target));
        return obstruction.m_6662_()==HitResult.Type.MISS?feet.m_82549_(lead):feet;
    }
    // Below half health Isshiki follows the target's movement; otherwise the axis is perpendicular to the caster's facing.
    static Vec3 twinAxis(LivingEntity owner,Vec3 center,LivingEntity target){
        // Health at or below half the maximum switches the boss to tracking.
        if(isIsshiki(owner)&&owner.m_21223_()<=owner.m_21233_()*0.5F&&target!=null){
            Vec3 strafe=target.m_20184_().m_82542_(1,0,1);
            if(target instanceof ServerPlayer player&&player.f_19797_>0){
                // For players, server motion can be stale, so the position change since the
                // previous tick is used when its squared length is in (0.025, 4].
                Vec3 walked=new Vec3(player.m_20185_()-player.f_19854_,0,player.m_20189_()-player.f_19856_);
                if(walked.m_82556_()>0.025&&walked.m_82556_()<=4)strafe=walked;
            }
            if(strafe.m_82556_()>0.025)return strafe.m_82541_();
        }
        // The fallback axis is horizontal and perpendicular to the caster-to-mark direction, then
        // to the look direction, then to +Z, each used only when its horizontal length is not near
        // zero. A mark due +Z of the caster gives an axis along X.
        Vec3 forward=center.m_82546_(owner.m_20182_()).m_82542_(1,0,1);
        if(forward.m_82556_()<1.0E-8)forward=owner.m_20154_().m_82542_(1,0,1);
        if(forward.m_82556_()<1.0E-8)forward=new Vec3(0,0,1);
        return forward.m_82541_().m_82537_(new Vec3(0,1,0));
    }
    /**
     * Sends a six-segment outline spanning both cube spawns, 6 blocks either side of the mark
     * along axis, visible for ticks.
     */
    static void warnTwinCrash(LivingEntity owner,Vec3 mark,Vec3 axis,int ticks){
        Vec3 center=mark.m_82520_(0,0.1,0); Vec3 travel=axis.m_82490_(TWIN_DISTANCE);
        Vec3 start=center.m_82546_(travel),end=center.m_82549_(travel);
        // Outline of the two cube paths, each starting 6 blocks from the mark.
        double x=Math.copySign(CUBE_HALF_EXTENT,axis.f_82479_),z=Math.copySign(CUBE_HALF_EXTENT,axis.f_82481_);
        Vec3 front=new Vec3(x,0,z),left=new Vec3(-z,0,x);
        List<Vec3> boundary=List.of(start.m_82549_(left),start.m_82546_(front),start.m_82546_(left),
                end.m_82546_(left),end.m_82549_(front),end.m_82549_(left));
        // The modulo joins the last point back to the first, closing the outline.
        for(int i=0;i<boundary.size();i++)JutsuVisuals.send(owner,JutsuVisuals.Shape.LINE,boundary.get(i),
                boundary.get((i+1)%boundary.size()),0xD9AD3A,0.09,ticks);
    }

    /**
     * Dispatches one technique and returns whether it took effect; the server level and the entity
     * check must pass first. A committed mark and axis fix where a twin-crash salvo forms, and
     * their presence also changes travel limits and warnings.
     */
    static boolean execute(LivingEntity p, String id, LivingEntity preferred, Vec3 committedMark, Vec3 committedAxis) {
        if (!(p.m_9236_() instanceof ServerLevel level) || !p.m_6084_() || !ABILITIES.contains(id)) return false;
        if (id.equals("sukunahikona")) {
            // Already small: the timer is zeroed so maintain reverts now, and success means the
            // shrink tag is gone, which fails when there is no room.
            if (p.getPersistentData().m_128441_(SCALE)) {
                p.getPersistentData().m_128356_(UNTIL, 0L); maintain(p); return !p.getPersistentData().m_128441_(SCALE);
            }
            ScaleData data = ScaleTypes.BASE.getScaleData(p);
            // The target scale is saved before the 0.15 reduction; a scale of 1.0 becomes 0.15.
            // Mobs revert after 200 ticks, while players stay small until maintain or another cast
            // ends it.
            p.getPersistentData().m_128350_(SCALE, data.getTargetScale());
            p.getPersistentData().m_128356_(UNTIL, p instanceof Mob ? level.m_46467_() + 200 : Long.MAX_VALUE);
            data.setScale(data.getTargetScale() * 0.15F); data.tick(); data.markForSync(true);
            p.m_6210_();
            if (p instanceof ServerPlayer player) TransformationStats.refresh(player);
        } else if (id.equals("sukunahikona_nullify")||id.equals("daikokuten_store")) {
            // One selection serves both techniques: store captures the object, while nullify
            // shrinks it or, for its owner, restores it.
            Entity object = object(p); if (object == null) return false;
            return id.equals("daikokuten_store") ? capture(p,object) : resizeObject(p,object);
        } else if (id.equals("daikokuten_retrieve")) {
            return retrieve(p,level);
        } else if (id.equals("daikokuten_cubes") || id.equals("daikokuten_pillars")||id.equals("twin_crash")) {
            LivingEntity victim = preferred;
            // A given victim is used only if it passes every check: the entity checks, same level,
            // enemy, within 32 blocks and visible. A failing victim aborts instead of falling back
            // to target search.
            if (victim != null && (!victim.m_6084_() || victim.m_213877_() || victim.m_9236_() != p.m_9236_()
                    || !WaterReleaseJutsus.enemy(p,victim) || p.m_20280_(victim) > 1024D || !p.m_142582_(victim)))
                return false;
            if (victim == null) victim = target(p,32);
            // Mobs need a target.
            if (p instanceof Mob && victim == null) return false;
            // Use the committed mark or compute a new one.
            Vec3 center = committedMark != null ? committedMark : victim == null ? JutsuAim.point(p,24)
                    : crushPoint(victim,id.equals("daikokuten_pillars"));
            boolean twin=id.equals("twin_crash");
            int count=twin?2:1;
            // Use the committed axis or derive a fresh one.
            Vec3 side=committedAxis!=null?committedAxis:twinAxis(p,center,victim);
            // With a victim, twin crash converges above the mark at body height.
            Vec3 convergence=twin&&victim!=null?center.m_82520_(0,1.625,0):center;
            ArrayList<Vec3> positions = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                // Twin shots spawn 6 blocks either side of the convergence point along side; cubes
                // and pillars spawn 10 blocks above the mark.
                Vec3 pos=twin?convergence.m_82549_(side.m_82490_(i==0?-TWIN_DISTANCE:TWIN_DISTANCE))
                        :center.m_82520_(0,10,0);
                // Every spawn point is checked before any projectile is launched.
                if(!level.m_46805_(BlockPos.m_274446_(pos)))return false;
                positions.add(pos);
            }
            ArrayList<CanonJutsuProjectileEntity> launched=new ArrayList<>();
            for (Vec3 pos:positions) {
                // Twin shots fly toward the convergence point at 0.9 blocks per tick; the others
                // fall straight down at 0.75 per tick.
                Vec3 velocity=twin
                        ?convergence.m_82546_(pos).m_82541_().m_82490_(0.9)
                        :new Vec3(0,-0.75,0);
                CanonJutsuProjectileEntity shot = launch(p,id.equals("daikokuten_pillars")?PILLAR:CUBE,pos,velocity);
                // If one shot fails to launch, the shots already launched are removed, so a salvo
                // is all or nothing.
                if (shot == null) { launched.forEach(Entity::m_146870_); return false; }
                // Committed salvos travel a limited distance.
                if(committedAxis!=null)shot.getPersistentData().m_128347_(TWIN_REMAINING,TWIN_DISTANCE);
                launched.add(shot);
            }
            // Warning ring at the mark.
            if(committedAxis==null)JutsuVisuals.send(p,JutsuVisuals.Shape.RING,center.m_82520_(0,.1,0),center,0xD9AD3A,3,20);
        } else if (id.equals("kokugan_perception")) {
            // Shows the target's health as whole numbers on the player's action bar; mobs get no
            // readout but still succeed.
            LivingEntity e=target(p,32); if(e==null)return false;
            if(p instanceof ServerPlayer player) player.m_5661_(Component.m_237113_(e.m_7755_()
                    .getString()+": " + (int)e.m_21223_() + " / " + (int)e.m_21233_() + " health"), true);
        } else if(id.equals("chakra_erasure")) {
            // Applies the suppression effect to the caster for 200 ticks.
            p.m_7292_(new MobEffectInstance(ShinobiFieldArts.SUPPRESSED.get(),200,0,false,false));
        }
        return true;
    }

    /**
     * Creates a projectile of the given kind, owned by the caster, at pos with velocity. It
     * returns null and leaves nothing behind when creation fails, the age-0 visual box collides at
     * spawn, or the level refuses it.
     */
    private static CanonJutsuProjectileEntity launch(LivingEntity p,int kind,Vec3 pos,Vec3 velocity){
        CanonJutsuProjectileEntity shot = GaldeTra.CANON_JUTSU_PROJECTILE.get().m_20615_(p.m_9236_());
        if (shot == null) return null;
        shot.setKind(kind); shot.m_5602_(p); shot.m_146884_(pos); shot.m_20256_(velocity);
        AABB body=ProjectileVisualBounds.box(shot,0);
        if(body!=null&&p.m_9236_().m_186434_(shot,body).iterator().hasNext()){shot.m_146870_();return null;}
        if(!p.m_9236_().m_7967_(shot)){shot.m_146870_();return null;}
        return shot;
    }

    /**
     * Called per shot tick on the server only. Shots older than 160 ticks, or whose owner is not a
     * living entity or fails the entity check, are removed.
     */
    public static void tickProjectile(CanonJutsuProjectileEntity shot) {
        if (shot.m_9236_().f_46443_) return;
        // Collision state is synced before the early exits so it matches the landed flag.
        shot.syncDaikokutenCollision();
        if (shot.f_19797_ > 160 || !(shot.m_19749_() instanceof LivingEntity owner) || !owner.m_6084_()) { shot.m_146870_(); return; }
        // Committed twin-crash shots stop after their remaining travel distance.
        CompoundTag data=shot.getPersistentData();
        if(data.m_128441_(TWIN_REMAINING)&&!data.m_128471_("KokuganLanded")){
            double remaining=data.m_128459_(TWIN_REMAINING);
            if(remaining<=1.0E-6){shot.m_146870_();return;}
            double step=shot.m_20184_().m_82553_();
            // The final step is shortened so total travel matches the budget exactly. The budget
            // is floored at 0, so the shot is removed on the next tick.
            if(step>remaining)shot.m_20256_(shot.m_20184_().m_82490_(remaining/step));
            data.m_128347_(TWIN_REMAINING,Math.max(0,remaining-step));
        }
        // Landed shots keep this flag set every tick, since impact placed them at rest.
        if (shot.getPersistentData().m_128471_("KokuganLanded")) shot.f_19794_=true;
        // A landed Cube applies Kokugan Disruption to nearby enemies.
        if(shot.getKind()==CUBE&&shot.getPersistentData().m_128471_("KokuganLanded")&&!shot.getPersistentData().m_128441_(OBJECT_SCALE)) for(LivingEntity e:shot.m_9236_().m_6443_(LivingEntity.class,shot.m_20191_().m_82400_(6.0),e->WaterReleaseJutsus.enemy(owner,e))){
            e.m_7292_(new MobEffectInstance(GaldeTra.KOKUGAN_DISRUPTION.get(),15,0,false,false));
            e.m_21195_(MobEffects.f_19619_);
        }
    }

    // Rods deal impact damage with paralysis and chakra drain; cubes and pillars crush and then stay in place.
    public static void impact(CanonJutsuProjectileEntity shot, HitResult hit) {
        // Each shot resolves one impact; once landed, later impacts are ignored.
        if (shot.getPersistentData().m_128471_("KokuganLanded")) return;
        if (!(shot.m_19749_() instanceof LivingEntity owner)) { shot.m_146870_(); return; }
        AABB initial=ProjectileVisualBounds.box(shot,shot.f_19797_);
        if(initial==null){shot.m_146870_();return;}
        // Sweep the visual hull from its current position to the contact point.
        AABB contact=initial.m_82383_(hit.m_82450_().m_82546_(shot.m_20182_()));
        AABB swept=initial.m_82367_(contact).m_82400_(1.0E-5);
        Vec3 from=initial.m_82399_(); Vec3 to=contact.m_82399_(); double distance=from.m_82557_(to);
        // Rods deal 10, cubes and pillars 32.
        float damage = shot.getKind() == ROD ? 10.0F : 32.0F;
        // Shrunken projectiles deal no damage.
        if(!shot.getPersistentData().m_128441_(OBJECT_SCALE))for (LivingEntity e : shot.m_9236_().m_6443_(LivingEntity.class,swept,e->{
            if(!WaterReleaseJutsus.enemy(owner,e))return false;
            // Growing the enemy box by half the hull size turns the hull-versus-box test into a
            // test of the segment between the hull centres.
            AABB expanded=e.m_20191_().m_82377_(initial.m_82362_()*0.5,initial.m_82376_()*0.5,initial.m_82385_()*0.5);
            // If the start centre is already inside, the first contact is the start; otherwise it
            // is where the segment enters, or the end when only the end is inside.
            Optional<Vec3> first=expanded.m_82400_(1.0E-9).m_82390_(from)?Optional.of(from):expanded.m_82371_(from,to);
            if(first.isEmpty()&&expanded.m_82400_(1.0E-9).m_82390_(to))first=Optional.of(to);
            // A zero-length move counts as a hit on an overlapped enemy only when no block lies
            // between the hull centre and the enemy's centre.
            boolean initialOverlap=distance<1.0E-9&&initial.m_82381_(e.m_20191_())&&shot.m_9236_()
                    .m_45547_(new ClipContext(from,e.m_20191_().m_82399_(),ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE,shot)).m_6662_()==HitResult.Type.MISS;
            // For block hits, enemies count only if reached before the block contact, or by the
            // overlap case above; entity hits accept any enemy the segment reaches.
            return first.isPresent()&&(!(hit instanceof BlockHitResult)||initialOverlap
                    ||from.m_82557_(first.get())<distance-1.0E-9);
        })) {
            // Rod extras apply only when damage is accepted: 30 ticks of paralysis and 30 chakra
            // drained, floored at 0.
            if (e.m_6469_(owner.m_269291_().m_269390_(shot,owner),damage) && shot.getKind() == ROD) {
                e.m_7292_(new MobEffectInstance(GaldeTra.NEURAL_PARALYSIS.get(),30));
                EnergyBar bar=NormalChakra.get(e);if(bar!=null)bar.set(Math.max(0,bar.get()-30));
            }
        }
        // Cubes and pillars stay where they landed; rods are removed after any hit.
        if (shot.getKind() == CUBE || shot.getKind() == PILLAR) {
            // Landed cubes and pillars rest at the contact point without moving.
            shot.m_146884_(hit.m_82450_()); shot.m_20256_(Vec3.f_82478_);
            shot.f_19794_=true; shot.getPersistentData().m_128379_("KokuganLanded", true);
            shot.syncDaikokutenCollision();
        } else shot.m_146870_();
    }
}
