/*
 * Lets a Momoshiki boss entity, or a server player whose golden Rinnegan eye is active, absorb an
 * incoming chakra projectile or beam hit during a short guard window and fire it back later. arm
 * opens the guard, and intercept and absorbBeam send hits into captureState, which picks the
 * nearest eligible owner and stores a ReturnShot closure with the serialized projectile; release
 * runs that closure and resets the owner. Boss data lives in MomoshikiEntity fields reached
 * through short-lived State views, while player data is cached in PLAYERS by UUID and dropped on
 * logout, dimension change, clone, death, expiry or server stop. Returned projectiles carry a
 * damage scale that multiply applies, and activeProjectile lets hurt events raised during a
 * projectile's tick see that scale.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class MomoshikiRedRinnegan {
    public static final int RED = 0xFF3028;
    /**
     * Chakra added to the owner's NormalChakra bar on each capture, capped at the bar maximum.
     */
    private static final int CAPTURE_CHAKRA = 35;
    /**
     * In blocks; returnTarget compares squared distance against 48 * 48 = 2304.
     */
    private static final int RETURN_SIGHT_RANGE = 48;
    /**
     * Persistent-data key for the RGB tint put on returned projectiles; its presence makes track
     * resend the tint to players who start tracking the entity.
     */
    public static final String TINT = "galdetra:projectile_material_tint";
    /**
     * Persistent-data key for a returned projectile's damage multiplier; any value above zero also
     * marks the projectile as returned.
     */
    private static final String SCALE = "galdetra:momoshiki_return_scale";
    /**
     * Persistent-data key for the UUID of the projectile's owner before capture, read back by
     * masteryCaster.
     */
    private static final String ORIGINAL = "galdetra:momoshiki_original_caster";
    /**
     * Only players present here can be candidates in captureState, so a player must have called
     * arm first.
     */
    private static final Map<UUID, State> PLAYERS = new HashMap<>();
    /**
     * Set by intercept only when the projectile already carries a return scale, and cleared by
     * intercept, endProjectileTick and server stop.
     */
    private static Projectile activeProjectile;

    /**
     * Returns false when nothing was launched; release then keeps the shot stored.
     */
    @FunctionalInterface interface ReturnShot { boolean fire(LivingEntity owner, Vec3 origin, Vec3 direction); }

    /**
     * For a MomoshikiEntity every accessor forwards to the boss's own fields, so any new State
     * reads and writes the same data; for a player the values live in this object's fields.
     */
    private static final class State {
        final LivingEntity owner;
        final ServerLevel level;
        long guard;
        long expires;
        ReturnShot payload;
        LivingEntity attacker;
        CompoundTag projectile;

        State(LivingEntity owner) {
            this.owner = owner;
            this.level = owner.m_9236_() instanceof ServerLevel server ? server : null;
        }

        long guard() { return owner instanceof MomoshikiEntity boss ? boss.guardUntil : guard; }
        void guard(long value) { if (owner instanceof MomoshikiEntity boss) boss.guardUntil = value; else guard = value; }
        long expires() { return owner instanceof MomoshikiEntity boss ? boss.storedUntil : expires; }
        void expires(long value) { if (owner instanceof MomoshikiEntity boss) boss.storedUntil = value; else expires = value; }
        ReturnShot shot() { return owner instanceof MomoshikiEntity boss ? boss.storedShot : payload; }
        void shot(ReturnShot value) { if (owner instanceof MomoshikiEntity boss) boss.storedShot = value; else payload = value; }
        LivingEntity attacker() { return owner instanceof MomoshikiEntity boss ? boss.storedAttacker : attacker; }
        void attacker(LivingEntity value) { if (owner instanceof MomoshikiEntity boss) boss.storedAttacker = value; else attacker = value; }
        void projectile(CompoundTag value) { if (owner instanceof MomoshikiEntity boss) boss.storedProjectile = value; else projectile = value; }
        void sync() { if (owner instanceof MomoshikiEntity boss) boss.syncRinnegan(); }
        /**
         * A boss must also not be transforming, and a player must still have the eye active; the
         * owner must still be in the level recorded at construction.
         */
        boolean valid() { return owner.m_6084_() && !owner.m_213877_() && owner.m_9236_() == level && !owner.m_5833_() && (owner instanceof MomoshikiEntity boss ? !boss.transforming() : GoldenRinneganEvents.eyeActive(owner)); }
    }

    private MomoshikiRedRinnegan() {}

    static boolean returned(Entity entity) {
        return entity.getPersistentData().m_128457_(SCALE) > 0F;
    }

    /**
     * Bosses get a new view on each call because their data sits on the entity; players reuse the
     * cached State, which is made only when create is true.
     */
    private static State state(LivingEntity owner, boolean create) {
        if (!(owner.m_9236_() instanceof ServerLevel)) return null;
        if (owner instanceof MomoshikiEntity) return new State(owner);
        if (!(owner instanceof ServerPlayer player)) return null;
        State state = PLAYERS.get(player.m_20148_());
        // A cached State for a different player object or another level is discarded, so its stale
        // owner and level references are not reused.
        if (state != null && (state.owner != player || state.level != player.m_9236_())) {
            PLAYERS.remove(player.m_20148_());
            state = null;
        }
        if (state == null && create) PLAYERS.put(player.m_20148_(), state = new State(player));
        return state;
    }

    /**
     * Refuses while a shot is already stored, during transformation, or when m_6084_ is false.
     */
    static boolean arm(MomoshikiEntity boss) {
        if (boss.storedShot != null || boss.transforming() || !boss.m_6084_()) return false;
        // The guard ends 40 game ticks from now; captureState skips owners whose guard time has
        // passed.
        boss.guardUntil = boss.m_9236_().m_46467_() + 40L;
        // tick keeps re-sealing Amaterasu each tick until the guard ends or a shot is stored.
        SharinganEvents.sealAmaterasu(boss);
        boss.syncRinnegan();
        return true;
    }

    static boolean arm(ServerPlayer player) {
        if (!GoldenRinneganEvents.eyeActive(player)) return false;
        // The state is created before the checks so that the player becomes a capture candidate;
        // if a check then fails, the entry stays until tick removes it.
        State state = state(player, true);
        if (stored(player) || guarding(player)) return false;
        // Clears leftover data before the new guard, so stored and guarding reflect only this
        // window.
        reset(state);
        state.guard(player.m_9236_().m_46467_() + 40L);
        SharinganEvents.sealAmaterasu(player);
        return true;
    }

    /**
     * state(player, false) never creates an entry; a shot counts only before its expiry tick.
     */
    public static boolean stored(Player player) {
        State state = state(player, false);
        return state != null && state.valid() && state.shot() != null && player.m_9236_().m_46467_() < state.expires();
    }

    /**
     * A capture sets guard to 0, so guarding and stored can never both be true.
     */
    public static boolean guarding(Player player) {
        State state = state(player, false);
        return state != null && state.valid() && state.shot() == null && player.m_9236_().m_46467_() < state.guard();
    }

    /**
     * Zeroing both times and nulling the shot, projectile and attacker returns the owner to idle;
     * sync only acts for a boss.
     */
    private static void reset(State state) {
        state.guard(0L);
        state.shot(null);
        state.projectile(null);
        state.attacker(null);
        state.expires(0L);
        state.sync();
    }

    static void clear(MomoshikiEntity boss) {
        reset(new State(boss));
    }

    /**
     * For players, removing the map entry is the whole reset because all their data lives in that
     * State.
     */
    public static void clear(Player player) {
        PLAYERS.remove(player.m_20148_());
    }

    /**
     * Drops stored data once the boss dies, is removed, or its hold runs out, then re-seals
     * Amaterasu during an open guard and pushes the eye state every tick.
     */
    static void tick(MomoshikiEntity boss) {
        if (!boss.m_6084_() || boss.m_213877_() || (boss.storedShot != null && boss.m_9236_().m_46467_() >= boss.storedUntil))
            clear(boss);
        if (boss.m_6084_() && !boss.transforming() && boss.storedShot == null && boss.m_9236_().m_46467_() < boss.guardUntil)
            SharinganEvents.sealAmaterasu(boss);
        boss.syncRinnegan();
    }

    static void tick(ServerPlayer player) {
        State state = state(player, false);
        // Removed when invalid, when a stored shot has expired, or when the guard lapses with
        // nothing caught; otherwise a running guard re-seals Amaterasu.
        if (state != null && (!state.valid() || (state.shot() != null && player.m_9236_().m_46467_() >= state.expires()) || (state.shot() == null && player.m_9236_().m_46467_() >= state.guard()))) clear(player);
        else if (guarding(player)) SharinganEvents.sealAmaterasu(player);
    }

    static boolean capture(LivingEntity attacker, Vec3 origin, Vec3 end, double radius, ReturnShot shot) {
        return captureState(attacker, origin, end, radius, shot, null) != null;
    }

    /**
     * Finds the guarding owner whose catch zone the segment from origin to end enters closest to
     * origin, then stores shot and attacker on it; returns null if none qualifies.
     */
    private static State captureState(LivingEntity attacker, Vec3 origin, Vec3 end, double radius, ReturnShot shot, LivingEntity exclusiveOwner) {
        // Nothing is captured while solidChakraSource reports true.
        if (AdvancedJutsuEvents.solidChakraSource()) return null;
        if (!(attacker.m_9236_() instanceof ServerLevel level)) return null;
        // The segment's box, grown by radius plus 2 blocks, bounds the search for bosses and
        // cached players.
        AABB search = new AABB(origin, end).m_82400_(radius + 2.0D);
        ArrayList<State> candidates = new ArrayList<>();
        for (MomoshikiEntity boss : level.m_45976_(MomoshikiEntity.class, search))
            candidates.add(new State(boss));
        for (State player : PLAYERS.values())
            if (player.level == level && search.m_82381_(player.owner.m_20191_()))
                candidates.add(player);
        State target = null;
        double bestDistance = Double.MAX_VALUE;
        for (State state : candidates) {
            LivingEntity owner = state.owner;
            // Skips owners other than exclusiveOwner when one is given, invalid views, bosses with
            // m_21525_ true, owners already holding a shot or past their guard, the attacker
            // itself, and anyone WaterReleaseJutsus.enemy does not count as the attacker's enemy.
            if ((exclusiveOwner != null && owner != exclusiveOwner) || !state.valid() || (owner instanceof MomoshikiEntity boss && boss.m_21525_()) || (state.shot() != null || level.m_46467_() >= state.guard()
                    || owner == attacker || !WaterReleaseJutsus.enemy(owner, attacker))) continue;
            Vec3 toOwner = origin.m_82546_(owner.m_146892_());
            // The owner must roughly face the attack: unless origin is within 0.2 blocks of the
            // eyes (squared 0.04), the dot product of the look vector and the unit direction to
            // origin must reach 0.25, about 75 degrees off axis.
            if (toOwner.m_82556_() > 0.04D && owner.m_20154_().m_82526_(toOwner.m_82541_()) < 0.25D) continue;
            // The catch zone is the hit box grown by 0.35 plus the radius capped at 2; for a
            // 1-wide projectile the radius is 0.5, so the box grows by 0.85.
            AABB box = owner.m_20191_().m_82400_(0.35D + Math.min(radius, 2.0D));
            // A segment that starts inside the zone hits at origin itself; otherwise m_82371_
            // gives the entry point on the segment, if any.
            Optional<Vec3> hit = box.m_82390_(origin) ? Optional.of(origin) : box.m_82371_(origin, end);
            if (hit.isEmpty()) continue;
            // A block between origin and the entry point prevents the catch for that owner.
            if (level.m_45547_(new ClipContext(origin, hit.get(), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, owner)).m_6662_() != HitResult.Type.MISS) continue;
            // Squared distance is enough for ranking, and a later owner must be strictly closer to
            // replace the current best.
            double distance = origin.m_82557_(hit.get());
            if (distance < bestDistance) {
                bestDistance = distance;
                target = state;
            }
        }
        if (target == null) return null;
        target.shot(shot);
        target.attacker(attacker);
        // The shot is held for 600 ticks, and setting guard to 0 closes the guard so one guard
        // catches one attack.
        target.expires(level.m_46467_() + 600L);
        target.guard(0L);
        target.sync();
        LivingEntity owner = target.owner;
        Vec3 aim = owner.m_20154_();
        EnergyBar chakra = NormalChakra.get(owner);
        // Example: with 80 of 100 chakra, min(100, 80 + 35) = 100.
        if (chakra != null) chakra.set(Math.min(chakra.getMax(), chakra.get() + CAPTURE_CHAKRA));
        // Hand point: 0.8 blocks ahead of the eyes, 0.35 sideways along the look vector crossed
        // with straight up, and 0.17 lower; the absorb effect runs from there to the capture
        // point.
        Vec3 palm = owner.m_146892_()
                .m_82549_(aim.m_82490_(0.8D))
                .m_82549_(aim.m_82537_(new Vec3(0D, 1D, 0D)).m_82541_().m_82490_(0.35D))
                .m_82520_(0D, -0.17D, 0D);
        JutsuVisuals.send(owner, JutsuVisuals.Shape.MOMOSHIKI_ABSORB,
                palm, origin, RED, 1.3D, 12);
        if (owner instanceof ServerPlayer player)
            player.m_5661_(Component.m_237115_(
                    "message.galdetra.rinnegan.palm_stored"), true);
        return target;
    }

    private static LivingEntity returnTarget(LivingEntity owner, LivingEntity stored) {
        LivingEntity target = stored;
        // A boss whose stored attacker is gone or in another level resolves the saved projectile's
        // Owner UUID and caches the result; without a saved owner it falls back to m_5448_, but
        // only when the stored attacker is null.
        if ((target == null || target.m_213877_() || target.m_9236_() != owner.m_9236_()) && owner instanceof MomoshikiEntity boss && boss.m_9236_() instanceof ServerLevel level) {
            CompoundTag tag = boss.storedProjectile;
            if (tag != null && tag.m_128403_("Owner")) {
                target = level.m_8791_(tag.m_128342_("Owner")) instanceof LivingEntity chosen ? chosen : null;
                boss.storedAttacker = target;
            } else if (target == null)
                target = boss.m_5448_();
        }
        // The target must also be an enemy, within 48 blocks, and pass m_142582_ from the owner.
        if (target == null || target.m_213877_() || owner.m_9236_() != target.m_9236_() || !WaterReleaseJutsus.enemy(owner, target)
                || owner.m_20280_(target) > RETURN_SIGHT_RANGE * RETURN_SIGHT_RANGE || !owner.m_142582_(target))
            return null;
        return target;
    }

    static boolean canReturn(MomoshikiEntity boss) {
        return boss.stored() && returnTarget(boss, boss.storedAttacker) != null;
    }

    /**
     * Bosses release as if sneaking, so their shot always aims at returnTarget.
     */
    static boolean release(MomoshikiEntity boss) {
        return release(new State(boss), true);
    }

    /**
     * A player aims at the stored attacker only while m_6144_ is true; otherwise the shot follows
     * their look.
     */
    static boolean release(ServerPlayer player) {
        State state = state(player, false);
        return state != null && release(state, player.m_6144_());
    }

    private static boolean release(State state, boolean sneaking) {
        LivingEntity owner = state.owner;
        // Nothing fires after expiry, even if tick has not cleaned up yet.
        if (!state.valid() || state.shot() == null || owner.m_9236_().m_46467_() >= state.expires())
            return false;
        Vec3 direction = owner.m_20154_();
        if (sneaking) {
            LivingEntity pursuer = returnTarget(owner, state.attacker());
            if (pursuer == null) return false;
            direction = pursuer.m_20191_().m_82399_().m_82546_(owner.m_146892_()).m_82541_();
        }
        // The shot starts 1.1 blocks ahead of the eyes, and the clip refuses a release when a
        // block lies in that gap.
        Vec3 origin = owner.m_146892_().m_82549_(direction.m_82490_(1.1D));
        if (owner.m_9236_().m_45547_(new ClipContext(owner.m_146892_(), origin,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).m_6662_() != HitResult.Type.MISS)
            return false;
        // A failed fire returns before reset, so the shot stays stored and can be tried again
        // until it expires.
        if (!state.shot().fire(owner, origin, direction)) return false;
        reset(state);
        // For a player, reset edits the State and clear then also removes it from PLAYERS.
        if (owner instanceof Player player) clear(player);
        JutsuVisuals.send(owner, JutsuVisuals.Shape.MOMOSHIKI_RELEASE,
                origin, origin.m_82549_(direction), RED, 1.1D, 10);
        return true;
    }

    public static boolean intercept(Entity entity) {
        // Cleared first, so a previous projectile's scale never reaches this projectile's hurt
        // events.
        activeProjectile = null;
        if (!(entity instanceof Projectile projectile) || !(entity.m_9236_() instanceof ServerLevel level)) return false;
        // Returned projectiles are remembered even when they cannot be captured, so multiply can
        // scale damage caused during their tick.
        if (projectile.getPersistentData().m_128457_(SCALE) > 0F) activeProjectile = projectile;
        if (!(projectile.m_19749_() instanceof LivingEntity attacker)
                || !WaterReleaseJutsus.isChakraProjectile(projectile)) return false;
        if (WaterReleaseJutsus.isSolidChakraProjectile(projectile)) return false;
        // Filled only after a capture succeeds; the closure holds this same object, so it is
        // complete by the time release runs it.
        CompoundTag saved = new CompoundTag();
        Vec3 start = projectile.m_20182_();
        Vec3 velocity = projectile.m_20184_();
        // The test segment is this tick's travel, cut at the first block.
        Vec3 end = level.m_45547_(new ClipContext(start, start.m_82549_(velocity),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile)).m_82450_();
        State state = captureState(attacker, start, end, projectile.m_20205_() * 0.5D,
                (owner, origin, direction) -> returnProjectile(saved, owner, origin, direction), null);
        if (state == null) return false;
        // The saved tag gets the registry id needed to recreate the entity and drops its UUID; a
        // copy goes to the state, which restore later rebuilds a boss's closure from.
        projectile.m_20240_(saved);
        saved.m_128359_("id", ForgeRegistries.ENTITY_TYPES.getKey(projectile.m_6095_()).toString());
        saved.m_128473_("UUID");
        state.projectile(saved.m_6426_());
        // The original is discarded so it cannot also land.
        projectile.m_146870_();
        activeProjectile = null;
        return true;
    }

    /**
     * Returns false, leaving the shot stored, if the copied tag no longer yields a non-solid
     * chakra projectile or the level refuses to add it.
     */
    private static boolean returnProjectile(CompoundTag saved, LivingEntity owner, Vec3 origin, Vec3 direction) {
        ServerLevel level = (ServerLevel) owner.m_9236_();
        // Working on a copy keeps saved intact, so a failed launch can be retried.
        Entity created = EntityType.m_20645_(saved.m_6426_(), level, entity -> entity);
        if (!(created instanceof Projectile replacement) || !WaterReleaseJutsus.isChakraProjectile(replacement)
                || WaterReleaseJutsus.isSolidChakraProjectile(replacement)) return false;
        // A fresh UUID on each launch lets the same saved tag spawn again without clashing.
        replacement.m_20084_(UUID.randomUUID());
        replacement.m_5602_(owner);
        replacement.m_146884_(origin);
        replacement.f_19797_ = 0;
        CompoundTag data = replacement.getPersistentData();
        // Full Counter markers are dropped, so the returned copy carries only this module's scale
        // and tint.
        data.m_128473_("galdetra:full_counter_multiplier");
        data.m_128473_("galdetra:full_counter_tint");
        data.m_128473_("FullCounterOriginalCaster");
        if (saved.m_128403_("Owner")) data.m_128362_(ORIGINAL, saved.m_128342_("Owner"));
        // Example: a first capture has no scale, so max(1, 0) * 2 = 2; a restored scale of 2
        // becomes 4.
        data.m_128350_(SCALE, Math.max(1F, data.m_128457_(SCALE)) * 2F);
        data.m_128405_(TINT, RED);
        // Keeps the restored speed but not below 0.7; 0.3 becomes 0.7.
        double speed = Math.max(0.7D, replacement.m_20184_().m_82553_());
        replacement.m_20256_(direction.m_82490_(speed));
        // The power vector of a hurting projectile is turned onto the new direction with its
        // length kept, but no less than 0.02.
        if (replacement instanceof AbstractHurtingProjectile fireball) {
            double power = Math.max(0.02D, new Vec3(fireball.f_36813_, fireball.f_36814_, fireball.f_36815_).m_82553_());
            fireball.f_36813_ = direction.f_82479_ * power;
            fireball.f_36814_ = direction.f_82480_ * power;
            fireball.f_36815_ = direction.f_82481_ * power;
        }
        ProjectileVisualBounds.prepareLaunch(replacement);
        // A refused spawn returns before the boss tracking and tint are applied.
        if (!level.m_7967_(replacement)) return false;
        if (owner instanceof MomoshikiEntity boss) {
            LivingEntity target = returnTarget(boss, boss.storedAttacker);
            if (target != null) NpcJutsuCasting.trackProjectileAt(replacement, target);
        }
        JutsuVisuals.projectileTint(replacement, null);
        return true;
    }

    /**
     * Rebuilds the boss's ReturnShot from its stored projectile tag while the hold lasts,
     * otherwise clears everything.
     */
    static void restore(MomoshikiEntity boss) {
        CompoundTag saved = boss.storedProjectile;
        if (saved != null && boss.m_9236_().m_46467_() < boss.storedUntil) {
            // Nulling the attacker makes returnTarget resolve it from the tag's Owner UUID.
            boss.storedAttacker = null;
            boss.storedShot = (owner, origin, direction) -> returnProjectile(saved, owner, origin, direction);
        } else clear(boss);
    }

    /**
     * Beam attacks arrive as direct damage rather than as a projectile, so they are captured here
     * by storing an equivalent projectile and cancelling the hit.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void absorbBeam(LivingAttackEvent event) {
        if (AdvancedJutsuEvents.solidChakraSource()) return;
        // Only hits with a living causing entity and positive damage are considered.
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)
                || event.getAmount() <= 0F) return;
        LivingEntity target = event.getEntity();
        if (!(target instanceof MomoshikiEntity)
                && !(target instanceof ServerPlayer player
                && GoldenRinneganEvents.eyeActive(player))) return;
        // Hits delivered by a projectile go through intercept instead.
        if (event.getSource().m_7640_() instanceof Projectile) return;
        if (!event.getSource().m_276093_(DamageTypes.f_268515_)
                && !event.getSource().m_276093_(DamageTypes.f_268530_)
                && !event.getSource().m_276093_(DamageTypes.f_268631_))
            return;
        // A player absorbs only when FullCounter reports this attacker as its current attack
        // source.
        if (target instanceof Player && FullCounter.attackSource() != attacker) return;
        // A kind-18 projectile owned by the attacker carries the beam damage; it is serialized but
        // never added to the level, and is discarded at the end.
        CanonJutsuProjectileEntity packet = GaldeTra.CANON_JUTSU_PROJECTILE
                .get().m_20615_(target.m_9236_());
        if (packet == null) return;
        packet.m_5602_(attacker);
        packet.setKind(18);
        packet.getPersistentData().m_128350_("MomoshikiBeamDamage", event.getAmount());
        // Unit motion gives the rebuilt projectile a speed of max(0.7, 1) = 1 on return.
        packet.m_20334_(0D, 0D, 1D);
        CompoundTag returnState = new CompoundTag();
        packet.m_20240_(returnState);
        returnState.m_128359_("id", "galdetra:canon_jutsu_projectile");
        returnState.m_128473_("UUID");
        // The segment runs from 0.2 blocks toward the attacker to the target's eyes, and passing
        // the target as exclusiveOwner keeps any other owner from catching it.
        Vec3 start = target.m_146892_().m_82549_(attacker.m_146892_()
                .m_82546_(target.m_146892_()).m_82541_().m_82490_(0.2D));
        State state = captureState(attacker, start, target.m_146892_(), 0D,
                (owner, origin, direction) -> returnProjectile(returnState, owner, origin, direction),
                target);
        if (state != null) {
            state.projectile(returnState);
            // Cancelling prevents the original damage only when the beam was absorbed.
            event.setCanceled(true);
        }
        packet.m_146870_();
    }

    /** Forgets the projectile whose tick is currently being processed. */
    public static void endProjectileTick() { activeProjectile = null; }

    /**
     * Returns null unless the running projectile belongs to owner and holds an ORIGINAL UUID that
     * resolves to a living entity.
     */
    static LivingEntity masteryCaster(LivingEntity owner) {
        if (activeProjectile == null
                || activeProjectile.m_19749_() != owner
                || !(owner.m_9236_() instanceof ServerLevel level)) return null;
        CompoundTag data = activeProjectile.getPersistentData();
        if (!data.m_128403_(ORIGINAL)) return null;
        return level.m_8791_(data.m_128342_(ORIGINAL)) instanceof LivingEntity caster
                ? caster : null;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void multiply(LivingHurtEvent event) {
        // Direct projectile hits use that projectile; other damage falls back to the one whose
        // tick is running.
        Projectile projectile = event.getSource().m_7640_() instanceof Projectile direct
                ? direct : activeProjectile;
        // Scales only damage whose causing entity is the projectile's owner.
        if (projectile == null || event.getSource().m_7639_() != projectile.m_19749_()) return;
        float multiplier = projectile.getPersistentData().m_128457_(SCALE);
        // Example: 6 damage from a projectile with scale 2 becomes 12.
        if (multiplier > 0F) event.setAmount(event.getAmount() * multiplier);
    }

    @SubscribeEvent public static void track(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer player
                && event.getTarget().getPersistentData().m_128441_(TINT))
            JutsuVisuals.projectileTint(event.getTarget(), player);
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { clear(event.getEntity()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { clear(event.getEntity()); }
    /**
     * Clears both the old and the new player object.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        clear(event.getOriginal());
        clear(event.getEntity());
    }
    @SubscribeEvent public static void death(LivingDeathEvent event) { if (event.getEntity() instanceof Player player) clear(player); }
    /**
     * Drops all cached player states and the projectile reference when the server stops.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { PLAYERS.clear(); activeProjectile = null; }
}
