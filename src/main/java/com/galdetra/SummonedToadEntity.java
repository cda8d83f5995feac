/*
 * A tamable summoned toad with a normal and a giant form, where isGiant compares the entity type
 * to GaldeTra.GIANT_SUMMONED_TOAD. The static summonPosition/summon pair refuses while the caster
 * already has a live active toad, then creates one through AbilitySummoning and links it to the
 * caster with configure. That link is the toad's UUID in the owner's persistent data under
 * ACTIVE_TOAD, and the server tick removes the toad once its expiry passes or the link no longer
 * names it. Byte events 61 to 64 copy the attack, hop and oil animation counters to clients, and
 * the giant form hands riding to GiantSummonRiding.
 */
package com.galdetra;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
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

/**
 * Both forms share this class, so every override that differs by form branches on isGiant() rather
 * than being split into a subclass.
 */
public class SummonedToadEntity extends TamableAnimal {
    /**
     * Key in the owner's persistent data holding the UUID of the one toad that counts as active;
     * configure writes it, the server tick and summonPosition read it.
     */
    private static final String ACTIVE_TOAD = "galdetra:active_toad";
    /**
     * Level-clock value from m_46467_ at which the server tick removes the toad; set in the
     * constructor, reset by configure, and saved and loaded as ToadExpiresAt.
     */
    private long expiresAt;
    /**
     * Public animation counters set from the byte events in m_7822_; attackTicks and hopTicks
     * count down on both sides.
     */
    public int attackTicks;
    public int hopTicks;
    /**
     * Server-only gap between hops, set to 12 after each hop.
     */
    private int hopCooldown;
    /**
     * Counted down only on the client, because the server branch of m_8119_ returns before
     * reaching that decrement.
     */
    public int oilTicks;
    private int oilCooldown = 40;
    /**
     * Level-clock value before which the giant refuses m_7327_; pushed 60 past the current clock
     * after each landed hit.
     */
    private long nextGiantTongueAttack;

