/*
 * Spawns a stationary helper beside a caster that, after REVEAL_TICKS of server ticks, gives its
 * owner two effects lasting CLOAK_TICKS and hides itself, then ends itself once the count reaches
 * REVEAL_TICKS + CLOAK_TICKS. summon places and checks it, configure binds the owner, and m_8119_
 * runs the timer on the server only. The owner is kept both as a live reference and as a UUID,
 * because m_7378_ clears the reference and the next tick must find the owner again by id. Only the
 * owner id and the elapsed count are saved.
 */
package com.galdetra;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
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
import software.bernie.geckolib.util.GeckoLibUtil;

public final class AnimalPathChameleonEntity extends Entity implements GeoEntity {
    public static final float MODEL_SCALE = 1.5F;
    /**
     * The full life is REVEAL_TICKS + CLOAK_TICKS = 340 counted ticks: the effects start at
     * elapsed 40 and last 300, so they run out at elapsed 340, the tick on which the entity ends.
     */
    public static final int REVEAL_TICKS = 40;
    public static final int CLOAK_TICKS = 300;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private LivingEntity owner;
    private UUID ownerId;
    /**
     * Counts only the ticks that pass every server-side check in m_8119_. It is saved as Elapsed
     * and clamped to at least 0 on load.
     */
    private int elapsed;

    public AnimalPathChameleonEntity(EntityType<? extends AnimalPathChameleonEntity> type, Level level) {
        super(type, level);
        this.m_20242_(true);
    }

    @Override protected void m_8097_() {}
    @Override public AABB m_6921_() { return this.m_20191_().m_82400_(3.0D); }

    static boolean summon(LivingEntity caster) {
        // Spawning needs a server level, so a call on a client-side caster returns false and
        // changes nothing.
        if (!(caster.m_9236_() instanceof ServerLevel level)) return false;
        // The spawn point is 4 blocks from the caster, found by subtracting Vec3.m_82498_(0, yaw)
        // scaled by 4 from the caster's position.
        Vec3 spawn = caster.m_20182_().m_82546_(Vec3.m_82498_(0, caster.m_146908_()).m_82490_(4.0D));
        // The summon is refused when any block collider lies on the ray from caster.m_146892_() to
        // the spawn point raised by caster.m_20192_(), so a wall between caster and spot blocks
        // it.
        if (level.m_45547_(new ClipContext(caster.m_146892_(), spawn.m_82520_(0.0D, caster.m_20192_(), 0.0D), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).m_6662_() != HitResult.Type.MISS) return false;
        AnimalPathChameleonEntity chameleon = AbilitySummoning.create(caster, GaldeTra.ANIMAL_PATH_CHAMELEON.get(), spawn);
        if (chameleon == null) return false;
        chameleon.configure(caster);
        // This check runs after configure has set the yaw and position. On failure the created
        // entity gets m_146870_ before returning false, so no chameleon is left behind.
        if (!level.m_45756_(chameleon, chameleon.m_20191_())) { chameleon.m_146870_(); return false; }
        level.m_8767_(ParticleTypes.f_123759_, spawn.f_82479_, spawn.f_82480_ + 1.0D, spawn.f_82481_, 40, 1.0D, 1.0D, 1.0D, 0.05D);
        return true;
    }

    void configure(LivingEntity caster) {
        this.owner = caster; this.ownerId = caster.m_20148_(); this.m_146922_(caster.m_146908_()); this.m_146884_(this.m_20182_());
    }

    @Override public void m_8119_() {
        // Velocity is zeroed on every tick on both sides, before the server-only part. Together
        // with the empty m_6478_ this keeps the entity in place.
        super.m_8119_(); this.m_20256_(Vec3.f_82478_);
        if (!(this.m_9236_() instanceof ServerLevel level) || this.m_213877_()) return;
        // After a load, owner is null but ownerId survives, so the owner is looked up again by
        // UUID. If the lookup fails this tick, the next check ends the chameleon.
        if (this.owner == null && this.ownerId != null && level.m_8791_(this.ownerId) instanceof LivingEntity living) this.owner = living;
        // The chameleon ends when the owner is missing, fails m_6084_, returns true from m_5833_,
        // or is in another level.
        if (this.owner == null || !this.owner.m_6084_() || this.owner.m_5833_() || this.owner.m_9236_() != level) { this.m_146870_(); return; }
        // Pre-increment: on the 340th counted tick elapsed reaches 340, and the entity ends before
        // the reveal check runs.
        if (++this.elapsed >= REVEAL_TICKS + CLOAK_TICKS) { this.m_146870_(); return; }
        // After the reveal delay the owner turns invisible and the chameleon hides itself
        if (this.elapsed == REVEAL_TICKS) {
            // elapsed equals REVEAL_TICKS on one tick only, so the effects are applied once. A
            // chameleon loaded with Elapsed already past 40 does not reapply them; m_7378_
            // restores only its hidden state.
            this.owner.m_7292_(new MobEffectInstance(MobEffects.f_19609_, CLOAK_TICKS, 0, false, false, true));
            this.owner.m_7292_(new MobEffectInstance(GaldeTra.CHAMELEON_CLOAK.get(), CLOAK_TICKS, 0, false, false, true));
            this.m_6842_(true);
        }
    }

    /**
     * m_6478_ and m_5997_ do nothing, so neither call can change this entity's position.
     */
    @Override public void m_6478_(MoverType type, Vec3 movement) {}
    @Override public void m_5997_(double x, double y, double z) {}
    @Override public boolean m_6094_() { return false; }

    @Override protected void m_7380_(CompoundTag tag) {
        if (this.ownerId != null) tag.m_128362_("Owner", this.ownerId);
        tag.m_128405_("Elapsed", this.elapsed);
    }

    @Override protected void m_7378_(CompoundTag tag) {
        // The reference is cleared so that m_8119_ resolves the owner from the saved UUID. A tag
        // without Owner leaves ownerId null, which ends the entity on its next server tick.
        this.ownerId = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null; this.owner = null;
        this.elapsed = Math.max(0, tag.m_128451_("Elapsed"));
        // The hidden state is rebuilt from elapsed, so a chameleon saved after the reveal point
        // loads hidden.
        this.m_20242_(true); this.m_6842_(this.elapsed >= REVEAL_TICKS);
    }

    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
    /**
     * No controllers are registered; the cache only serves getAnimatableInstanceCache.
     */
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }
}
