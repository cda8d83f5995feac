/*
 * A tamable slug with GeckoLib animations that periodically heals hurt players around it, or, in a
 * small attached form, heals one patient from its shoulder. Its entity type sets the variant and
 * healing radius. The sage type skips expiry. Owned non-sage slugs remove themselves after 600
 * ticks, or when the owner's persistent ACTIVE_SLUG entry no longer names them. The giant type can
 * be ridden. summonPosition and summon both refuse while the caster's recorded slug is alive and
 * non-sage, and configure writes the entry that the tick check compares against. attachHealer
 * builds the shoulder form, whose tick only follows and heals its patient before removing itself.
 */
package com.galdetra;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

import virtuoel.pehkui.api.ScaleTypes;

public class KatsuyuEntity extends TamableAnimal implements GeoEntity {
    /**
     * Persistent-data key on the owner that holds the UUID of their current summoned slug.
     */
    static final String ACTIVE_SLUG = "galdetra:active_slug";
    public static final float GIANT_SCALE =
            GiantSummonSize.Summon.KATSUYU.modelScale();
    /**
     * Absolute game time at which an owned, unattached, non-sage slug removes itself; the
     * constructor, configure and load each set it 600 ticks ahead.
     */
    private long expiresAt;
    /**
     * When non-null, the slug is in attached mode and ignores expiry and area healing.
     */
    private LivingEntity patient;
    /**
     * Amount healed on each patient pulse, set by attachHealer to 3% of the patient's max health.
     */
    private float healingPerPulse;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public KatsuyuEntity(EntityType<? extends KatsuyuEntity> type, Level level) {
        super(type, level);
        // Default expiry, so a slug that is never configured still has a deadline.
        this.expiresAt = level.m_46467_() + 600L;
        this.m_274367_(this.isGiant() ? 3f : 1f);
        this.m_21530_();
    }

    public boolean isSage() { return this.m_6095_() == GaldeTra.KATSUYU.get(); }
    public boolean isGiant() { return this.m_6095_() == GaldeTra.GIANT_SUMMONED_SLUG.get(); }
    /**
     * Giant 24, sage 12, any other slug 8 blocks.
     */
    public double healingRadius() { return this.isGiant() ? 24 : this.isSage() ? 12 : 8; }

    /**
     * Base tamable attributes with the caller's health and three fixed values, including the 0.2
     * speed used when riding.
     */
    public static AttributeSupplier.Builder attributes(double health) {
        return TamableAnimal.m_21552_()
                .m_22268_(Attributes.f_22276_, health)
                .m_22268_(Attributes.f_22279_, 0.2)
                .m_22268_(Attributes.f_22277_, 64.0)
                .m_22268_(Attributes.f_22278_, 0.5);
    }

