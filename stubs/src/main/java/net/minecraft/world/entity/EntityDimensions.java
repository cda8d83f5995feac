// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.EntityDimensions, as the mod uses it. Not the real class.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class EntityDimensions {
    public final float f_20377_, f_20378_; // width, height
    public final boolean f_20379_; // fixed
    public EntityDimensions(float width, float height, boolean fixed) { this.f_20377_ = width; this.f_20378_ = height; this.f_20379_ = fixed; }
    public static EntityDimensions m_20395_(float w, float h) { return new EntityDimensions(w, h, false); }
    public static EntityDimensions m_20398_(float w, float h) { return new EntityDimensions(w, h, true); }
    public static EntityDimensions scalable(float w, float h) { return m_20395_(w, h); }
    public static EntityDimensions fixed(float w, float h) { return m_20398_(w, h); }
    public EntityDimensions m_20388_(float s) { return m_20390_(s, s); }
    public EntityDimensions m_20390_(float ws, float hs) { return f_20379_ || ws == 1.0F && hs == 1.0F ? this : m_20395_(f_20377_ * ws, f_20378_ * hs); }
    public AABB m_20393_(Vec3 pos) { return m_20384_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }
    public AABB m_20384_(double x, double y, double z) { float w = f_20377_ / 2.0F; return new AABB(x - w, y, z - w, x + w, y + f_20378_, z + w); }
    @Override public String toString() { return "EntityDimensions w=" + f_20377_ + ", h=" + f_20378_ + ", fixed=" + f_20379_; }
}
