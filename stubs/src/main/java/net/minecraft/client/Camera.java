// Stand-in for Minecraft 1.20.1: net.minecraft.client.Camera, as the mod uses it. Not the real class.
// Keeps the camera's position and rotation.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    private Vec3 f_90552_ = new Vec3(0, 0, 0); // position
    private float xRot, yRot;
    private final Quaternionf rotation = new Quaternionf();
    private net.minecraft.world.entity.Entity entity;
    private boolean detached;

    public void setPosition(Vec3 position) { m_90581_(position); }
    protected void m_90581_(Vec3 position) { this.f_90552_ = position; } // setPosition
    protected void m_90584_(double x, double y, double z) { m_90581_(new Vec3(x, y, z)); } // setPosition
    /** setup: at the entity's eyes, looking where it looks (a detached camera is not moved back here). */
    public void m_90575_(net.minecraft.world.level.BlockGetter level, net.minecraft.world.entity.Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.entity = entity;
        this.detached = detached;
        setRotation(entity.m_146908_(), entity.m_146909_());
        m_90584_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_());
    }
    public void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ(-yRot * ((float) Math.PI / 180F), xRot * ((float) Math.PI / 180F), 0F);
    }
    public net.minecraft.world.entity.Entity m_90592_() { return entity; } // getEntity
    public boolean m_90594_() { return detached; } // isDetached
    public Vec3 m_90583_() { return f_90552_; }
    public float m_90589_() { return xRot; }
    public float m_90590_() { return yRot; }
    public Quaternionf m_253121_() { return rotation; }
}