    /**
     * Natural spawns need the biome to match both tags, no village, a tagged block below, light
     * above 8, a 1-in-8 roll, and no living sage slug within 96 blocks, which keeps sages sparse.
     */
    public static boolean checkSpawnRules(EntityType<KatsuyuEntity> type,
            ServerLevelAccessor level,
            MobSpawnType reason,
            BlockPos pos,
            RandomSource random) {
        return level.m_204166_(pos).m_203656_(BiomeTags.f_207611_)
                && level.m_204166_(pos).m_203656_(BiomeTags.f_215817_)
                && !SageSpawnRules.isVillage(level.m_6018_(), pos)
                && level.m_8055_(pos.m_7495_()).m_204336_(BlockTags.f_144274_)
                && level.m_45524_(pos, 0) > 8
                && random.m_188503_(8) == 0
                && level.m_6443_(KatsuyuEntity.class, new AABB(pos).m_82400_(96),
                slug -> slug.isSage() && slug.m_6084_()).isEmpty();
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Giants start following at 64 blocks and stop at 32; other slugs use 16 and 8. This goal
        // and the stroll goal cannot start or continue while m_20160_ is true.
        this.f_21345_.m_25352_(1, new FollowOwnerGoal(this, 1.1, this.isGiant() ? 64f : 16f,
                this.isGiant() ? 32f : 8f, false) {
            private int pathCooldown;
            @Override public boolean m_8036_() { return !KatsuyuEntity.this.m_20160_() && super.m_8036_(); }
            @Override public boolean m_8045_() { return !KatsuyuEntity.this.m_20160_() && super.m_8045_(); }
            // Resetting the cooldown makes the first tick after starting pick a path at once.
            @Override public void m_8056_() { super.m_8056_(); this.pathCooldown = 0; }

            @Override public void m_8037_() {
                // Walk toward the owner in capped steps, re-pathing every 10 ticks.
                LivingEntity owner = KatsuyuEntity.this.m_269323_();
                if (owner == null || --this.pathCooldown > 0) return;
                this.pathCooldown = 10;
                Vec3 toward = owner.m_20182_().m_82546_(KatsuyuEntity.this.m_20182_());
                // The step closes the gap down to 8 (giant 32), capped at 16 (giant 32): from 30
                // blocks away a slug moves 16; from 10 it moves 2; within 8 the waypoint is its
                // own position.
                double step = Math.min(KatsuyuEntity.this.isGiant() ? 32 : 16,
                        Math.max(0, toward.m_82553_() - (KatsuyuEntity.this.isGiant() ? 32 : 8)));
                Vec3 waypoint = KatsuyuEntity.this.m_20182_().m_82549_(toward.m_82541_().m_82490_(step));
                KatsuyuEntity.this.m_21573_().m_26519_(waypoint.f_82479_, waypoint.f_82480_, waypoint.f_82481_, 1.1);
            }
        });
        this.f_21345_.m_25352_(2, new WaterAvoidingRandomStrollGoal(this, 0.6) {
            @Override public boolean m_8036_() { return !KatsuyuEntity.this.m_20160_() && super.m_8036_(); }
            @Override public boolean m_8045_() { return !KatsuyuEntity.this.m_20160_() && super.m_8045_(); }
        });
        this.f_21345_.m_25352_(3, new LookAtPlayerGoal(this, Player.class, 12f));
        this.f_21345_.m_25352_(4, new RandomLookAroundGoal(this));
    }

