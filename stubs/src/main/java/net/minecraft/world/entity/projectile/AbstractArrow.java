// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.projectile.AbstractArrow, as the mod uses it. Not the real class.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY; public static Pickup m_36808_(int v) { return v < 0 || v >= values().length ? DISALLOWED : values()[v]; } }
    protected boolean f_36703_; // inGround
    public Pickup f_36705_ = Pickup.DISALLOWED; // pickup
    private double baseDamage = 2.0;
    private int knockback;
    private boolean crit;
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level) { this(type, level); m_6034_(x, y, z); }
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity shooter, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20188_() - 0.1, shooter.m_20189_(), level); m_5602_(shooter);
        if (shooter instanceof net.minecraft.world.entity.player.Player) f_36705_ = Pickup.ALLOWED;
    }
    public void m_36781_(double d) { baseDamage = d; }
    public double m_36789_() { return baseDamage; }
    public void m_36735_(int k) { knockback = k; }
    public void m_36762_(boolean c) { crit = c; }
    public boolean m_36792_() { return crit; }
    protected abstract ItemStack m_7941_();
    @Override public void m_8119_() {
        if (!f_36703_ && !m_9236_().f_46443_) impact();
        if (m_213877_()) return;
        super.m_8119_();
        if (f_36703_) return;
        m_37283_();
        Vec3 v = m_20184_();
        // Drag stays 0.99 even in water, where the game's arrows slow by 0.6 a tick.
        m_20334_(v.f_82479_ * 0.99, v.f_82480_ * 0.99 - (m_20068_() ? 0.0 : 0.05), v.f_82481_ * 0.99);
    }
    @Override protected void m_5790_(EntityHitResult hit) {
        Entity target = hit.m_82443_();
        int damage = (int) Math.ceil(Math.min(m_20184_().m_82553_() * baseDamage, Integer.MAX_VALUE));
        if (crit) damage += f_19796_.m_188503_(damage / 2 + 2);
        Entity owner = m_19749_();
        if (target.m_6469_(m_269291_().m_269418_(this, owner == null ? this : owner), damage)) {
            if (target instanceof LivingEntity living && knockback > 0) {
                // This push ignores the target's knockback resistance, which the game subtracts
                // from it.
                Vec3 k = m_20184_().m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(knockback * 0.6);
                if (k.m_82556_() > 0.0) living.m_5997_(k.f_82479_, 0.1, k.f_82481_);
            }
            m_146870_();
        } else { m_20256_(m_20184_().m_82490_(-0.1)); }
    }
    @Override protected void m_8060_(net.minecraft.world.phys.BlockHitResult hit) {
        super.m_8060_(hit);
        // The arrow rests exactly at the hit point and then never leaves the ground or despawns;
        // the game backs it off 0.05 along its motion and frees it once the block is gone.
        Vec3 at = hit.m_82450_(); m_6034_(at.f_82479_, at.f_82480_, at.f_82481_); m_20256_(Vec3.f_82478_); f_36703_ = true; crit = false;
    }
    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128379_("inGround", f_36703_); tag.m_128344_("pickup", (byte) f_36705_.ordinal()); tag.m_128347_("damage", baseDamage); tag.m_128379_("crit", crit); }
    @Override protected void m_7378_(CompoundTag tag) { super.m_7378_(tag); f_36703_ = tag.m_128471_("inGround"); f_36705_ = Pickup.m_36808_(tag.m_128445_("pickup")); if (tag.m_128441_("damage")) baseDamage = tag.m_128459_("damage"); crit = tag.m_128471_("crit"); }
}
