/*
 * A stationary tree entity that a player tied to a TenTailsSourceState source spawns on an
 * aimed-at block. It moves through manifesting, growing, blooming, ripe and harvested, with
 * absorbing as a side branch. State, age and maturity live in synched data so the animation
 * getters can read them. Lasting progress (ManifestedAt, AbsorbedChakra, FruitHarvested, tree
 * position) lives in the source record and is reread each tick. While alive it spawns up to three
 * roots on nearby enemies, and chakra drained by absorbChakra or offered through donateChakra
 * feeds maturation.
 */
package com.galdetra;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class GodTreeEntity extends Entity implements GeoEntity, OwnableEntity {
    private static final EntityDataAccessor<Optional<UUID>> SOURCE = SynchedEntityData.m_135353_(GodTreeEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.m_135353_(GodTreeEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> STATE = SynchedEntityData.m_135353_(GodTreeEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.m_135353_(GodTreeEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> MATURITY = SynchedEntityData.m_135353_(GodTreeEntity.class, EntityDataSerializers.f_135029_);
    /**
     * The order matters: isBlooming uses >= BLOOMING, so RIPE and HARVESTED also count as
     * blooming, and loading clamps saved states into the MANIFESTING..HARVESTED range.
     */
    private static final int MANIFESTING = 0, GROWING = 1, BLOOMING = 2, RIPE = 3, HARVESTED = 4, ABSORBING = 5;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * UUIDs of live root entities. The tick prunes it and growRoots keeps it at no more than
     * three.
     */
    private final Set<UUID> roots = new HashSet<>();
    /**
     * The absorbing player is kept only in memory; loading turns a saved ABSORBING state into
     * GROWING, so a null here never strands the tree.
     */
    private UUID absorber;
    /**
     * Countdown set to 40 after each growRoots attempt, so root spawning runs at most once per 40
     * ticks.
     */
    private int rootRetry;
    /**
     * Set only by configure or by loading a tag with a source; an entity spawned any other way
     * discards itself on its first server tick.
     */
    private boolean configured;

    public GodTreeEntity(EntityType<? extends GodTreeEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(SOURCE, Optional.empty()); f_19804_.m_135372_(OWNER, Optional.empty());
        f_19804_.m_135372_(STATE, MANIFESTING); f_19804_.m_135372_(AGE, 0); f_19804_.m_135372_(MATURITY, 0f);
    }

    public UUID getSourceUUID() { return f_19804_.m_135370_(SOURCE).orElse(null); }
    @Override public UUID m_21805_() { return f_19804_.m_135370_(OWNER).orElse(null); }
    @Override @Nullable public LivingEntity m_269323_() {
        // Resolves the owner UUID through the server; returns null on a client level or when no
        // owner UUID is set.
        return m_9236_() instanceof ServerLevel server && m_21805_() != null
            ? server.m_7654_().m_6846_().m_11259_(m_21805_()) : null;
    }
    public boolean isManifesting() { return f_19804_.m_135370_(STATE) == MANIFESTING; }
    /**
     * ABSORBING is 5, which is also >= BLOOMING, so it must be excluded explicitly.
     */
    public boolean isBlooming() { return f_19804_.m_135370_(STATE) >= BLOOMING && !isAbsorbing(); }
    public boolean isFruitReady() { return f_19804_.m_135370_(STATE) == RIPE; }
    public boolean isAbsorbing() { return f_19804_.m_135370_(STATE) == ABSORBING; }
    public int getAnimationTicks() { return f_19804_.m_135370_(AGE); }
    public int getBloomAnimationTicks() {
        int s = f_19804_.m_135370_(STATE);
        // While BLOOMING this counts up with AGE until RIPE takes over at 60. RIPE and HARVESTED
        // stay pinned at that final 60, and earlier states give 0.
        return s == BLOOMING ? f_19804_.m_135370_(AGE) : s == RIPE || s == HARVESTED ? 60 : 0;
    }
    /**
     * Gives one distinct value per animation phase: 0 idle, 1 blooming, 2 absorbing.
     */
    public long animationIdentity() { return isAbsorbing() ? 2 : isBlooming() ? 1 : 0; }
    public float getMatureProgress() { return f_19804_.m_135370_(MATURITY); }
    /**
     * For example, an AGE of 30 gives 0.5. The value is capped at 1 because absorption finishes at
     * 60 ticks.
     */
    public float getAbsorptionProgress() { return isAbsorbing() ? Math.min(1f, getAnimationTicks() / 60f) : 0f; }

    /**
     * Every state change resets AGE, so the 60-tick timers for manifesting, blooming and absorbing
     * each count from zero.
     */
    private void state(int state) { f_19804_.m_135381_(STATE, state); f_19804_.m_135381_(AGE, 0); }
    void configure(ServerPlayer player, UUID source) {
        f_19804_.m_135381_(SOURCE, Optional.of(source)); f_19804_.m_135381_(OWNER, Optional.of(player.m_20148_())); configured = true;
    }

    /**
     * Rejects any dimension other than Level.f_46428_, non-finite coordinates, and heights within
     * one block of the bottom of the build range or at or above its top. It then checks the anchor
     * block and requires a non-empty collision shape just below the point.
     */
    public static boolean validPlacement(ServerLevel level, Vec3 at, @Nullable Entity context) {
        if (!level.m_46472_().equals(Level.f_46428_) || !Double.isFinite(at.f_82479_) || !Double.isFinite(at.f_82480_)
            || !Double.isFinite(at.f_82481_) || at.f_82480_ < level.m_141937_() + 1 || at.f_82480_ >= level.m_151558_()) return false;
        var anchor = BlockPos.m_274446_(at);
        if (!level.m_6857_().m_61937_(anchor) || !level.m_46805_(anchor)) return false;
        // The 0.05 drop makes a point lying exactly on a top face probe the supporting block. For
        // example, y 64.0 samples y 63.95, which is block 63.
        var below = BlockPos.m_274446_(at.m_82520_(0, -0.05, 0));
        var state = level.m_8055_(below);
        return !state.m_60812_(level, below).m_83281_();
    }

    // Checks every chunk column the box touches.
    private static boolean loaded(ServerLevel level, AABB box) {
        // Floor before the shift so negative coordinates round down to chunk indices. For example,
        // -0.5 floors to -1, which shifts to chunk -1. Each chunk is probed at its origin corner
        // at the box's minimum y.
        for (int x = (int) Math.floor(box.f_82288_) >> 4; x <= (int) Math.floor(box.f_82291_) >> 4; x++)
            for (int z = (int) Math.floor(box.f_82290_) >> 4; z <= (int) Math.floor(box.f_82293_) >> 4; z++)
                if (!level.m_46805_(new BlockPos(x << 4, (int) box.f_82289_, z << 4))) return false;
        return true;
    }

    /**
     * Walks the look vector in one-block segments out to 48 blocks, ignoring fluids. Each segment
     * is checked for loaded chunks before the clip, so the ray stops at unloaded terrain and
     * returns null. It returns the first block hit.
     */
    @Nullable private static BlockHitResult aimedSupport(ServerPlayer player) {
        Vec3 start = player.m_146892_();
        Vec3 previous = start;
        for (int step = 1; step <= (int) Math.ceil(48); step++) {
            Vec3 next = start.m_82549_(player.m_20154_().m_82490_(Math.min(step, 48)));
            if (!loaded(player.m_284548_(), new AABB(previous, next))) return null;
            var hit = player.m_284548_().m_45547_(new ClipContext(previous, next, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
            if (hit.m_6662_() == HitResult.Type.BLOCK) return hit;
            previous = next;
        }
        return null;
    }

    /**
     * Fails without side effects unless the player is a source's jinchuriki, no tree is recorded,
     * and no fruit has been harvested. The tree is configured before reservation so reserveTree
     * records its UUID and position, and the tree's first tick can then find itself in
     * registeredHere.
     */
    public static boolean manifest(ServerPlayer player) {
        UUID source = TenTailsSourceState.sourceForJinchuriki(player);
        if (source == null || !player.m_284548_().m_46472_().equals(Level.f_46428_)) return false;
        var level = player.m_284548_();
        CompoundTag state = TenTailsSourceState.read(level, source);
        if (state.m_128403_("Tree") || state.m_128471_("FruitHarvested")) return false;
        BlockHitResult hit = aimedSupport(player);
        if (hit == null) return false;
        var below = hit.m_82425_();
        var shape = level.m_8055_(below).m_60812_(level, below);
        if (shape.m_83281_()) return false;
        // Centres the tree on the block and sits it on the shape's top. For example, a half-height
        // shape at block y 63 gives y 63.5.
        Vec3 at = new Vec3(below.m_123341_() + .5, below.m_123342_() + shape.m_83297_(Direction.Axis.Y), below.m_123343_() + .5);
        if (!validPlacement(level, at, null)) return false;
        GodTreeEntity tree = GaldeTra.GOD_TREE.get().m_20615_(level);
        if (tree == null) return false;
        tree.m_146884_(at);
        tree.configure(player, source);
        if (!TenTailsSourceState.reserveTree(player, tree.m_20148_(), level.m_46472_(), tree.m_20183_())) {
            tree.m_146870_();
            return false;
        }
        // A failed spawn cancels the reservation it just made, so the source record never points
        // at a tree that does not exist.
        if (!level.m_7967_(tree)) {
            TenTailsSourceState.cancelTree(level, source, tree.m_20148_());
            tree.m_146870_();
            return false;
        }
        level.m_5594_(null, tree.m_20183_(), SoundEvents.f_11894_, SoundSource.PLAYERS, 4, .5f);
        tree.chakraPulse(level, 72);
        return true;
    }

    @Override public void m_8119_() {
        super.m_8119_();
        // Velocity is zeroed every tick so the position matches the TreePos that registeredHere
        // compares against.
        m_20256_(Vec3.f_82478_);
        if (!(m_9236_() instanceof ServerLevel level)) return;
        // The tree removes itself directly through the superclass, bypassing this class's own
        // removal override, so it does not cancel the source's record.
        if (!configured || getSourceUUID() == null || !registeredHere(level)) {
            clearRoots();
            super.m_142687_(RemovalReason.DISCARDED);
            return;
        }
        var state = TenTailsSourceState.read(level, getSourceUUID());
        UUID sourceOwner = TenTailsSourceState.owner(level, getSourceUUID());
        // Ownership follows the source's current owner, so targeting and the ring visual switch
        // when the source changes hands.
        if (sourceOwner != null && !sourceOwner.equals(m_21805_())) f_19804_.m_135381_(OWNER, Optional.of(sourceOwner));
        int age = getAnimationTicks() + 1;
        f_19804_.m_135381_(AGE, age);
        if (isAbsorbing()) { tickAbsorption(level); return; }
        if (isManifesting()) {
            if (age % 5 == 0) chakraPulse(level, 12);
            // Manifesting lasts 60 ticks and pulses every 5, then growth begins with AGE reset to
            // 0.
            if (age >= 60) state(GROWING);
            return;
        }
        long elapsed = Math.max(0, level.m_7654_().m_129783_().m_46467_() - state.m_128454_("ManifestedAt"));
        if (f_19797_ % 20 == 0)
            f_19804_.m_135381_(MATURITY, (float) Math.min(1, Math.min(elapsed / 6000d, state.m_128454_("AbsorbedChakra") / 10000d)));
        // A harvested record overrides every other state. Blooming needs both 6000 elapsed ticks
        // and 10000 chakra, and then takes 60 more ticks of AGE to reach RIPE.
        if (state.m_128471_("FruitHarvested")) {
            if (f_19804_.m_135370_(STATE) != HARVESTED) state(HARVESTED);
        } else if (elapsed >= 6000 && state.m_128454_("AbsorbedChakra") >= 10000) {
            if (f_19804_.m_135370_(STATE) == GROWING) {
                state(BLOOMING);
                m_5496_(SoundEvents.f_144243_, 3, .5f);
            } else if (f_19804_.m_135370_(STATE) == BLOOMING && age >= 60) state(RIPE);
        }
        if (isBlooming() && f_19797_ % 10 == 0) {
            level.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + 3.2, m_20189_(), isFruitReady() ? 8 : 2,
                .8, .5, .8, .02);
            if (isFruitReady()) level.m_8767_(ParticleTypes.f_175833_, m_20185_(),
                m_20186_() + 8, m_20189_(), 12, 8, 2, 8, .015);
        }
        // Drops ids whose entity is gone, is not a root, or has been removed, so the size check
        // below counts only live roots.
        roots.removeIf(id -> {
            Entity entity = level.m_8791_(id);
            return !(entity instanceof GodTreeRootEntity root) || root.m_213877_();
        });
        if (rootRetry > 0) rootRetry--;
        if (f_19797_ % 40 == 0 && rootRetry == 0 && roots.size() < 3) growRoots(level);
    }

    /**
     * Fails whenever the owner cannot be resolved, is dead, or is in another level, which stops
     * rooting and draining while the owner is offline. The target must be within 32 blocks
     * (squared distance at most 1024) and must count as the owner's enemy.
     */
    boolean validTarget(LivingEntity target) {
        LivingEntity owner = m_269323_();
        return owner != null && owner.m_6084_() && owner.m_9236_() == m_9236_() && target != owner
            && !(target instanceof GodTreeRootEntity) && !(target instanceof TenTailsTendrilEntity) && target.m_6084_()
            && !target.m_5833_() && target.m_20280_(this) <= 32 * 32 && CanonJutsuEvents.enemy(owner, target);
    }

    /**
     * Scans nearest-first inside a box 32 blocks out horizontally and 8 vertically, adding roots
     * until three are alive.
     */
    private void growRoots(ServerLevel level) {
        var candidates = level.m_6443_(LivingEntity.class, m_20191_().m_82377_(32, 8, 32),
            target -> validTarget(target) && GodTreeRootEntity.canCapture(target));
        candidates.sort(Comparator.comparingDouble(this::m_20280_));
        for (LivingEntity target : candidates) {
            if (roots.size() >= 3) break;
            Vec3 direction = target.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1).m_82541_();
            // The root starts toward the target at 40% of the distance, capped at 8 blocks. For
            // example, 10 blocks gives 4, and 30 blocks gives 8.
            Vec3 start = m_20182_().m_82549_(direction.m_82490_(Math.min(8, m_20270_(target) * .4)));
            // Starting 3 blocks above the target's feet, the position is stepped down one block
            // per pass for at most 12 blocks. It stops at unloaded blocks, and accepts the first
            // non-empty collision shape with an empty fluid state, placing the root 0.35 above its
            // top.
            var below = BlockPos.m_274561_(start.f_82479_, target.m_20186_() + 3, start.f_82481_).m_122032_();
            boolean found = false;
            for (int i = 0; i < 12 && level.m_46805_(below); i++) {
                var state = level.m_8055_(below);
                var shape = state.m_60812_(level, below);
                if (!shape.m_83281_() && state.m_60819_().m_76178_()) {
                    start = new Vec3(start.f_82479_, below.m_123342_() + shape.m_83297_(Direction.Axis.Y) + .35, start.f_82481_);
                    found = true;
                    break;
                }
                below.m_122173_(Direction.DOWN);
            }
            if (!found || !TenTailsGrabs.clearLine(level, this, start, target.m_20191_().m_82399_())) continue;
            GodTreeRootEntity root = GaldeTra.GOD_TREE_ROOT.get().m_20615_(level);
            if (root == null) continue;
            root.configure(this, target, start);
            // Only a root that actually entered the level is tracked and reserved on the target; a
            // root that failed to spawn is discarded.
            if (level.m_7967_(root)) { roots.add(root.m_20148_()); GodTreeRootEntity.reserve(root, target); }
            else root.m_146870_();
        }
        // The cooldown is set even when nothing spawned, so a failed search is not repeated every
        // tick.
        rootRetry = 40;
    }

    /**
     * Takes up to 20 from the target's chakra bar and measures the actual drop, so only chakra
     * really lost is credited. It then deals 1 damage sourced from the tree and owner. A target
     * with no bar that is not a player is credited 20 per health point lost; for example, 1 damage
     * gives 20. A player without a bar gives 0.
     */
    public long absorbChakra(LivingEntity target) {
        if (!(m_9236_() instanceof ServerLevel level) || !registeredHere(level) || !validTarget(target) || isAbsorbing()) return 0;
        var bar = NormalChakra.get(target);
        int before = bar == null ? 0 : Math.max(0, bar.get());
        if (bar != null) bar.set(before - Math.min(before, 20));
        long received = bar == null ? 0 : Math.max(0, before - bar.get());
        float health = target.m_21223_();
        target.m_6469_(m_269291_().m_269104_(this, m_269323_()), 1);
        if (bar == null && !(target instanceof Player)) received = (long) (Math.max(0, health - target.m_21223_()) * 20.0);
        if (received > 0) TenTailsSourceState.addMaturation(level, getSourceUUID(), m_20148_(), received);
        return received;
    }

    @Override public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (!(player instanceof ServerPlayer server)) return InteractionResult.m_19078_(m_9236_().f_46443_);
        // A squared distance over 64 means the player is more than 8 blocks away.
        if (!registeredHere(server.m_284548_()) || player.m_20280_(this) > 64 || !player.m_6084_() || player.m_5833_() || isAbsorbing())
            return InteractionResult.FAIL;
        if (player.m_6144_()) {
            // Only the main hand donates, so one interaction firing for both hands offers chakra
            // once, while both hands still consume it.
            if (hand == InteractionHand.MAIN_HAND) donateChakra(server);
            return InteractionResult.CONSUME;
        }
        if (!isFruitReady()) {
            CompoundTag state = TenTailsSourceState.read(server.m_284548_(), getSourceUUID());
            long remaining = Math.max(0, 6000 - (server.m_20194_().m_129783_().m_46467_()
                - state.m_128454_("ManifestedAt")));
            server.m_5661_(Component.m_237113_(state.m_128471_("FruitHarvested")
                ? "This Shinju has already yielded its only Chakra Fruit."
                : isBlooming() ? "The Chakra Fruit is blooming. It will be ready shortly."
                : "Shinju: " + (remaining + 19) / 20 + "s remaining, chakra "
                    + Math.min(10000, Math.max(0, state.m_128454_("AbsorbedChakra")))
                    + "/10000. Sneak + right-click to offer all your current chakra, up to what the tree still needs."), true);
            return InteractionResult.CONSUME;
        }
        // Per the message, a negative result here means the inventory has no free room.
        if (server.m_150109_().m_36062_() < 0) {
            server.m_5661_(Component.m_237113_("Make room in your inventory to harvest the Chakra Fruit."), true);
            return InteractionResult.FAIL;
        }
        // The source record rechecks the 6000-tick and 10000-chakra thresholds; the fruit is
        // delivered and the state is set only after that succeeds.
        if (!TenTailsSourceState.harvestFruit(server, getSourceUUID(), m_20148_(), 6000, 10000))
            return InteractionResult.FAIL;
        TenTailsSourceState.deliverFruit(server, getSourceUUID());
        server.f_36095_.m_38946_();
        state(HARVESTED);
        m_5496_(SoundEvents.f_144243_, 2, .8f);
        return InteractionResult.CONSUME;
    }

    /**
     * Checks run in this order: manifesting, already harvested, chakra already full, the
     * per-player cooldown, then an empty bar. Each of these returns early, and only the cooldown
     * does so silently.
     */
    private void donateChakra(ServerPlayer player) {
        CompoundTag state = TenTailsSourceState.read(player.m_284548_(), getSourceUUID());
        if (isManifesting()) {
            player.m_5661_(Component.m_237113_("Let the God Tree finish manifesting before offering chakra."), true);
            return;
        }
        if (state.m_128471_("FruitHarvested")) {
            player.m_5661_(Component.m_237113_("This Shinju has already yielded its only Chakra Fruit."), true);
            return;
        }
        // A negative stored value counts as 0, so needed stays between 0 and 10000.
        long needed = Math.max(0, 10000 - Math.max(0, state.m_128454_("AbsorbedChakra")));
        if (needed == 0) {
            player.m_5661_(Component.m_237113_("The God Tree has enough chakra. Its fruit still needs the maturation time and blooming sequence."), true);
            return;
        }
        long now = player.m_20194_().m_129783_().m_46467_();
        String cooldown = "galdetra:god_tree_donation_ready";
        if (player.getPersistentData().m_128454_(cooldown) > now) return;
        var bar = NormalChakra.get(player);
        if (bar == null || bar.get() <= 0) {
            player.m_5661_(Component.m_237113_("Charge chakra first, then sneak + right-click the God Tree to offer it."), true);
            return;
        }
        int before = bar.get();
        // For example, 3000 needed against a bar of 5000 offers 3000 and leaves 2000.
        int amount = (int) Math.min(needed, before);
        bar.set(before - amount);
        int spent = Math.max(0, before - bar.get());
        if (spent == 0) return;
        long stored = TenTailsSourceState.addMaturation(player.m_284548_(), getSourceUUID(), m_20148_(), spent);
        // The cooldown is stored in the player's persistent data as a game time 10 ticks ahead, so
        // it holds across trees.
        player.getPersistentData().m_128356_(cooldown, now + 10);
        // Maturity is refreshed right away from the stored total that addMaturation returns,
        // instead of waiting for the tick's 20-tick refresh.
        f_19804_.m_135381_(MATURITY, (float) Math.min(1, Math.min(
            Math.max(0, now - state.m_128454_("ManifestedAt")) / 6000d, stored / 10000d)));
        JutsuVisuals.send(player, JutsuVisuals.Shape.LINE, player.m_146892_().m_82520_(0, -.4, 0),
            m_20182_().m_82520_(0, 2, 0), 0xB56CFC, .14, 10);
        player.m_284548_().m_8767_(ParticleTypes.f_123809_, m_20185_(), m_20186_() + 2, m_20189_(), 12, .8, 1, .8, .15);
        m_5496_(SoundEvents.f_11736_, .5f, 1.5f);
        player.m_5661_(Component.m_237113_("Offered " + spent + " chakra. Shinju chakra: "
            + Math.min(stored, 10000) + "/10000."), true);
    }

    /**
     * The player must be in the same level, within 24 blocks, be this source's jinchuriki, and
     * have a clear line to a point 3 blocks above the base. Roots are released before the state
     * switches.
     */
    public boolean beginAbsorption(ServerPlayer player) {
        if (!(m_9236_() instanceof ServerLevel level) || !registeredHere(level) || isAbsorbing() || isManifesting()
            || player.m_9236_() != m_9236_() || player.m_20280_(this) > 24 * 24
            || !Objects.equals(getSourceUUID(), TenTailsSourceState.sourceForJinchuriki(player))
            || !TenTailsGrabs.clearLine(level, player, player.m_146892_(), m_20182_().m_82520_(0, 3, 0))) return false;
        absorber = player.m_20148_();
        clearRoots();
        state(ABSORBING);
        m_5496_(SoundEvents.f_11738_, 3, .5f);
        return true;
    }

    /**
     * Any lapse in the start conditions returns the tree to GROWING. At 60 ticks absorbTree
     * decides the outcome: success restores the player and removes the tree, and failure falls
     * back to GROWING.
     */
    private void tickAbsorption(ServerLevel level) {
        var player = absorber == null ? null : level.m_7654_().m_6846_().m_11259_(absorber);
        if (player == null || !player.m_6084_() || player.m_9236_() != level || player.m_20280_(this) > 24 * 24
            || !Objects.equals(getSourceUUID(), TenTailsSourceState.sourceForJinchuriki(player))) {
            absorber = null; state(GROWING); return;
        }
        if (getAnimationTicks() % 3 == 0) {
            Vec3 start = m_20182_().m_82520_(0, 8, 0), end = player.m_20191_().m_82399_();
            // The line is re-sent every 3 ticks under an id derived from this entity's id.
            JutsuVisuals.refresh(player, JutsuVisuals.Shape.LINE, start, end, 0xB12650, 1.2f, 6, m_19879_() ^ 0x4A000000);
            level.m_8767_(ParticleTypes.f_123789_, end.f_82479_, end.f_82480_, end.f_82481_, 12, .5, .8, .5, .12);
        }
        if (getAnimationTicks() >= 60) {
            if (TenTailsSourceState.absorbTree(player, getSourceUUID(), m_20148_())) {
                GodTreeAbilities.restoreAbsorbed(player);
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 3, .5f);
                m_146870_();
            } else { absorber = null; state(GROWING); }
        }
    }

    /**
     * Spreads dust 8 blocks horizontally and 4 vertically around a point 4 above the base. The
     * ring visual is sent only to an online owner.
     */
    private void chakraPulse(ServerLevel level, int count) {
        level.m_8767_(new DustParticleOptions(new Vector3f(.55f, .015f, .08f), 2), m_20185_(), m_20186_() + 4, m_20189_(),
            count, 8, 4, 8, .04);
        LivingEntity owner = m_269323_();
        if (owner != null) JutsuVisuals.send(owner, JutsuVisuals.Shape.RING, m_20182_().m_82520_(0, .3, 0),
            m_20182_().m_82520_(0, .4, 0), 0x7E153C, 12, 14);
    }

    /**
     * Releases each root still found in the level, then forgets every id, including roots that
     * could not be found.
     */
    private void clearRoots() {
        if (m_9236_() instanceof ServerLevel level)
            for (UUID id : List.copyOf(roots))
                if (level.m_8791_(id) instanceof GodTreeRootEntity root) root.release();
        roots.clear();
    }

    /**
     * Passes only if the level resolves this UUID to this same object, the source record still
     * validates this tree, and the stored dimension and packed block position equal the current
     * ones.
     */
    private boolean registeredHere(ServerLevel level) {
        if (getSourceUUID() == null || level.m_8791_(m_20148_()) != this
            || !TenTailsSourceState.treeValid(level, getSourceUUID(), m_20148_())) return false;
        var state = TenTailsSourceState.read(level, getSourceUUID());
        return level.m_46472_().m_135782_().toString().equals(state.m_128461_("TreeDimension"))
            && state.m_128454_("TreePos") == m_20183_().m_121878_();
    }

    @Override public void m_142687_(RemovalReason reason) {
        if (!m_9236_().f_46443_) {
            clearRoots();
            // The reservation is cancelled only while this tree is still the registered one, so
            // removing a stale duplicate cannot cancel the valid tree's record.
            if (reason.m_146965_() && registeredHere((ServerLevel) m_9236_()))
                TenTailsSourceState.cancelTree((ServerLevel) m_9236_(), getSourceUUID(), m_20148_());
        }
        super.m_142687_(reason);
    }

    @Override protected void m_7380_(CompoundTag tag) {
        if (getSourceUUID() != null) tag.m_128362_("ShinjuSource", getSourceUUID());
        if (m_21805_() != null) tag.m_128362_("ShinjuOwner", m_21805_());
        // The absorber is not saved; see the load mapping below.
        tag.m_128405_("ShinjuState", f_19804_.m_135370_(STATE));
        tag.m_128405_("ShinjuAnimationTicks", getAnimationTicks());
        tag.m_128350_("ShinjuMaturity", getMatureProgress());
    }

    @Override protected void m_7378_(CompoundTag tag) {
        f_19804_.m_135381_(SOURCE, tag.m_128403_("ShinjuSource") ? Optional.of(tag.m_128342_("ShinjuSource")) : Optional.empty());
        f_19804_.m_135381_(OWNER, tag.m_128403_("ShinjuOwner") ? Optional.of(tag.m_128342_("ShinjuOwner")) : Optional.empty());
        int saved = tag.m_128451_("ShinjuState");
        // An absorption in progress is not resumed after loading.
        int state = saved == ABSORBING ? GROWING : Mth.m_14045_(saved, MANIFESTING, HARVESTED);
        f_19804_.m_135381_(STATE, state); f_19804_.m_135381_(AGE, Math.max(0, tag.m_128451_("ShinjuAnimationTicks")));
        f_19804_.m_135381_(MATURITY, Mth.m_14036_(tag.m_128457_("ShinjuMaturity"), 0f, 1f));
        configured = getSourceUUID() != null;
    }

    /**
     * Every damage attempt is refused.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override public void m_5997_(double x, double y, double z) {}
    @Override public boolean m_5829_() { return true; }
    @Override public boolean m_6087_() { return true; }
    @Override public boolean m_6072_() { return false; }
    /**
     * A fixed box 64 wide and 72 tall rising from the base; for example, a base at y 70 spans y 70
     * to 142.
     */
    @Override public AABB m_6921_() {
        return new AABB(m_20185_() - 32, m_20186_(), m_20189_() - 32, m_20185_() + 32, m_20186_() + 72, m_20189_() + 32);
    }
    /**
     * The client-side spawn packet is built through NetworkHooks.
     */
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single GodTreeAnimationController reads the phase getters above.
        controllers.add(new GodTreeAnimationController(this));
    }
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