    void healNearby() {
        // Only a living slug on the server heals.
        if (!(this.m_9236_() instanceof ServerLevel server) || !this.m_6084_()) return;
        double radius = this.healingRadius();
        // The box query is narrowed to players whose position lies within the radius of the slug's
        // box, so corners of the grown box are excluded; players already at full health are
        // skipped.
        List<Player> patients = server.m_6443_(Player.class, this.m_20191_().m_82400_(radius),
                player -> player.m_6084_() && !player.m_5833_()
                        && player.m_21223_() < player.m_21233_()
                        && this.m_20191_().m_272282_(player.m_20182_()) <= radius * radius);
        for (Player player : patients) {
            // Giant and sage slugs heal 2 per pulse, other slugs 1.
            player.m_5634_(this.isGiant() || this.isSage() ? 2f : 1f);
            server.m_8767_(ParticleTypes.f_123748_, player.m_20185_(), player.m_20186_() + 1,
                    player.m_20189_(), 4, 0.3, 0.5, 0.3, 0.02);
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // All behaviour below runs only on the server.
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        if (this.patient != null) {
            // While attached to a patient, the slug only follows and heals it.
            if (!this.patient.m_6084_() || this.patient.m_213877_()
                    || this.patient.m_5833_()
                    || this.patient.m_9236_() != this.m_9236_()) {
                this.m_146870_();
                return;
            }
            this.followPatient();
            // Pulses land on tick counts 20, 40, 60, 80 and 100, and the slug ends after the
            // fifth; a 20-health patient gets 0.6 per pulse, 3 in total.
            if (this.f_19797_ % 20 == 0) {
                this.patient.m_5634_(this.healingPerPulse);
                YangReleaseSupport.visual(
                        this.patient, JutsuVisuals.Shape.YANG_HEAL);
                if (this.f_19797_ >= 100) this.m_146870_();
            }
            return;
        }
        // Sage slugs never expire and are not tied to the active-slug entry.
        if (!this.isSage()) {
            LivingEntity owner = this.m_269323_();
            boolean expired = server.m_46467_() >= this.expiresAt;
            // Applies only to owned slugs. It fails if the owner is missing, dead, matches m_5833_
            // or is in another level, or if their entry is absent or names a different UUID.
            boolean activeMismatch = this.m_21805_() != null
                    && (owner == null || !owner.m_6084_() || owner.m_5833_()
                    || owner.m_9236_() != this.m_9236_()
                    || !owner.getPersistentData().m_128403_(ACTIVE_SLUG)
                    || !this.m_20148_().equals(owner.getPersistentData().m_128342_(ACTIVE_SLUG)));
            if (expired || activeMismatch) {
                server.m_8767_(ParticleTypes.f_123759_, this.m_20185_(), this.m_20186_() + this.m_20206_() / 2, this.m_20189_(), 24, this.m_20205_() / 2, this.m_20206_() / 2, this.m_20205_() / 2, 0.04);
                this.m_146870_();
                return;
            }
        }
        // Area healing every 40 ticks; attached slugs returned earlier, so they never area-heal.
        if (this.f_19797_ % 40 == 0) this.healNearby();
    }

    static boolean attachHealer(ServerPlayer caster,
            LivingEntity patient) {
        // Builds a small shoulder slug tied to the patient. It does not write ACTIVE_SLUG, so it
        // does not count against the caster's summon limit. It is scaled to 0.28 and placed before
        // being added to the level. Returns whether the level accepted it, or false if creation
        // failed.
        KatsuyuEntity slug = GaldeTra.SUMMONED_SLUG.get()
                .m_20615_(caster.m_9236_());
        if (slug == null) return false;
        slug.patient = patient;
        // With 20 max health this is 0.6 per pulse.
        slug.healingPerPulse = patient.m_21233_() * 0.03f;
        slug.m_7105_(true);
        slug.m_21816_(caster.m_20148_());
        slug.m_21557_(true);
        slug.m_20242_(true);
        slug.f_19794_ = true;
        slug.m_20331_(true);
        ScaleTypes.BASE.getScaleData(slug).setScale(0.28f);
        slug.followPatient();
        return caster.m_284548_().m_7967_(slug);
    }

    private void followPatient() {
        // Point at 72% of the patient's height, moved sideways by 0.44 of its width along body yaw
        // plus 90°; the slug copies the patient's body yaw.
        Vec3 shoulder = this.patient.m_20182_()
                .m_82520_(0, this.patient.m_20206_() * 0.72, 0)
                .m_82549_(Vec3.m_82498_(0, this.patient.f_20883_ + 90)
                        .m_82490_(this.patient.m_20205_() * 0.44));
        this.m_7678_(shoulder.f_82479_, shoulder.f_82480_, shoulder.f_82481_, this.patient.f_20883_, 0);
    }

    /**
     * These two checks are false while attached, so the shoulder slug is not treated like a free
     * mob.
     */
    @Override public boolean m_6094_() { return this.patient == null && super.m_6094_(); }
    @Override public boolean m_142391_() { return this.patient == null && super.m_142391_(); }

    /**
     * Tames the slug, records the owner, and points the owner's ACTIVE_SLUG entry at this slug,
     * which the tick check compares against; expiry restarts 600 ticks from now.
     */
    public void configure(Player owner) {
        this.m_7105_(true);
        this.m_21816_(owner.m_20148_());
        owner.getPersistentData().m_128362_(ACTIVE_SLUG, this.m_20148_());
        this.expiresAt = this.m_9236_().m_46467_() + 600L;
    }

    public static Vec3 summonPosition(Player caster,
            boolean giant) {
        // Null on the client, while the caster's recorded slug is alive and non-sage, or when
        // GiantSummonSize rejects the position.
        if (!(caster.m_9236_() instanceof ServerLevel server)) return null;
        if (caster.getPersistentData().m_128403_(ACTIVE_SLUG)) {
            Entity active = server.m_8791_(caster.getPersistentData().m_128342_(ACTIVE_SLUG));
            if (active instanceof KatsuyuEntity slug && slug.m_6084_() && !slug.isSage()) {
                return null;
            }
        }
        Vec3 pos = AbilitySummoning.position(caster);
        return GiantSummonSize.validPosition(caster, pos) ? pos : null;
    }

    public static boolean summon(Player caster,
            Vec3 pos, boolean giant) {
        if (!(caster.m_9236_() instanceof ServerLevel server)) return false;
        // Re-check the chosen position and the active-slug limit at the moment of summoning.
        if (pos == null || !GiantSummonSize.validPosition(caster, pos)
                || summonPosition(caster, giant) == null) return false;
        // The giant flag picks the giant or regular summoned type.
        KatsuyuEntity slug = AbilitySummoning.create(caster, (giant
                ? GaldeTra.GIANT_SUMMONED_SLUG
                : GaldeTra.SUMMONED_SLUG).get(), pos);
        if (slug == null) return false;
        // Must follow a successful create; it overwrites any stale entry left by an earlier slug.
        slug.configure(caster);
        // Giants get a 100-particle burst over a wide area, others 24.
        server.m_8767_(ParticleTypes.f_123759_, pos.f_82479_, pos.f_82480_ + 1, pos.f_82481_, giant ? 100 : 24, giant ? 6 : 0.6, giant ? 5 : 0.5, giant ? 6 : 0.6, 0.06);
        return true;
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Interacting with the giant slug mounts it; other slugs keep the default interaction.
        if (this.isGiant()) return GiantSummonRiding.mount(this, player);
        return super.m_6071_(player, hand);
    }
    @Override protected boolean m_7310_(Entity passenger) {
        // Only the giant accepts passengers, and GiantSummonRiding decides which.
        return this.isGiant() && GiantSummonRiding.canRide(this, passenger);
    }
    @Override public LivingEntity m_6688_() {
        // The giant's controlling passenger comes from GiantSummonRiding; other slugs have none.
        return this.isGiant() ? GiantSummonRiding.controller(this) : null;
    }

    @Override
    protected Vec3 m_274312_(Player rider, Vec3 input) {
        // Strafing at half speed, backing up at a quarter speed.
        return new Vec3(rider.f_20900_ * 0.5f, 0, rider.f_20902_ < 0
                ? rider.f_20902_ * 0.25f : rider.f_20902_);
    }
    @Override
    protected float m_245547_(Player rider) {
        // Ridden speed is the movement-speed attribute, which attributes() sets to 0.2.
        return (float) this.m_21133_(Attributes.f_22279_);
    }
    @Override
    protected void m_274498_(Player rider, Vec3 travelVector) {
        // After the move, navigation stops so the AI path does not fight the rider. The slug takes
        // the rider's yaw with zero pitch, and the other rotation fields are set to match so the
        // model turns at once.
        super.m_274498_(rider, travelVector);
        this.m_21573_().m_26573_();
        this.m_146922_(rider.m_146908_());
        this.m_146926_(0);
        this.f_19859_ = this.f_20883_ = this.f_20885_ = this.m_146908_();
    }
    @Override
    protected void m_19956_(Entity passenger, MoveFunction move) {
        if (this.isGiant() && this.m_20363_(passenger)) {
            // Giant riders sit at the head position given by GiantSummonRiding, raised by the
            // passenger's own offset.
            Vec3 seat = GiantSummonRiding.headPosition(this);
            move.m_20372_(passenger, seat.f_82479_, seat.f_82480_ + passenger.m_6049_(),
                    seat.f_82481_);
            passenger.m_183634_();
        } else super.m_19956_(passenger, move);
    }
    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        // Giants place dismounting riders where GiantSummonRiding chooses.
        return this.isGiant()
                ? GiantSummonRiding.dismount(this, passenger)
                : super.m_7688_(passenger);
    }