    public SummonedToadEntity(EntityType<? extends SummonedToadEntity> type, Level level) {
        // isGiant() already works here because super has stored the entity type; m_274367_ gets
        // 3.0 for the giant and 1.0 otherwise.
        super(type, level); expiresAt = level.m_46467_() + 600L; this.m_274367_(isGiant() ? 3.0F : 1.0F);
    }
    public static AttributeSupplier.Builder createAttributes() {
        // Base values for all five attributes; createGiantAttributes starts from this builder and
        // overrides four of them, keeping f_22279_ at .3.
        return TamableAnimal.m_21552_().m_22268_(Attributes.f_22276_,50).m_22268_(Attributes.f_22279_,.3).m_22268_(Attributes.f_22277_,32).m_22268_(Attributes.f_22281_,7).m_22268_(Attributes.f_22278_,.2);
    }
    public boolean isGiant() { return m_6095_() == GaldeTra.GIANT_SUMMONED_TOAD.get(); }
    public static AttributeSupplier.Builder createGiantAttributes() {
        return createAttributes().m_22268_(Attributes.f_22276_, 80).m_22268_(Attributes.f_22281_, 8).m_22268_(Attributes.f_22277_, 64).m_22268_(Attributes.f_22278_, 0.6);
    }
    /**
     * The box from super is passed through m_82400_ with 10.0 for the giant and 0.5 for the normal
     * toad.
     */
    @Override public AABB m_6921_() { return super.m_6921_().m_82400_(isGiant() ? 10.0 : 0.5); }
    @Override protected void m_8099_() {
        // Every movement goal below except MountedSummonAttackGoal is gated on !m_20160_(), so
        // while that holds only the mounted goal can drive attacks.
        f_21345_.m_25352_(0,new FloatGoal(this)); f_21345_.m_25352_(1,new MountedSummonAttackGoal(this, 60));
        f_21345_.m_25352_(1,new MeleeAttackGoal(this,1.2,true){
            @Override public boolean m_8036_(){return !SummonedToadEntity.this.m_20160_()&&super.m_8036_();}
            @Override public boolean m_8045_(){return !SummonedToadEntity.this.m_20160_()&&super.m_8045_();}
            // The giant's interval of 60 matches the 60-tick gap that m_7327_ enforces through
            // nextGiantTongueAttack.
            @Override protected int m_25566_(){return isGiant() ? 60 : super.m_25566_();}
            @Override protected double m_6639_(LivingEntity entity){
                if (!isGiant()) return super.m_6639_(entity);
                // Squared reach from half of each width plus 1.5; with widths of 6 and 0.6 that is
                // 3 + 0.3 + 1.5 = 4.8, returned as 23.04.
                double reach = SummonedToadEntity.this.m_20205_() * .5 + entity.m_20205_() * .5 + 1.5;
                return reach * reach;
            }
        });
        f_21345_.m_25352_(2,new FollowOwnerGoal(this, 1.1, isGiant() ? 64.0F : 16.0F, isGiant() ? 32.0F : 8.0F, false){
            private int pathCooldown;
            // Zeroing the cooldown makes the first m_8037_ call repath at once, since
            // --pathCooldown gives -1, which is not above zero.
            @Override public void m_8056_(){super.m_8056_();pathCooldown=0;}
            @Override public boolean m_8036_(){return !SummonedToadEntity.this.m_20160_()&&super.m_8036_();}
            @Override public boolean m_8045_(){return !SummonedToadEntity.this.m_20160_()&&super.m_8045_();}
            @Override public void m_8037_(){
                // repath toward the owner in bounded steps every 10 ticks
                LivingEntity owner = SummonedToadEntity.this.m_269323_(); if (owner == null || --pathCooldown > 0) return;
                pathCooldown = 10; Vec3 toward = owner.m_20182_().m_82546_(SummonedToadEntity.this.m_20182_());
                // Step is the distance beyond the stop range, capped at 16 (32 for the giant); for
                // a normal toad with its owner 30 away, max(0, 30 - 8) = 22 is capped to 16, and
                // at 10 away the step is 2.
                double step = Math.min(SummonedToadEntity.this.isGiant()?32.0:16.0,Math.max(0,toward.m_82553_()-(SummonedToadEntity.this.isGiant()?32:8)));
                Vec3 waypoint = SummonedToadEntity.this.m_20182_().m_82549_(toward.m_82541_().m_82490_(step)); SummonedToadEntity.this.m_21573_().m_26519_(waypoint.f_82479_, waypoint.f_82480_, waypoint.f_82481_, 1.1);
            }
        });
        f_21345_.m_25352_(3,new WaterAvoidingRandomStrollGoal(this,.8){
            // Strolling also requires no current target from m_5448_(), so wandering never
            // competes with a chase.
            @Override public boolean m_8036_(){return !SummonedToadEntity.this.m_20160_()&&SummonedToadEntity.this.m_5448_()==null&&super.m_8036_();}
            @Override public boolean m_8045_(){return !SummonedToadEntity.this.m_20160_()&&SummonedToadEntity.this.m_5448_()==null&&super.m_8045_();}
        });
        f_21345_.m_25352_(4,new RandomLookAroundGoal(this){
            @Override public boolean m_8036_(){return !SummonedToadEntity.this.m_20160_()&&super.m_8036_();}
            @Override public boolean m_8045_(){return !SummonedToadEntity.this.m_20160_()&&super.m_8045_();}
        });
        // Defending or helping the owner outranks retaliation, which outranks hunting any nearby
        // Monster.
        f_21346_.m_25352_(1,new OwnerHurtByTargetGoal(this)); f_21346_.m_25352_(2,new OwnerHurtTargetGoal(this));
        f_21346_.m_25352_(3,new HurtByTargetGoal(this)); f_21346_.m_25352_(4,new NearestAttackableTargetGoal<>(this,Monster.class,true));
    }

