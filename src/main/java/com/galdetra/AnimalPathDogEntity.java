/*
 * Summons a tamed, time-limited dog for a player. summon allows one live dog per player, tracked
 * by a UUID under ACTIVE_DOG in the player's persistent data, and configure tames it, sets its
 * owner UUID and a 600-tick deadline. Its goals chase the owner in capped waypoint hops and pick
 * targets linked to the owner, attackers and Monster entities. m_6779_ limits attacks to enemies
 * of the owner as judged by CanonJutsuEvents.enemy. m_8119_ removes the dog with particles at the
 * deadline or once the owner's record no longer names this dog, and m_7327_ adds a 40-tick bite
 * cooldown and the bite animation.
 */
package com.galdetra;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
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

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class AnimalPathDogEntity extends TamableAnimal implements GeoEntity {
    public static final float MODEL_HEIGHT = 2.098145F;
    public static final float MODEL_SCALE = 3.812892F;
    /**
     * WIDTH and HEIGHT set the particle spread at summon and at removal: half of each, centred at
     * half HEIGHT above the feet.
     */
    public static final float WIDTH = 6.8632054F;
    public static final float HEIGHT = 8.0F;
    /**
     * The player's persistent data holds the UUID of their current dog under this key. configure
     * writes it; summon and m_8119_ read it.
     */
    private static final String ACTIVE_DOG = "galdetra:active_animal_path_dog";
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.dog.walk");
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Game time at which the dog ends. It is set to 600 ticks after construction, reset by
     * configure and restored from DogExpiresAt.
     */
    private long expiresAt;
    /**
     * Game time before which m_7327_ refuses to bite. At 0 there is no wait.
     */
    private long nextBite;

    public AnimalPathDogEntity(EntityType<? extends AnimalPathDogEntity> type, Level level) {
        super(type, level);
        // The deadline is also set here, so a dog built without configure still ends after 600
        // ticks.
        this.expiresAt = level.m_46467_() + 600L;
        this.m_274367_(3.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return TamableAnimal.m_21552_().m_22268_(Attributes.f_22276_, 450.0D).m_22268_(Attributes.f_22281_, 24.0D).m_22268_(Attributes.f_22284_, 12.0D).m_22268_(Attributes.f_22279_, 0.32D).m_22268_(Attributes.f_22277_, 64.0D).m_22268_(Attributes.f_22278_, 0.6D);
    }

    @Override protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.2D, true) {
            // Returns 40, the same interval as the nextBite cooldown that m_7327_ applies after
            // each landed bite.
            @Override protected int m_25566_() { return 40; }
            // Reach is half the diagonal of the two m_20205_ values plus 1.5, returned squared.
            // For widths 6.0 and 0.6: 1.4142 × 6.6 × 0.5 + 1.5 ≈ 6.167, which gives about 38.03.
            @Override protected double m_6639_(LivingEntity target) {
                double range = Math.sqrt(2.0D) * (AnimalPathDogEntity.this.m_20205_() + target.m_20205_()) * 0.5D + 1.5D;
                return range * range;
            }
        });
        this.f_21345_.m_25352_(2, new FollowOwnerGoal(this, 1.1D, 64.0F, 32.0F, false) {
            private int pathCooldown;
            // Setting the cooldown to 0 on start makes the first m_8037_ call re-path at once,
            // because --0 gives -1, which is not above 0.
            @Override public void m_8056_() { super.m_8056_(); this.pathCooldown = 0; }
            // Re-paths every 10 ticks toward a waypoint at most 32 blocks ahead
            @Override public void m_8037_() {
                LivingEntity owner = AnimalPathDogEntity.this.m_269323_();
                // With no owner the null check short-circuits, so the cooldown is not decremented.
                if (owner == null || --this.pathCooldown > 0) return;
                this.pathCooldown = 10;
                Vec3 toward = owner.m_20182_().m_82546_(AnimalPathDogEntity.this.m_20182_());
                // The step length is the distance beyond 32 blocks, capped at 32. An owner 50 away
                // gives min(32, 18) = 18, leaving the dog about 32 short; at 80 away the step is
                // 32. Within 32 blocks the step is 0 and the waypoint is the dog's own position.
                Vec3 waypoint = AnimalPathDogEntity.this.m_20182_().m_82549_(toward.m_82541_().m_82490_(Math.min(32.0D, Math.max(0.0D, toward.m_82553_() - 32.0D))));
                AnimalPathDogEntity.this.m_21573_().m_26519_(waypoint.f_82479_, waypoint.f_82480_, waypoint.f_82481_, 1.1D);
            }
        });
        this.f_21345_.m_25352_(3, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(4, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new OwnerHurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new OwnerHurtTargetGoal(this));
        this.f_21346_.m_25352_(3, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, Monster.class, true));
    }

    public void configure(Player owner) {
        // m_8119_ applies its owner checks only when m_21805_ is non-null, so the owner UUID set
        // here is what ties the dog's life to its owner.
        this.m_7105_(true); this.m_21816_(owner.m_20148_());
        // This overwrites any earlier dog's UUID. An older dog still alive then fails the match in
        // m_8119_ and removes itself.
        owner.getPersistentData().m_128362_(ACTIVE_DOG, this.m_20148_());
        this.expiresAt = this.m_9236_().m_46467_() + 600L;
    }

    public static boolean summon(LivingEntity caster) {
        if (!(caster instanceof Player player) || !(caster.m_9236_() instanceof ServerLevel level)) return false;
        // The summon is refused only when the stored UUID resolves in this level to a living
        // AnimalPathDogEntity. A stale UUID, or one that no longer resolves here, allows a new
        // dog.
        if (caster.getPersistentData().m_128403_(ACTIVE_DOG) && level.m_8791_(caster.getPersistentData().m_128342_(ACTIVE_DOG)) instanceof AnimalPathDogEntity active && active.m_6084_()) return false;
        Vec3 position = AbilitySummoning.position(caster);
        AnimalPathDogEntity dog = AbilitySummoning.create(caster, GaldeTra.ANIMAL_PATH_DOG.get(), position);
        if (dog == null) return false;
        dog.configure(player);
        level.m_8767_(ParticleTypes.f_123759_, dog.m_20185_(), dog.m_20186_() + HEIGHT / 2.0D, dog.m_20189_(), 100, WIDTH / 2.0D, HEIGHT / 2.0D, WIDTH / 2.0D, 0.06D);
        return true;
    }

    @Override public boolean m_6779_(LivingEntity target) {
        LivingEntity owner = this.m_269323_();
        // Needs the base check to pass and, when an owner exists, CanonJutsuEvents.enemy to accept
        // the target against the owner. An ownerless dog falls back to the base check alone.
        return super.m_6779_(target) && (owner == null || CanonJutsuEvents.enemy(owner, target));
    }

    @Override public boolean m_7327_(Entity target) {
        if (!(target instanceof LivingEntity living) || !this.m_6779_(living) || this.m_9236_().m_46467_() < this.nextBite) return false;
        boolean hit = super.m_7327_(target);
        // The cooldown starts only on a landed hit, so a failed attack can be retried at once. A
        // hit at game time 1000 blocks further bites until 1040.
        if (hit) { this.nextBite = this.m_9236_().m_46467_() + 40L; this.triggerAnim("bite", "bite"); this.m_5496_(SoundEvents.f_12619_, 1.5F, 0.6F); }
        return hit;
    }

    @Override public void m_8119_() {
        super.m_8119_();
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        LivingEntity owner = this.m_269323_();
        // The dog ends at the deadline. For a dog with an owner UUID it also ends when m_269323_
        // is null, the owner fails m_6084_, m_5833_ is true, the owner is in another level, or the
        // owner's ACTIVE_DOG is missing or names a different UUID.
        if (this.m_9236_().m_46467_() >= this.expiresAt || (this.m_21805_() != null && (owner == null || !owner.m_6084_() || owner.m_5833_() || owner.m_9236_() != this.m_9236_() || !owner.getPersistentData().m_128403_(ACTIVE_DOG) || !this.m_20148_().equals(owner.getPersistentData().m_128342_(ACTIVE_DOG))))) {
            level.m_8767_(ParticleTypes.f_123759_, this.m_20185_(), this.m_20186_() + HEIGHT / 2.0D, this.m_20189_(), 40, WIDTH / 2.0D, HEIGHT / 2.0D, WIDTH / 2.0D, 0.04D); this.m_146870_(); return;
        }
        // A target that no longer passes m_6779_ is dropped here, whichever goal chose it.
        if (this.m_5448_() != null && !this.m_6779_(this.m_5448_())) this.m_6710_(null);
    }

    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128356_("DogExpiresAt", this.expiresAt); tag.m_128356_("DogNextBite", this.nextBite); }
    /**
     * A tag without DogExpiresAt gets a fresh 600-tick deadline from the current game time. A
     * missing DogNextBite reads as 0, which allows an immediate bite.
     */
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); this.expiresAt = tag.m_128441_("DogExpiresAt") ? tag.m_128454_("DogExpiresAt") : this.m_9236_().m_46467_() + 600L; this.nextBite = tag.m_128454_("DogNextBite"); }
    /**
     * Breeding yields no offspring (null), and m_6898_ accepts no stack.
     */
    @Override public AgeableMob m_142606_(ServerLevel level, AgeableMob partner) { return null; }
    @Override public boolean m_6898_(ItemStack stack) { return false; }
    @Override protected boolean m_6125_() { return false; }
    @Override public boolean m_6785_(double distance) { return false; }
    @Override public AABB m_6921_() { return super.m_6921_().m_82400_(8.0D); }
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Walk loops while the state reports movement and stops otherwise, with a 4-tick
        // transition.
        controllers.add(new AnimationController<>(this, "walk", 4, state -> state.isMoving() ? state.setAndContinue(WALK) : PlayState.STOP));
        // This handler always stops, so the bite plays only when m_7327_ calls triggerAnim("bite",
        // "bite"), which names this controller and its trigger.
        controllers.add(new AnimationController<>(this, "bite", 0, state -> PlayState.STOP).triggerableAnim("bite", RawAnimation.begin().thenPlay("animation.dog.bite")));
    }
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return this.animationCache; }
}