    @Override
    public void m_142687_(RemovalReason reason) {
        if (this.isGiant()) this.m_20153_();
        super.m_142687_(reason);
    }
    @Override public boolean m_7327_(Entity target) { return false; }
    @Override public boolean m_6779_(LivingEntity target) { return false; }
    @Override protected boolean m_6125_() { return false; }
    @Override public boolean m_6785_(double distance) { return false; }

    @Override
    public AABB m_6921_() {
        // Widen the culling box so the scaled model is not culled early.
        return super.m_6921_().m_82400_(this.isGiant() ? 6 : 1);
    }

    /**
     * Stored as absolute game time, so the deadline survives a reload.
     */
    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128356_("SlugExpiresAt", this.expiresAt);
    }
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Without a saved value, a loaded slug gets 600 ticks from load time.
        this.expiresAt = tag.m_128441_("SlugExpiresAt")
                ? tag.m_128454_("SlugExpiresAt")
                : this.m_9236_().m_46467_() + 600L;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Two controllers: the feeler idle loop always plays, and the crawl loop plays only while
        // moving, stopping otherwise.
        controllers.add(new AnimationController<>(this, "feelers", 5, state -> {
            return state.setAndContinue(RawAnimation.begin().thenLoop("animation.katsuyu.idle"));
        }));
        controllers.add(new AnimationController<>(this, "movement", 5, state -> {
            return state.isMoving()
                    ? state.setAndContinue(RawAnimation.begin().thenLoop("animation.katsuyu.crawl"))
                    : PlayState.STOP;
        }));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }
    @Override public boolean m_6898_(ItemStack stack) { return false; }
    @Override public AgeableMob m_142606_(ServerLevel level, AgeableMob partner) { return null; }
}
