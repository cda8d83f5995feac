// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.portal.PortalInfo, as the mod uses it. Not the real class.
package net.minecraft.world.level.portal;

import net.minecraft.world.phys.Vec3;

public class PortalInfo {
    public final Vec3 f_77676_, f_77677_; // pos, speed
    public final float f_77678_, f_77679_; // yRot, xRot

    public PortalInfo(Vec3 pos, Vec3 speed, float yRot, float xRot) { this.f_77676_ = pos; this.f_77677_ = speed; this.f_77678_ = yRot; this.f_77679_ = xRot; }
}