    /**
     * Writing this toad's UUID overwrites any earlier toad's entry, so the earlier toad fails its
     * ownership check on its next server tick and removes itself.
     */
    public void configure(Player owner) { m_7105_(true); m_21816_(owner.m_20148_()); owner.getPersistentData().m_128362_(ACTIVE_TOAD, m_20148_()); expiresAt = m_9236_().m_46467_() + 600L; }
    @Override public InteractionResult m_6071_(Player player, InteractionHand hand) { if (isGiant()) return GiantSummonRiding.mount(this, player); return super.m_6071_(player, hand); }
    @Override protected boolean m_7310_(Entity passenger) { return isGiant() && GiantSummonRiding.canRide(this, passenger); }
    @Override public LivingEntity m_6688_() { return isGiant() ? GiantSummonRiding.controller(this) : null; }
    /**
     * The player's own strafe and forward fields are used: sideways input is halved and backward
     * input quartered, so a forward value of -1 gives -0.25.
     */
    @Override protected Vec3 m_274312_(Player player, Vec3 input) { return new Vec3(player.f_20900_ * .5F, 0, player.f_20902_ < 0 ? player.f_20902_ * .25F : player.f_20902_); }
    /**
     * Ridden speed is the raw f_22279_ value, .3 for both forms.
     */
    @Override protected float m_245547_(Player player) { return (float)this.m_21133_(Attributes.f_22279_); }
    @Override protected void m_274498_(Player player, Vec3 input) {
        // The rider's m_146908_ value is copied into the toad's rotation and the three yaw fields
        // so they all agree, and m_146926_ gets 0.
        super.m_274498_(player, input); m_21573_().m_26573_(); m_146922_(player.m_146908_()); m_146926_(0); float yaw=m_146908_(); f_20885_=yaw; f_20883_=yaw; f_19859_=yaw;
    }
    @Override protected void m_19956_(Entity passenger, MoveFunction move) {
        if (!isGiant() || !m_20363_(passenger)) { super.m_19956_(passenger, move); return; }
        // The seat comes from GiantSummonRiding.headPosition, raised by the passenger's m_6049_
        // offset.
        Vec3 seat = GiantSummonRiding.headPosition(this); move.m_20372_(passenger, seat.f_82479_, seat.f_82480_ + passenger.m_6049_(), seat.f_82481_); passenger.m_183634_();
    }
    @Override public Vec3 m_7688_(LivingEntity passenger) { return isGiant() ? GiantSummonRiding.dismount(this, passenger) : super.m_7688_(passenger); }
    @Override public void m_142687_(RemovalReason reason) { if (isGiant()) this.m_20153_(); super.m_142687_(reason); }
    /**
     * An ownerless toad uses only the super check; an owned one also needs CanonJutsuEvents.enemy
     * to accept the target for its owner.
     */
    @Override public boolean m_6779_(LivingEntity target) { LivingEntity owner = m_269323_(); return super.m_6779_(target) && (owner == null || CanonJutsuEvents.enemy(owner, target)); }
    @Override public boolean m_7327_(Entity target) {
        if (!(target instanceof LivingEntity living) || !m_6779_(living)) return false;
        // Rejects attacks by the giant until nextGiantTongueAttack, even when the melee goal asks
        // for one.
        if (isGiant() && m_9236_().m_46467_() < nextGiantTongueAttack) return false;
        // Only a landed hit sets the cooldown, broadcasts event 61 and sets attackTicks locally,
        // so a missed swing leaves the giant free to try again.
        boolean hit = super.m_7327_(target); if (hit) { if (isGiant()) nextGiantTongueAttack = m_9236_().m_46467_() + 60L; m_9236_().m_7605_(this, (byte)61); attackTicks = 10; } return hit;
    }
    // 61: attack, 62: hop, 63: start oil, 64: stop oil
    @Override public void m_7822_(byte event) { if (event == 61) { attackTicks = 10; } else if (event == 62) { hopTicks = 10; } else if (event == 63) { oilTicks = 40; } else if (event == 64) { oilTicks = 0; } else { super.m_7822_(event); } }
    @Override public void m_8119_() {
        super.m_8119_(); if (attackTicks > 0) attackTicks--; if (hopTicks > 0) hopTicks--;
        if (m_9236_() instanceof ServerLevel server) {
            // Counts as rider movement when the sum of the absolute forward and strafe input
            // exceeds .01.
            if (hopCooldown > 0) hopCooldown--; boolean ridingMovement = m_6688_() instanceof Player rider && Math.abs(rider.f_20902_) + Math.abs(rider.f_20900_) > .01F;
            // Hops need m_20096_() true, m_20069_() false, m_21525_() false, movement from a rider
            // or unfinished navigation, and a zero cooldown; after a reset to 12, the decrement
            // reaches zero twelve ticks later.
            if (!m_21525_() && m_20096_() && !m_20069_() && (ridingMovement || !m_21573_().m_26571_()) && hopCooldown == 0) {
                // m_6135_ is skipped while m_20160_() holds, but the hop counter and event 62 are
                // still sent so clients animate.
                if (!m_20160_()) m_6135_(); hopTicks = 10; hopCooldown = 12; m_9236_().m_7605_(this, (byte)62);
            }
            // stays only until it expires and while its owner still holds it as the active toad
            LivingEntity owner = m_269323_(); if (m_9236_().m_46467_() < expiresAt && (m_21805_()==null || (owner != null && owner.m_6084_() && !owner.m_5833_() && owner.m_9236_()==m_9236_() && owner.getPersistentData().m_128403_(ACTIVE_TOAD) && m_20148_().equals(owner.getPersistentData().m_128342_(ACTIVE_TOAD))))) {
                // Drops a current target that m_6779_ now rejects.
                if (m_5448_() != null && !m_6779_(m_5448_())) m_6710_(null);
            } else { server.m_8767_(ParticleTypes.f_123759_, m_20185_(), m_20186_() + m_20206_() / 2, m_20189_(), 24, m_20205_() * .45, m_20206_() / 2.0, m_20205_() * .45, .04); m_146870_(); }
            // Returning here keeps the oilTicks countdown client-only.
            return;
        }
        if (oilTicks > 0) oilTicks--;
    }

