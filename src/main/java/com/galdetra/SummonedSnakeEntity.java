/*
 * Implements a tamed summoned snake in a normal and a giant form, chosen by entity type. summon
 * and summonPosition spawn one near the caster, configure makes the caster its owner and writes
 * the snake's UUID into the owner's persistent data, and tick discards the snake once its expiry
 * game time passes or that owner link stops pointing to it. Its goals fight the owner's enemies
 * and walk after the owner. The giant form can be ridden through GiantSummonRiding, and while it
 * carries a rider its melee, follow, stroll and look goals stand down.
 */
package com.galdetra;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SummonedSnakeEntity extends TamableAnimal {
    private static final String ACTIVE_SNAKE = "galdetra:active_snake";
    /**
     * Absolute game time after which tick discards the snake; saved as SnakeExpiresAt.
     */
    private long expiresAt;
    /**
     * Ticks left of the bite animation, set to 10 on both sides and counted down in tick.
     */
    public int biteTicks;

    public SummonedSnakeEntity(EntityType<? extends SummonedSnakeEntity> type, Level level) {
        super(type, level);
        // Provisional expiry; configure and loading both reset it. The giant can step up 3 blocks,
        // the normal snake 1.
        this.expiresAt = level.m_46467_() + 600L;
        this.m_274367_(this.isGiant() ? 3.0F : 1.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return TamableAnimal.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22281_, 6.0)
                .m_22268_(Attributes.f_22278_, 0.2);
    }

    public boolean isGiant() {
        return this.m_6095_() == GaldeTra.GIANT_SUMMONED_SNAKE.get();
    }

    protected String activeSummonKey() {
        return ACTIVE_SNAKE;
    }

    /**
     * Starts from the normal values and overrides health, damage, follow range and knockback
     * resistance; movement speed stays 0.3.
     */
    public static AttributeSupplier.Builder createGiantAttributes() {
        return createAttributes()
                .m_22268_(Attributes.f_22276_, 120.0)
                .m_22268_(Attributes.f_22281_, 12.0)
                .m_22268_(Attributes.f_22277_, 64.0)
                .m_22268_(Attributes.f_22278_, 0.6);
    }

    @Override
    public AABB m_6921_() {
        // Widens the culling box by 5 blocks for the giant and 1 otherwise, so the snake keeps
        // rendering while its model is in view but its box is not.
        return super.m_6921_().m_82400_(this.isGiant() ? 5.0 : 1.0);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // The melee goal at the same priority stands down whenever the snake carries a rider.
        this.f_21345_.m_25352_(1, new MountedSummonAttackGoal(
                this, 20));
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.2, true) {
            @Override
            public boolean m_8036_() {
                return !SummonedSnakeEntity.this.m_20160_() && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return !SummonedSnakeEntity.this.m_20160_() && super.m_8045_();
            }

            @Override
            protected double m_6639_(LivingEntity target) {
                // The giant's reach is half its width plus half the target's plus 1.5, squared; a
                // giant 4 wide against a target 0.6 wide gives (2 + 0.3 + 1.5)² = 14.44.
                if (!SummonedSnakeEntity.this.isGiant())
                    return super.m_6639_(target);
                double reach = SummonedSnakeEntity.this.m_20205_() * 0.5D
                        + target.m_20205_() * 0.5D + 1.5D;
                return reach * reach;
            }
        });
        this.f_21345_.m_25352_(2, new FollowOwnerGoal(this, 1.1, this.isGiant() ? 64.0F : 16.0F,
                this.isGiant() ? 32.0F : 8.0F, false) {
            private int pathCooldown;

            @Override
            public void m_8056_() {
                super.m_8056_();
                // Zero makes the first tick path at once, since --pathCooldown becomes -1.
                this.pathCooldown = 0;
            }

            @Override
            public boolean m_8036_() {
                return !SummonedSnakeEntity.this.m_20160_() && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return !SummonedSnakeEntity.this.m_20160_() && super.m_8045_();
            }

            @Override
            public void m_8037_() {
                LivingEntity owner = SummonedSnakeEntity.this.m_269323_();
                // Replaces the inherited tick entirely, so this goal only walks toward the owner
                // and never teleports; without an owner it does nothing.
                if (owner == null || --this.pathCooldown > 0)
                    return;
                // Every 10 ticks, move a bounded step toward the owner, stopping at the follow distance.
                this.pathCooldown = 10;
                double keep = SummonedSnakeEntity.this.isGiant() ? 32.0D : 8.0D;
                Vec3 toward = owner.m_20182_().m_82546_(SummonedSnakeEntity.this.m_20182_());
                // The step is the distance beyond keep, capped at 32 for the giant and 16
                // otherwise: a normal snake 30 blocks from its owner gets 30 - 8 = 22, capped to
                // 16, and one 10 blocks away gets 2. Inside keep the step is 0, so the waypoint is
                // the snake's own position.
                double step = Math.min(SummonedSnakeEntity.this.isGiant() ? 32.0D : 16.0D,
                        Math.max(0.0D, toward.m_82553_() - keep));
                Vec3 waypoint = SummonedSnakeEntity.this.m_20182_().m_82549_(toward.m_82541_().m_82490_(step));
                SummonedSnakeEntity.this.m_21573_().m_26519_(waypoint.f_82479_,
                        waypoint.f_82480_, waypoint.f_82481_, 1.1D);
            }
        });
        this.f_21345_.m_25352_(3, new WaterAvoidingRandomStrollGoal(this, 0.8) {
            @Override
            public boolean m_8036_() {
                return !SummonedSnakeEntity.this.m_20160_()
                        && SummonedSnakeEntity.this.m_5448_() == null && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return !SummonedSnakeEntity.this.m_20160_()
                        && SummonedSnakeEntity.this.m_5448_() == null && super.m_8045_();
            }
        });
        this.f_21345_.m_25352_(4, new RandomLookAroundGoal(this) {
            @Override
            public boolean m_8036_() {
                return !SummonedSnakeEntity.this.m_20160_() && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return !SummonedSnakeEntity.this.m_20160_() && super.m_8045_();
            }
        });
        // Target goals in order: defend the owner, join the owner's attacks, retaliate, then any
        // monster in range.
        this.f_21346_.m_25352_(1, new OwnerHurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new OwnerHurtTargetGoal(this));
        this.f_21346_.m_25352_(3, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, Monster.class, true));
    }

    public void configure(Player owner) {
        this.m_7105_(true);
        this.m_21816_(owner.m_20148_());
        // Only one UUID is kept per owner under this key, and tick discards any snake whose UUID
        // is not the stored one.
        owner.getPersistentData().m_128362_(this.activeSummonKey(), this.m_20148_());
        this.expiresAt = this.m_9236_().m_46467_() + 600L;
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Right-clicking a giant goes through GiantSummonRiding.mount; the normal snake keeps the
        // inherited interaction.
        return this.isGiant()
                ? GiantSummonRiding.mount(this, player)
                : super.m_6071_(player, hand);
    }

    @Override
    protected boolean m_7310_(Entity passenger) {
        return this.isGiant() && GiantSummonRiding.canRide(this, passenger);
    }

    @Override
    public LivingEntity m_6688_() {
        return this.isGiant() ? GiantSummonRiding.controller(this) : null;
    }

    @Override
    protected Vec3 m_274312_(Player player, Vec3 input) {
        // Strafing at half strength, backward at a quarter, forward unchanged, no vertical part;
        // holding back fully (-1) gives -0.25.
        return new Vec3(player.f_20900_ * 0.5F, 0.0D,
                player.f_20902_ < 0.0F ? player.f_20902_ * 0.25F : player.f_20902_);
    }

    @Override
    protected float m_245547_(Player player) {
        return (float) this.m_21133_(Attributes.f_22279_);
    }

    @Override
    protected void m_274498_(Player player, Vec3 input) {
        super.m_274498_(player, input);
        // Stops the AI path so it does not steer against the rider, then sets body, head and
        // previous yaw to the rider's heading with level pitch, so the turn is not interpolated.
        this.m_21573_().m_26573_();
        this.m_146922_(player.m_146908_());
        this.m_146926_(0.0F);
        float yaw = this.m_146908_();
        this.f_20883_ = this.f_20885_ = yaw;
        this.f_19859_ = yaw;
    }

    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
        // Seats a giant's rider at the head position raised by the rider's riding offset, and
        // clears its fall distance each time so riding builds none up.
        if (this.isGiant() && this.m_20363_(passenger)) {
            Vec3 seat = GiantSummonRiding.headPosition(this);
            move.m_20372_(passenger, seat.f_82479_, seat.f_82480_ + passenger.m_6049_(), seat.f_82481_);
            passenger.m_183634_();
        } else {
            super.m_19956_(passenger, move);
        }
    }

    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        return this.isGiant() ? GiantSummonRiding.dismount(this, passenger) : super.m_7688_(passenger);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Riders are ejected before a giant is removed.
        if (this.isGiant())
            this.m_20153_();
        super.m_142687_(reason);
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        LivingEntity owner = this.m_269323_();
        // With an owner, the target must also be that owner's enemy according to
        // CanonJutsuEvents.enemy; an ownerless snake uses only the inherited check.
        return super.m_6779_(target)
                && (owner == null || CanonJutsuEvents.enemy(owner, target));
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Refuses non-living or disallowed targets. A hit adds a 40-tick effect and broadcasts
        // event 61, which m_7822_ turns into the bite animation on clients.
        if (!(target instanceof LivingEntity living) || !this.m_6779_(living))
            return false;
        boolean hit = super.m_7327_(target);
        if (hit) {
            living.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 40));
            this.m_9236_().m_7605_(this, (byte) 61);
            this.biteTicks = 10;
        }
        return hit;
    }

    @Override
    public void m_7822_(byte event) {
        if (event == 61)
            this.biteTicks = 10;
        else
            super.m_7822_(event);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.biteTicks > 0)
            this.biteTicks--;
        // The animation counter runs on both sides; everything below runs on the server only.
        if (!(this.m_9236_() instanceof ServerLevel server))
            return;
        LivingEntity owner = this.m_269323_();
        // Discards when expired, or, for a snake with an owner UUID, when the owner is missing,
        // dead, a spectator, in another level, or no longer lists this snake's UUID under the
        // active key. A snake without an owner UUID is ended only by expiry.
        if (this.m_9236_().m_46467_() >= this.expiresAt
                || this.m_21805_() != null && (owner == null || !owner.m_6084_()
                || owner.m_5833_() || owner.m_9236_() != this.m_9236_()
                || !owner.getPersistentData().m_128403_(this.activeSummonKey())
                || !this.m_20148_().equals(owner.getPersistentData().m_128342_(this.activeSummonKey())))) {
            server.m_8767_(ParticleTypes.f_123759_,
                    this.m_20185_(), this.m_20186_() + this.m_20206_() / 2.0F, this.m_20189_(),
                    this.isGiant() ? 80 : 24, this.m_20205_() * 0.45D,
                    this.m_20206_() / 2.0F, this.m_20205_() * 0.45D, 0.04D);
            this.m_146870_();
        }
        // Drops a target that is no longer attackable, for example one the owner stopped counting
        // as an enemy.
        if (this.m_5448_() != null && !this.m_6779_(this.m_5448_()))
            this.m_6710_(null);
    }

    /**
     * Returns the spawn position for a new snake, or null when the caster still has a living
     * snake or the position in front of the caster is not valid.
     */
    public static Vec3 summonPosition(Player caster) {
        return summonPosition(caster, false);
    }

    public static Vec3 summonPosition(Player caster, boolean giant) {
        if (!(caster.m_9236_() instanceof ServerLevel level))
            return null;
        // Blocks a new snake only while the recorded one is found alive in the caster's current
        // level.
        if (caster.getPersistentData().m_128403_(ACTIVE_SNAKE)) {
            Entity active = level.m_8791_(caster.getPersistentData().m_128342_(ACTIVE_SNAKE));
            if (active instanceof SummonedSnakeEntity snake && snake.m_6084_())
                return null;
        }
        Vec3 pos = AbilitySummoning.position(caster);
        return GiantSummonSize.validPosition(caster, pos) ? pos : null;
    }

    /** Spawns a snake at the given position. */
    public static boolean summon(Player caster, Vec3 position) {
        return summon(caster, position, false);
    }

    public static boolean summon(Player caster, Vec3 position, boolean giant) {
        if (!(caster.m_9236_() instanceof ServerLevel server) || position == null)
            return false;
        // The position comes from the caller, so both the position and the active-snake rule are
        // checked again here.
        if (!GiantSummonSize.validPosition(caster, position)
                || summonPosition(caster, giant) == null)
            return false;
        MandaEntity snake = AbilitySummoning.create(caster,
                (giant ? GaldeTra.GIANT_SUMMONED_SNAKE : GaldeTra.SUMMONED_SNAKE).get(),
                position);
        // A null from AbilitySummoning.create reports failure, with no owner entry written and no
        // particles.
        if (snake == null)
            return false;
        snake.configure(caster);
        server.m_8767_(ParticleTypes.f_123759_, position.f_82479_,
                position.f_82480_ + (giant ? 5.0D : 0.3D), position.f_82481_,
                giant ? 100 : 32, giant ? 4.0D : 0.7D, giant ? 5.0D : 0.4D,
                giant ? 4.0D : 0.7D, 0.06D);
        return true;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128356_("SnakeExpiresAt", this.expiresAt);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A tag without the key gets a fresh 600-tick lifetime counted from load time.
        this.expiresAt = tag.m_128441_("SnakeExpiresAt")
                ? tag.m_128454_("SnakeExpiresAt")
                : this.m_9236_().m_46467_() + 600L;
    }

    @Override
    public AgeableMob m_142606_(ServerLevel level, AgeableMob partner) {
        // Breeding yields no offspring, and no item counts as food.
        return null;
    }

    @Override
    public boolean m_6898_(ItemStack stack) {
        return false;
    }

    @Override
    protected boolean m_6125_() {
        return false;
    }

    @Override
    public boolean m_6785_(double distance) {
        // Never despawns for distance; expiry and the owner checks in tick end its life instead.
        return false;
    }
}
