// Stand-in for Minecraft 1.20.1: net.minecraft.world.phys.HitResult, as the mod uses it. Not the real class.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 f_82445_; // location

    protected HitResult(Vec3 location) { this.f_82445_ = location; }

    public Vec3 m_82450_() { return f_82445_; } // getLocation
    public Vec3 getLocation() { return f_82445_; }
    public abstract Type m_6662_(); // getType
    public Type getType() { return m_6662_(); }

    public enum Type { MISS, BLOCK, ENTITY }
}
