/*
 * Summons a charging block-sized entity that runs straight along the caster's yaw. It damages and
 * knocks back each enemy of its owner once, in the space it sweeps through. summon places it 7.5
 * blocks ahead if the ray there is clear, and configure sets owner, yaw and first velocity. Each
 * server tick moves it at up to SPEED with gravity and tests targets against the path from the old
 * box centre to the new one. The struck set, remaining life and distance are saved, and the charge
 * ends after 59 moving ticks, at RANGE, when f_19862_ is set, or when the owner is lost.
 */
package com.galdetra;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class AnimalPathOxEntity extends Entity implements GeoEntity {
    public static final float MODEL_SCALE = 2.0F;
    public static final float WIDTH = 5.0F;
    public static final float HEIGHT = 5.5F;
    /**
     * DEPTH is the footprint length along the facing and WIDTH the length across it, as m_142242_
     * combines them.
     */
    public static final float DEPTH = 8.0F;
    public static final double SPEED = 1.2D;
    public static final double RANGE = 48.0D;
    public static final float DAMAGE = 24.0F;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * UUIDs already hit during this charge. A target is tried for damage at most once, even if the
     * ox sweeps over it again.
     */
    private final Set<UUID> struck = new HashSet<>();
    private UUID ownerId;
    private LivingEntity owner;
    /**
     * This is decremented before the check, so 60 allows 59 moving ticks and the 60th call ends
     * the entity.
     */
    private int remainingLife = 60;
    /**
     * The sum of the horizontal length (m_165924_) of each tick's actual movement, not the
     * requested speed.
     */
    private double traveled;

    public AnimalPathOxEntity(EntityType<? extends AnimalPathOxEntity> type, Level level) { super(type, level); }
    @Override protected void m_8097_() {}
    // Axis-aligned box enclosing the WIDTH x DEPTH footprint rotated by yaw
    @Override protected AABB m_142242_() {
        double angle = Math.toRadians(this.m_146908_());
        // Each half-extent projects both footprint sides onto the axis. At yaw 0 the box is 5 in x
        // by 8 in z, and at 90 it is 8 by 5. At 45, 0.7071 × (5 + 8) ≈ 9.19 on both axes.
        double x = (Math.abs(Math.cos(angle)) * WIDTH + Math.abs(Math.sin(angle)) * DEPTH) * 0.5D;
        double z = (Math.abs(Math.sin(angle)) * WIDTH + Math.abs(Math.cos(angle)) * DEPTH) * 0.5D;
        return new AABB(this.m_20185_() - x, this.m_20186_(), this.m_20189_() - z, this.m_20185_() + x, this.m_20186_() + HEIGHT, this.m_20189_() + z);
    }

    static boolean summon(LivingEntity caster) {
        if (!(caster.m_9236_() instanceof ServerLevel level)) return false;
        Vec3 direction = Vec3.m_82498_(0, caster.m_146908_());
        // 7.5 blocks ahead with a half-depth of 4, so along the facing the box spans about 3.5 to
        // 11.5 blocks from the caster.
        Vec3 position = caster.m_20182_().m_82549_(direction.m_82490_(7.5D));
        // The summon is refused when a block collider lies between the caster's m_146892_ and a
        // point 1 block above the spawn.
        if (level.m_45547_(new ClipContext(caster.m_146892_(), position.m_82520_(0.0D, 1.0D, 0.0D), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).m_6662_() != HitResult.Type.MISS) return false;
        AnimalPathOxEntity ox = AbilitySummoning.create(caster, GaldeTra.ANIMAL_PATH_OX.get(), position);
        if (ox == null) return false;
        ox.configure(caster);
        // On failure the created ox gets m_146870_ before returning false, so a blocked summon
        // leaves nothing behind.
        if (!level.m_45756_(ox, ox.m_20191_())) { ox.m_146870_(); return false; }
        level.m_8767_(ParticleTypes.f_123759_, ox.m_20185_(), ox.m_20186_() + 1.0D, ox.m_20189_(), 50, 2.0D, 1.0D, 2.0D, 0.08D);
        return true;
    }

    void configure(LivingEntity caster) {
        this.owner = caster; this.ownerId = caster.m_20148_(); this.m_146922_(caster.m_146908_());
        this.m_146884_(this.m_20182_()); this.m_20256_(Vec3.m_82498_(0, this.m_146908_()).m_82490_(SPEED));
    }

    @Override public void m_8119_() {
        super.m_8119_(); if (!(this.m_9236_() instanceof ServerLevel level)) return;
        if (this.owner == null && this.ownerId != null && level.m_8791_(this.ownerId) instanceof LivingEntity living) this.owner = living;
        if (this.owner == null || !this.owner.m_6084_() || this.owner.m_9236_() != level || --this.remainingLife <= 0) { this.m_146870_(); return; }
        Vec3 direction = Vec3.m_82498_(0, this.m_146908_());
        Vec3 before = this.m_20182_();
        AABB previousBox = this.m_20191_();
        // The last step is shortened so the total never passes RANGE: with 47.5 traveled, the
        // speed is 0.5.
        double speed = Math.min(SPEED, RANGE - this.traveled);
        // While m_20096_ is true the vertical velocity is reset to -0.08. In the air it drops by
        // 0.08 per tick, down to at most -1.5.
        double fall = this.m_20096_() ? -0.08D : Math.max(-1.5D, this.m_20184_().f_82480_ - 0.08D);
        this.m_20256_(direction.m_82490_(speed).m_82520_(0.0D, fall, 0.0D));
        this.m_6478_(MoverType.SELF, this.m_20184_());
        Vec3 movement = this.m_20182_().m_82546_(before);
        // Only movement that actually happened counts, so a tick cut short by collision adds less
        // distance.
        this.traveled += movement.m_165924_();
        // Hit everything swept between the previous and current box this tick
        AABB sweep = previousBox.m_82367_(this.m_20191_());
        Vec3 start = previousBox.m_82399_();
        Vec3 end = this.m_20191_().m_82399_();
        for (LivingEntity target : level.m_6443_(LivingEntity.class, sweep, entity -> entity != this.owner && entity.m_6084_() && !entity.m_5833_() && !this.struck.contains(entity.m_20148_()) && FireReleaseJutsus.enemy(this.owner, entity))) {
            // Each target box is grown by half the ox's previous box extents. Testing the centre
            // path from start to end against it then approximates a box-to-box sweep.
            AABB expanded = target.m_20191_().m_82377_(previousBox.m_82362_() * 0.5D, previousBox.m_82376_() * 0.5D, previousBox.m_82385_() * 0.5D);
            // A target counts as touched when the start centre is already inside the grown box or
            // the segment crosses it.
            if (!expanded.m_82390_(start) && expanded.m_82371_(start, end).isEmpty()) continue;
            // A block collider between the ox's centre and the target's centre shields the target.
            if (level.m_45547_(new ClipContext(this.m_20191_().m_82399_(), target.m_20191_().m_82399_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS) continue;
            // The UUID is recorded before damage, so a target whose m_6469_ returns false is still
            // not tried again.
            this.struck.add(target.m_20148_());
            if (target.m_6469_(this.m_269291_().m_269104_(this, this.owner), DAMAGE)) {
                // Knockback is applied only when the damage was accepted, pushing the target along
                // the charge direction and upward.
                target.m_5997_(direction.f_82479_ * 1.4D, 0.45D, direction.f_82481_ * 1.4D);
                target.f_19864_ = true;
            }
        }
        if (this.f_19797_ % 3 == 0) level.m_8767_(ParticleTypes.f_123796_, this.m_20185_(), this.m_20186_() + 0.1D, this.m_20189_(), 8, 1.0D, 0.1D, 1.0D, 0.02D);
        // The 0.001 tolerance ends the charge when floating-point sums land just below 48.
        if (this.f_19862_ || this.traveled >= RANGE - 0.001D) this.m_146870_();
    }

    @Override public void m_5997_(double x, double y, double z) {}
    @Override public boolean m_6094_() { return false; }
    @Override protected void m_7380_(CompoundTag tag) {
        if (this.ownerId != null) tag.m_128362_("Owner", this.ownerId);
        tag.m_128405_("RemainingLife", this.remainingLife); tag.m_128347_("Traveled", this.traveled);
        ListTag hits = new ListTag(); for (UUID id : this.struck) hits.add(NbtUtils.m_129226_(id)); tag.m_128365_("Struck", hits);
    }
    @Override protected void m_7378_(CompoundTag tag) {
        this.ownerId = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null; this.owner = null;
        // A missing RemainingLife restores the full 60, and a missing Traveled reads as 0. The
        // struck set is cleared first, so the loaded list replaces it rather than adding to it.
        this.remainingLife = tag.m_128441_("RemainingLife") ? tag.m_128451_("RemainingLife") : 60; this.traveled = tag.m_128459_("Traveled"); this.struck.clear();
        for (Tag hit : tag.m_128437_("Struck", 11)) this.struck.add(NbtUtils.m_129233_(hit));
    }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller loops the charge animation for the whole life, with no stop
        // condition.
        controllers.add(new AnimationController<>(this, "charge", 0, state -> state.setAndContinue(RawAnimation.begin().thenLoop("animation.ox.charge"))));
    }
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }
}