    public static Vec3 summonPosition(Player caster) { return summonPosition(caster, false); }
    public static Vec3 summonPosition(Player caster, boolean giant) {
        // Blocks only when the stored UUID resolves to a SummonedToadEntity that passes m_6084_; a
        // missing or dead toad does not block a new summon.
        if (!(caster.m_9236_() instanceof ServerLevel level)) return null; if (caster.getPersistentData().m_128403_(ACTIVE_TOAD) && level.m_8791_(caster.getPersistentData().m_128342_(ACTIVE_TOAD)) instanceof SummonedToadEntity toad && toad.m_6084_()) return null;
        // The candidate comes from AbilitySummoning.position and is returned only if
        // GiantSummonSize.validPosition accepts it.
        Vec3 pos = AbilitySummoning.position(caster); return GiantSummonSize.validPosition(caster, pos) ? pos : null;
    }
    public static boolean summon(Player caster, Vec3 position) { return summon(caster, position, false); }
    public static boolean summon(Player caster, Vec3 position, boolean giant) {
        // Re-checks the given position and re-runs summonPosition, so the one-active-toad rule
        // holds even when the caller computed the position earlier.
        if (!(caster.m_9236_() instanceof ServerLevel level) || position == null || !GiantSummonSize.validPosition(caster, position) || summonPosition(caster, giant) == null) return false;
        var toad = AbilitySummoning.create(caster, (giant ? GaldeTra.GAMABUNTA : GaldeTra.SUMMONED_TOAD).get(), position);
        // configure runs only after creation succeeds, so a failed create leaves the owner's
        // ACTIVE_TOAD entry untouched.
        if (toad==null) return false; toad.configure(caster);
        // The giant gets 100 particles centred 5 above the position and spread 6, 5, 6; the normal
        // toad gets 32 centred 0.5 above.
        level.m_8767_(ParticleTypes.f_123759_,position.f_82479_,position.f_82480_+(giant?5:.5),position.f_82481_,giant?100:32,giant?6:.7,giant?5:.5,giant?6:.7,.06); return true;
    }
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128356_("ToadExpiresAt", expiresAt); }
    /**
     * A tag without ToadExpiresAt gets a fresh 600 window from the current clock.
     */
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); expiresAt = tag.m_128441_("ToadExpiresAt") ? tag.m_128454_("ToadExpiresAt") : m_9236_().m_46467_() + 600L; }
    /**
     * No offspring, no accepted food item, and m_6785_ returns false for every distance.
     */
    @Override public AgeableMob m_142606_(ServerLevel level, AgeableMob partner) { return null; }
    @Override public boolean m_6898_(ItemStack stack) { return false; }
    @Override protected boolean m_6125_() { return false; }
    @Override public boolean m_6785_(double distance) { return false; }
}
