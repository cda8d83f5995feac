// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.projectile.Projectile, as the mod uses it. Not the real class.
// Keeps its owner; shoot sets the motion; onHit dispatches to entity/block hits after Forge's ProjectileImpactEvent.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;
    private boolean leftOwner, hasBeenShot;
    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }
    @Override protected void m_8097_() {}
    public void m_5602_(Entity owner) { if (owner != null) { ownerUUID = owner.m_20148_(); cachedOwner = owner; } }
    public void setOwner(Entity owner) { m_5602_(owner); }
    public Entity m_19749_() {
        if (cachedOwner != null && !cachedOwner.m_213877_()) return cachedOwner;
        if (ownerUUID != null && m_9236_() instanceof ServerLevel s) { cachedOwner = s.m_8791_(ownerUUID); return cachedOwner; }
        return null;
    }
    public Entity getOwner() { return m_19749_(); }
    /**
     * The game also emits a projectile-shoot game event on the first tick; the stub only sets the
     * flag.
     */
    @Override public void m_8119_() { if (!hasBeenShot) hasBeenShot = true; if (!leftOwner) leftOwner = checkLeftOwner(); super.m_8119_(); }
    private boolean checkLeftOwner() {
        Entity owner = m_19749_();
        if (owner == null) return true;
        for (Entity e : m_9236_().m_6249_(this, m_20191_().m_82369_(m_20184_()).m_82400_(1.0), x -> !x.m_5833_() && x.m_6087_()))
            if (e.m_20201_() == owner.m_20201_()) return false;
        return true;
    }
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 v = new Vec3(x, y, z).m_82541_().m_82520_(f_19796_.m_216328_(0.0, 0.0172275 * inaccuracy), f_19796_.m_216328_(0.0, 0.0172275 * inaccuracy), f_19796_.m_216328_(0.0, 0.0172275 * inaccuracy)).m_82490_(velocity);
        m_20256_(v);
        double h = Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_);
        m_146922_((float) (Math.atan2(v.f_82479_, v.f_82481_) * (180.0 / Math.PI)));
        m_146926_((float) (Math.atan2(v.f_82480_, h) * (180.0 / Math.PI)));
        f_19859_ = m_146908_(); f_19860_ = m_146909_();
    }
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) { m_6686_(x, y, z, velocity, inaccuracy); }
    public void m_37251_(Entity shooter, float xRot, float yRot, float roll, float velocity, float inaccuracy) {
        float r = (float) Math.PI / 180F;
        float x = (float) (-Math.sin(yRot * r) * Math.cos(xRot * r)), y = (float) -Math.sin((xRot + roll) * r), z = (float) (Math.cos(yRot * r) * Math.cos(xRot * r));
        m_6686_(x, y, z, velocity, inaccuracy);
        Vec3 m = shooter.m_20184_();
        m_20256_(m_20184_().m_82520_(m.f_82479_, shooter.m_20096_() ? 0.0 : m.f_82480_, m.f_82481_));
    }
    /**
     * The game also emits a projectile-land game event after a block hit.
     */
    protected void m_6532_(HitResult hit) {
        HitResult.Type type = hit.m_6662_();
        if (type == HitResult.Type.ENTITY) m_5790_((EntityHitResult) hit);
        else if (type == HitResult.Type.BLOCK) m_8060_((BlockHitResult) hit);
    }
    protected void onHit(HitResult hit) { m_6532_(hit); }
    protected void m_5790_(EntityHitResult hit) {}
    /**
     * Empty here; the game lets the struck block state react through its onProjectileHit.
     */
    protected void m_8060_(BlockHitResult hit) {}
    protected boolean m_5603_(Entity target) {
        if (!target.m_6087_() || target.m_5833_() || !target.m_6084_()) return false;
        Entity owner = m_19749_();
        return owner == null || leftOwner || !owner.m_20365_(target);
    }
    protected boolean canHitEntity(Entity target) { return m_5603_(target); }
    protected void m_37283_() { Vec3 v = m_20184_(); double h = Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_); m_146926_((float) (Math.atan2(v.f_82480_, h) * (180.0 / Math.PI))); m_146922_((float) (Math.atan2(v.f_82479_, v.f_82481_) * (180.0 / Math.PI))); }
    /** Finds what the motion of this tick hits (the nearest entity on the way, else nothing) and hands it to onHit after ProjectileImpactEvent. */
    protected void impact() {
        Vec3 from = m_20182_(), to = from.m_82549_(m_20184_());
        HitResult hit = m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this));
        if (hit.m_6662_() != HitResult.Type.MISS) to = hit.m_82450_();
        EntityHitResult entityHit = ProjectileUtil.m_37304_(m_9236_(), this, from, to, m_20191_().m_82369_(to.m_82546_(from)).m_82400_(1.0), this::m_5603_);
        if (entityHit != null) hit = entityHit;
        if (hit.m_6662_() != HitResult.Type.MISS && !m_213877_() && !net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.ProjectileImpactEvent(this, hit))) m_6532_(hit);
    }
    @Override protected void m_7380_(CompoundTag tag) { if (ownerUUID != null) tag.m_128362_("Owner", ownerUUID); if (leftOwner) tag.m_128379_("LeftOwner", true); tag.m_128379_("HasBeenShot", hasBeenShot); }
    @Override protected void m_7378_(CompoundTag tag) { if (tag.m_128403_("Owner")) { ownerUUID = tag.m_128342_("Owner"); cachedOwner = null; } leftOwner = tag.m_128471_("LeftOwner"); hasBeenShot = tag.m_128471_("HasBeenShot"); }
}
