/*
 * Runs a summoned minion tied by UUID to a TenTailsFirstFormEntity. configure reserves a slot
 * through TenTailsFission and records the parent in synced data, and each server tick rechecks
 * that reservation, the expiry time and the parent's state, disintegrating the entity when any
 * check fails. Combat runs through one goal that calls combatTick, which picks a Kind-specific
 * move and starts it with begin. tickAction then advances that move tick by tick through the
 * synced ACTION and ACTION_TICKS values until cancelAction returns it to IDLE. Targeting,
 * alliances, team and friendly damage defer to the parent, so the minion only fights what its
 * parent may fight. Empowerment is a synced countdown that shortens cooldowns through interval and
 * adds a speed modifier.
 */
package com.galdetra;

import java.util.EnumSet;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.minecraftforge.common.util.ITeleporter;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class TenTailsFissionEntity extends Monster implements GeoEntity, OwnableEntity {
    /**
     * Holds the Kind ordinal, and getKind indexes Kind.values() with it, so the order of the Kind
     * constants must not change.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.m_135353_(TenTailsFissionEntity.class,
            EntityDataSerializers.f_135028_);
    /**
     * Action ordinal of the move in progress, read back through Action.values(); IDLE (ordinal 0)
     * means no move.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.m_135353_(TenTailsFissionEntity.class,
            EntityDataSerializers.f_135028_);
    /**
     * Ticks elapsed since begin, incremented once per tickAction call and reset to 0 by begin and
     * cancelAction.
     */
    private static final EntityDataAccessor<Integer> ACTION_TICKS = SynchedEntityData.m_135353_(TenTailsFissionEntity.class,
            EntityDataSerializers.f_135028_);

    /**
     * Remaining empowerment ticks, capped at 120 by empower and by loading; zero means not
     * empowered.
     */
    private static final EntityDataAccessor<Integer> EMPOWERED = SynchedEntityData
            .m_135353_(TenTailsFissionEntity.class, EntityDataSerializers.f_135028_);
    /**
     * UUID of the owning boss, empty until configure succeeds or a save with a parent is loaded.
     */
    private static final EntityDataAccessor<java.util.Optional<UUID>> PARENT = SynchedEntityData
            .m_135353_(TenTailsFissionEntity.class, EntityDataSerializers.f_135041_);
    /**
     * A fixed id lets updateSpeedBuff test for, add and remove exactly one copy of the modifier.
     */
    private static final UUID SPEED_BUFF_ID = UUID.fromString("c201cd67-c456-4f1b-a41a-f8a7213dac6b");
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    private enum Action {
        IDLE, POUNCE, SLAM, SPIT, MELEE
    }

    /**
     * Both cooldowns count down by one per server tick in m_8119_; a move may start only when its
     * cooldown is 0.
     */
    private int attackCooldown;
    private int specialCooldown;
    /**
     * Consecutive server ticks with a parent UUID but no resolvable parent; 200 of them
     * disintegrate the entity.
     */
    private int missingParentTicks;

    /**
     * Target UUID fixed when a move begins; if the current target differs, tickAction cancels the
     * move.
     */
    private UUID actionTarget;
    /**
     * Aim point frozen when a pounce or spit begins, so the leap or shot goes where the target
     * was, not where it has moved since.
     */
    private Vec3 capturedAim = Vec3.f_82478_;
    private boolean pounceHit;
    /**
     * Not saved, so after a load the registry check in m_8119_ runs on the first tick again, then
     * only every 20 ticks.
     */
    private boolean ownershipValidated;
    /**
     * Game-time deadline set by configure; once the game time reaches it, the next server tick
     * disintegrates the entity.
     */
    private long expiresAt;

    public TenTailsFissionEntity(EntityType<? extends TenTailsFissionEntity> type, Level level, Kind kind) {
        // The super constructor registers the synced fields with defaults through m_8097_, so KIND
        // must be set after it.
        super(type, level);
        this.f_19804_.m_135381_(KIND, kind.ordinal());
        this.f_21364_ = 0;
        m_274367_(1.0F);
        m_21530_();
    }

    /**
     * Values branch on Kind: BRUTE gets 75 on the second attribute, 8 on the third, 0.21 on the
     * fourth and 0.8 on the last; CRAWLER is fastest at 0.36; SPITTER gets 40 on the second
     * attribute.
     */
    public static AttributeSupplier.Builder createAttributes(Kind kind) {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(Attributes.f_22276_, kind == Kind.BRUTE ? 75.0D : kind == Kind.SPITTER ? 40.0D : 30.0D)
                .m_22268_(Attributes.f_22281_, kind == Kind.BRUTE ? 8.0D : 4.0D)
                .m_22268_(Attributes.f_22279_, kind == Kind.CRAWLER ? 0.36D : kind == Kind.BRUTE ? 0.21D : 0.28D)
                .m_22268_(Attributes.f_22278_, kind == Kind.BRUTE ? 0.8D : 0.0D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(KIND, 0);
        this.f_19804_.m_135372_(ACTION, 0);
        this.f_19804_.m_135372_(ACTION_TICKS, 0);
        this.f_19804_.m_135372_(EMPOWERED, 0);
        this.f_19804_.m_135372_(PARENT, java.util.Optional.empty());
    }

    public Kind getKind() {
        return Kind.values()[this.f_19804_.m_135370_(KIND)];
    }

    private Action action() {
        return Action.values()[this.f_19804_.m_135370_(ACTION)];
    }

    @Override
    public UUID m_21805_() {
        return this.f_19804_.m_135370_(PARENT).orElse(null);
    }

    /**
     * Resolves the UUID only on a ServerLevel; it returns null when no UUID is set, on a client
     * level, or when the UUID finds nothing or a non-boss entity.
     */
    public TenTailsFirstFormEntity getOwner() {
        return m_21805_() != null && m_9236_() instanceof ServerLevel level
                && level.m_8791_(m_21805_()) instanceof TenTailsFirstFormEntity boss ? boss : null;
    }

    /**
     * Returns false on the f_46443_ side, for a boss in another level, or for an incapacitated
     * boss. A second call is idempotent: it succeeds only for the same boss while TenTailsFission
     * still has this entity registered.
     */
    public boolean configure(TenTailsFirstFormEntity boss) {
        if (m_9236_().f_46443_ || boss.m_9236_() != m_9236_() || boss.isIncapacitated())
            return false;
        if (m_21805_() != null)
            return m_21805_().equals(boss.m_20148_()) && TenTailsFission.registered(this);
        // The lifetime is 12000 game ticks from now; for example, a call at game time 1000 expires
        // at 13000.
        this.expiresAt = m_9236_().m_46467_() + 12000L;
        if (!TenTailsFission.reserve(this, boss, expiresAt))
            return false;
        // PARENT is written only after a successful reservation; a failed one leaves it empty, and
        // the next server tick disintegrates the entity.
        this.f_19804_.m_135381_(PARENT, java.util.Optional.of(boss.m_20148_()));
        return true;
    }

    public int getEmpowermentTicks() {
        return this.f_19804_.m_135370_(EMPOWERED);
    }

    public boolean isEmpowered() {
        return getEmpowermentTicks() > 0;
    }

    public int getAttackCooldown() {
        return attackCooldown;
    }

    public int getCombatActionTicks() {
        return this.f_19804_.m_135370_(ACTION_TICKS);
    }

    private void setCombatActionTicks(int ticks) {
        this.f_19804_.m_135381_(ACTION_TICKS, ticks);
    }

    public String getCombatAnimation() {
        return switch (action()) {
            case POUNCE -> "pounce";
            case SLAM -> "slam";
            case SPIT -> "spit";
            case MELEE -> "attack";
            // With no move running, a horizontal motion value above 1.0E-4 picks the walk clip;
            // anything slower picks idle.
            case IDLE -> m_20184_().m_165925_() > 1.0E-4D ? "walk" : "idle";
        };
    }

    /**
     * Keeps the larger of the current and the requested time, capped at 120. For example, 50 left
     * and a request for 200 gives 120, while 100 left and a request for 30 keeps 100.
     */
    public void empower(int ticks) {
        if (m_9236_().f_46443_ || !m_6084_())
            return;
        this.f_19804_.m_135381_(EMPOWERED, Math.max(getEmpowermentTicks(), Math.min(120, ticks)));
        updateSpeedBuff();
    }

    /**
     * Adds the modifier only when it is absent and removes it once empowerment ends. MULTIPLY_BASE
     * 0.25 adds a quarter of the base, so a crawler's 0.36 becomes 0.45.
     */
    private void updateSpeedBuff() {
        AttributeInstance speed = m_21051_(Attributes.f_22279_);
        if (speed == null)
            return;
        if (isEmpowered() && speed.m_22111_(SPEED_BUFF_ID) == null)
            speed.m_22118_(new AttributeModifier(SPEED_BUFF_ID, "Ten-Tails command", 0.25D,
                    AttributeModifier.Operation.MULTIPLY_BASE));
        else if (!isEmpowered())
            speed.m_22120_(SPEED_BUFF_ID);
    }

    /**
     * Empowered cooldowns shrink by a factor of 1.15, rounded up and never below 1: 40 becomes 35,
     * 120 becomes 105, 180 becomes 157 and 20 becomes 18.
     */
    private int interval(int normal) {
        return isEmpowered() ? Math.max(1, (int) Math.ceil(normal / 1.15D)) : normal;
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // The combat goal claims MOVE, LOOK and JUMP, so the look goals at priorities 3 and 4
        // yield to it while it runs.
        this.f_21345_.m_25352_(1, new Goal() {
            {
                m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
            }

            public boolean m_8036_() {
                // Stays active while a target exists or a move is still in progress; combatTick
                // itself cancels the move if the target is gone.
                return TenTailsFissionEntity.this.m_5448_() != null || action() != Action.IDLE;
            }

            public boolean m_183429_() {
                return true;
            }

            public void m_8037_() {
                combatTick();
            }

            public void m_8041_() {
                // Stopping navigation on goal exit prevents a leftover retreat or circling path
                // from being walked with no target.
                TenTailsFissionEntity.this.m_21573_().m_26573_();
            }
        });
        this.f_21345_.m_25352_(3, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.f_21345_.m_25352_(4, new RandomLookAroundGoal(this));
        // Players are checked at a higher target priority than other living entities, and both
        // searches pass through m_6779_.
        this.f_21346_.m_25352_(1,
                new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false, this::m_6779_));
        this.f_21346_.m_25352_(2,
                new NearestAttackableTargetGoal<>(this, LivingEntity.class, 20, true, false, this::m_6779_));
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        TenTailsFirstFormEntity parent = getOwner();
        return target != null && parent != null && !parent.isIncapacitated() && target != parent
                && !(target instanceof TenTailsFissionEntity)
                && (!(target instanceof Player player) || !TenTailsGrabs.isGrabbed(player))
                && super.m_6779_(target) && parent.m_6779_(target) && target.m_20280_(parent) <= 4096.0D;
    }

    @Override
    public boolean m_6549_(EntityType<?> type) {
        return true;
    }

    @Override
    public void m_6710_(LivingEntity target) {
        // Any target that fails m_6779_ is replaced with null, so the minion's target cannot be
        // set to an invalid entity; null still clears the target.
        super.m_6710_(target == null || m_6779_(target) ? target : null);
    }

    @Override
    public boolean m_7307_(Entity other) {
        if (other == null)
            return false;
        // Other fissions and the parent, matched by UUID, count as allies even when the parent is
        // not loaded; otherwise the minion's own alliances or the parent's apply.
        if (other == this || other instanceof TenTailsFissionEntity
                || m_21805_() != null && m_21805_().equals(other.m_20148_()))
            return true;
        TenTailsFirstFormEntity parent = getOwner();
        return super.m_7307_(other) || parent != null && parent.m_7307_(other);
    }

    @Override
    public Team m_5647_() {
        TenTailsFirstFormEntity parent = getOwner();
        // Uses the parent's team whenever the parent resolves, so team checks follow the boss.
        return parent != null ? parent.m_5647_() : super.m_5647_();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        Entity owner = source.m_7639_();
        // Damage whose m_7639_ source is a fission or the parent is refused outright and returns
        // false.
        if (owner != null && (owner instanceof TenTailsFissionEntity
                || m_21805_() != null && m_21805_().equals(owner.m_20148_())))
            return false;
        return super.m_6469_(source, amount);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Melee only lands on a valid living target with no cooldown running.
        if (!(target instanceof LivingEntity living) || !m_6779_(living) || attackCooldown > 0)
            return false;
        boolean hit = super.m_7327_(target);
        // The cooldown restarts even when the hit fails: 40 ticks for BRUTE and 20 for the others,
        // shortened by interval when empowered.
        attackCooldown = interval(getKind() == Kind.BRUTE ? 40 : 20);
        return hit;
    }

    private void combatTick() {
        LivingEntity target = m_5448_();
        // Losing or invalidating the target aborts any move and clears the target before anything
        // else runs.
        if (target == null || !m_6779_(target)) {
            cancelAction();
            m_6710_(null);
            return;
        }

        m_21563_().m_24960_(target, 30, 30);
        // A move in progress takes over the whole tick, so a new move never starts on top of one.
        if (action() != Action.IDLE) {
            tickAction(target);
            return;
        }

        double distance = m_20270_(target);
        // A spitter keeps its distance and never melees: it retreats inside 10, approaches beyond
        // 16 and stands still between those two distances.
        if (getKind() == Kind.SPITTER) {
            if (distance < 10.0D) {
                if (f_19797_ % 10 == 0) {
                    // The retreat point is 6 units straight away from the target on the horizontal
                    // plane, with the vertical difference zeroed before normalizing.
                    Vec3 retreat = m_20182_().m_82549_(m_20182_().m_82546_(target.m_20182_())
                            .m_82542_(1.0D, 0.0D, 1.0D).m_82541_().m_82490_(6.0D));
                    m_21573_().m_26519_(retreat.f_82479_, retreat.f_82480_, retreat.f_82481_, 1.15D);
                }
            } else if (distance > 16.0D) {
                if (f_19797_ % 10 == 0)
                    m_21573_().m_5624_(target, 1.0D);
            } else
                m_21573_().m_26573_();
            // It spits at up to 22 with no attack cooldown, and only when m_142582_ passes for the
            // target.
            if (distance <= 22.0D && attackCooldown == 0 && m_142582_(target)) {
                capturedAim = target.m_146892_();
                begin(Action.SPIT, target);
            }
            return;
        }

        // A crawler pounces from 3 to 7 away when grounded per m_20096_, with the target visible
        // and the special cooldown at zero.
        if (getKind() == Kind.CRAWLER && specialCooldown == 0 && distance >= 3.0D && distance <= 7.0D && m_20096_()
                && m_142582_(target)) {
            capturedAim = target.m_20182_();
            specialCooldown = interval(120);
            begin(Action.POUNCE, target);
            return;
        }

        // A brute slams within 4; its special cooldown is 180 ticks, or 157 when empowered.
        if (getKind() == Kind.BRUTE && specialCooldown == 0 && distance <= 4.0D && m_20096_()) {
            specialCooldown = interval(180);
            begin(Action.SLAM, target);
            return;
        }

        // Reach is half the summed m_20205_ values plus 0.8; for example, values of 0.6 and 1.0
        // give 0.8 + 0.8 = 1.6.
        double reach = (m_20205_() + target.m_20205_()) / 2.0F + 0.8D;
        if (distance <= reach && attackCooldown == 0 && m_142582_(target)) {
            // begin runs first so that the MELEE action holds the minion in place for 8 ticks
            // around the immediate strike.
            begin(Action.MELEE, target);
            m_7327_(target);
            return;
        }

        // Paths are reissued only every 10 ticks of f_19797_ to limit repathing.
        if (f_19797_ % 10 == 0) {
            if (getKind() == Kind.CRAWLER && distance > 2.0D && distance < 12.0D) {
                // The low three UUID bits choose one of eight fixed angles, so several crawlers
                // spread around the target. For example, bits 3 give 3π/4, an offset of about
                // (-1.13, +1.13) at radius 1.6.
                double angle = (m_20148_().getLeastSignificantBits() & 7L) * Math.PI / 4.0D;
                m_21573_().m_26519_(target.m_20185_() + Math.cos(angle) * 1.6D, target.m_20186_(),
                        target.m_20189_() + Math.sin(angle) * 1.6D, 1.15D);
            } else
                m_21573_().m_5624_(target, 1.0D);
        }
    }

    /**
     * Resets the per-move state (tick count, target UUID, pounce flag) and halts navigation so the
     * move starts from a standstill.
     */
    private void begin(Action next, LivingEntity target) {
        this.f_19804_.m_135381_(ACTION, next.ordinal());
        setCombatActionTicks(0);
        actionTarget = target.m_20148_();
        pounceHit = false;
        m_21573_().m_26573_();
    }

    private void tickAction(LivingEntity target) {
        // Switching targets mid-move cancels it, because the captured aim belongs to the old
        // target.
        if (!target.m_20148_().equals(actionTarget)) {
            cancelAction();
            return;
        }
        int actionTicks = getCombatActionTicks() + 1;
        setCombatActionTicks(actionTicks);
        // Horizontal motion is zeroed each tick, except during the airborne part of a pounce after
        // tick 10, so the leap keeps its velocity.
        if (action() != Action.POUNCE || actionTicks <= 10) {
            m_21573_().m_26573_();
            m_20334_(0.0D, m_20184_().f_82480_, 0.0D);
        }

        switch (action()) {
            case POUNCE -> {
                // Wind-up particles appear at ticks 4 and 8, before the launch at tick 10.
                if (actionTicks < 10 && actionTicks % 4 == 0)
                    particles(ParticleTypes.f_123797_, 3);
                if (actionTicks == 10) {
                    Vec3 direction = capturedAim.m_82546_(m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
                    // The pounce is aborted when the squared horizontal offset to the aim exceeds
                    // 63.7, a distance of about 7.98.
                    if (direction.m_82556_() > 63.7D) {
                        cancelAction();
                        return;
                    }
                    // Horizontal speed 0.65 toward the aim plus 0.4 upward; f_19812_ is set
                    // alongside the new motion.
                    m_20256_(direction.m_82541_().m_82490_(0.65D).m_82520_(0.0D, 0.4D, 0.0D));
                    this.f_19812_ = true;
                    m_5496_(SoundEvents.f_12619_, 0.8F, 0.6F);
                }
                // During flight, the hitbox inflated by 0.5 touching the target's box lands one
                // hit, and pounceHit blocks any repeat.
                if (actionTicks > 10 && !pounceHit && m_20191_().m_82400_(0.5D).m_82381_(target.m_20191_())
                        && m_142582_(target)) {
                    pounceHit = true;
                    m_7327_(target);
                }
                // The pounce ends at tick 26, giving 16 ticks of flight.
                if (actionTicks >= 26)
                    cancelAction();
            }
            case SLAM -> {
                // Ring visuals appear at ticks 5, 10, 15 and 20, before the impact at tick 22.
                if (actionTicks < 22 && actionTicks % 5 == 0)
                    JutsuVisuals.refresh(this, JutsuVisuals.Shape.RING, m_20182_().m_82520_(0.0D, 0.12D, 0.0D),
                            m_20182_(), 0xB26AD2, 4.0D, 7, m_19879_() ^ 0x1f300000);
                if (actionTicks == 22) {
                    // The box gathers candidates that already pass m_6779_, so allies and the
                    // parent are never hit.
                    for (LivingEntity victim : m_9236_().m_6443_(LivingEntity.class,
                            m_20191_().m_82377_(4.0D, 1.5D, 4.0D), this::m_6779_)) {
                        // The box is square, so this horizontal test of at most 16 trims it to a
                        // circle of radius 4.
                        if (victim.m_20182_().m_82546_(m_20182_()).m_165925_() <= 16.0D && m_142582_(victim)) {
                            DamageSource source = m_269291_().m_269333_(this);
                            // A guarding player facing the slam takes knockback 0.2 instead of
                            // 0.8, and only a hit that was accepted pushes at all.
                            boolean guard = (victim instanceof Player player) && CombatGuard.active(player)
                                    && CombatGuard.frontal(player, source);
                            if (victim.m_6469_(source, 8.0F)) {
                                victim.m_147240_(guard ? 0.2D : 0.8D, m_20185_() - victim.m_20185_(),
                                        m_20189_() - victim.m_20189_());
                                victim.f_19864_ = true;
                            }
                        }
                    }
                    particles(ParticleTypes.f_123796_, 16);
                    m_5496_(SoundEvents.f_12057_, 1.5F, 0.6F);
                    // After a slam, normal attacks wait 40 ticks, or 35 when empowered.
                    attackCooldown = interval(40);
                }
                if (actionTicks >= 34)
                    cancelAction();
            }
            case SPIT -> {
                if (actionTicks < 12 && actionTicks % 4 == 0)
                    particles(ParticleTypes.f_123799_, 4);
                if (actionTicks == 12) {
                    CanonJutsuProjectileEntity projectile = GaldeTra.CANON_JUTSU_PROJECTILE.get()
                            .m_20615_(m_9236_());
                    // If the projectile cannot be created, no shot is fired, but the 80-tick
                    // cooldown below still applies.
                    if (projectile != null) {
                        projectile.configureFissionSpit(this);
                        // The shot spawns 0.6 ahead of the m_146892_ point along the look vector
                        // and travels at 0.85 toward the captured aim.
                        Vec3 mouth = m_146892_().m_82549_(m_20154_().m_82490_(0.6D));
                        projectile.m_146884_(mouth);
                        Vec3 velocity = capturedAim.m_82546_(mouth).m_82541_().m_82490_(0.85D);
                        projectile.m_20256_(velocity);
                        m_9236_().m_7967_(projectile);
                        m_5496_(SoundEvents.f_11705_, 0.7F, 0.7F);
                    }
                    attackCooldown = interval(80);
                }
                if (actionTicks >= 20)
                    cancelAction();
            }
            case MELEE -> {
                // A melee action exists only to freeze movement; the strike already happened in
                // combatTick.
                if (actionTicks >= 8)
                    cancelAction();
            }
        }
    }

    /**
     * Returns to IDLE and stops navigation; it is safe to call with no move running.
     */
    private void cancelAction() {
        this.f_19804_.m_135381_(ACTION, Action.IDLE.ordinal());
        setCombatActionTicks(0);
        actionTarget = null;
        m_21573_().m_26573_();
    }

    @Override
    public void m_8119_() {
        // All lifetime and cooldown upkeep runs only when the level's f_46443_ flag is false; the
        // client only ticks super.
        if (!m_9236_().f_46443_) {
            if (attackCooldown > 0)
                attackCooldown--;
            if (specialCooldown > 0)
                specialCooldown--;
            // Empowerment drops one tick at a time, and updateSpeedBuff removes the speed modifier
            // on the tick the count reaches 0.
            if (getEmpowermentTicks() > 0) {
                this.f_19804_.m_135381_(EMPOWERED, getEmpowermentTicks() - 1);
                updateSpeedBuff();
            }
            TenTailsFirstFormEntity parent = getOwner();
            // Disintegrates on a missing UUID, expiry or lost registration. It also disintegrates
            // when a resolved parent is incapacitated, no longer alive, removed or more than 4096
            // away by m_20280_.
            if (m_21805_() == null || expiresAt <= m_9236_().m_46467_()
                    || ((!ownershipValidated || f_19797_ % 20 == 0) && !TenTailsFission.registered(this))
                    || parent != null && (parent.isIncapacitated() || !parent.m_6084_()
                            || parent.m_213877_() || m_20280_(parent) > 4096.0D)) {
                disintegrate();
                return;
            }
            ownershipValidated = true;
            // An unresolved parent only freezes the minion; it disintegrates after 200 such ticks
            // in a row.
            if (parent == null) {
                cancelAction();
                m_6710_(null);
                m_20256_(Vec3.f_82478_);
                if (++missingParentTicks >= 200) {
                    disintegrate();
                    return;
                }
            } else {
                missingParentTicks = 0;
                if (m_5448_() != null && !m_6779_(m_5448_())) {
                    cancelAction();
                    m_6710_(null);
                }
                // An idle minion adopts the parent's target every 20 ticks, and m_6710_ still
                // filters that target through m_6779_.
                if (m_5448_() == null && f_19797_ % 20 == 0 && parent.m_5448_() != null)
                    m_6710_(parent.m_5448_());
                if (isEmpowered() && f_19797_ % 10 == 0)
                    particles(ParticleTypes.f_123771_, 3);
            }
        }
        super.m_8119_();
    }

    private void particles(net.minecraft.core.particles.ParticleOptions type, int count) {
        // Particles spawn at 60% of the entity's height, spread by half its m_20205_ value
        // horizontally.
        if (m_9236_() instanceof ServerLevel level)
            level.m_8767_(type, m_20185_(), m_20186_() + m_20206_() * 0.6D, m_20189_(), count,
                    m_20205_() * 0.5D, 0.3D, m_20205_() * 0.5D, 0.02D);
    }

    public void disintegrate() {
        // The early return on an already removed entity keeps repeated calls from emitting
        // particles twice.
        if (m_213877_())
            return;
        particles(ParticleTypes.f_123759_, 12);
        particles(ParticleTypes.f_123799_, 8);
        m_146870_();
    }

    @Override
    public void m_142687_(RemovalReason reason) {
        // Only removals whose reason passes m_146965_ free the TenTailsFission slot, and only when
        // the level's f_46443_ flag is false.
        if (!m_9236_().f_46443_ && reason.m_146965_())
            TenTailsFission.release(this);
        super.m_142687_(reason);
    }

    @Override
    protected boolean m_6125_() {
        return false;
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public boolean m_6072_() {
        return false;
    }

    @Override
    public Entity changeDimension(ServerLevel destination, ITeleporter teleporter) {
        return null;
    }

    @Override
    public AABB m_6921_() {
        return m_20191_().m_82400_(2.0D);
    }

    @Override
    protected boolean m_8028_() {
        return false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (m_21805_() != null)
            tag.m_128362_("FissionParent", m_21805_());
        tag.m_128356_("FissionExpires", expiresAt);
        tag.m_128405_("FissionAttackCooldown", attackCooldown);
        tag.m_128405_("FissionSpecialCooldown", specialCooldown);
        tag.m_128405_("FissionEmpowered", getEmpowermentTicks());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.f_19804_.m_135381_(PARENT, tag.m_128403_("FissionParent")
                ? java.util.Optional.of(tag.m_128342_("FissionParent"))
                : java.util.Optional.empty());
        // A save without this key reads 0, so the entity expires on its first tick.
        this.expiresAt = tag.m_128454_("FissionExpires");
        // Loaded cooldowns are clamped: an attack cooldown of 0 becomes 10, which gives a short
        // pause after a load, and 500 becomes 200; the special cooldown and empowerment are
        // clamped to 0 to 200 and 0 to 120.
        this.attackCooldown = Math.max(10, Math.min(200, tag.m_128451_("FissionAttackCooldown")));
        this.specialCooldown = Math.max(0, Math.min(200, tag.m_128451_("FissionSpecialCooldown")));
        this.f_19804_.m_135381_(EMPOWERED, Math.max(0, Math.min(120, tag.m_128451_("FissionEmpowered"))));
        // Moves are not saved, so any loaded entity starts IDLE, and the speed modifier is rebuilt
        // to match the loaded empowerment.
        cancelAction();
        updateSpeedBuff();
        m_21530_();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new TenTailsFissionAnimationController(this));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    @Override
    public LivingEntity m_269323_() {
        // Reports the boss resolved from PARENT, or null under the same conditions as getOwner.
        return getOwner();
    }

    /**
     * Kind is stored as an ordinal in KIND, so adding or reordering constants changes the kind
     * that existing values map to.
     */
    public enum Kind {
        CRAWLER, BRUTE, SPITTER
    }
}
