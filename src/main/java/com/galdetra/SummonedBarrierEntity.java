/*
 * Base for stationary, gravity-free barrier walls that ignore movement and pushing, block other
 * living entities while alive, and remove themselves on the server after LIFETIME ticks. The
 * wall's box is rebuilt every tick from its yaw, and the remaining life is saved and reloaded with
 * the entity.
 */
package com.galdetra;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public abstract class SummonedBarrierEntity extends Entity {
    public static final int LIFETIME = 160;

    private int remainingLife = LIFETIME;

    protected SummonedBarrierEntity(EntityType<? extends SummonedBarrierEntity> type, Level level) {
        super(type, level);
        this.m_20242_(true);
    }

    @Override
    protected void m_8097_() {
    }

    /**
     * Builds a wall 1 wide, 7 long and 7 tall resting on the entity's y. If the yaw faces east or
     * west (X axis), the half-sizes are 0.5 on x and 3.5 on z, so the wall runs along z, across
     * the facing direction.
     */
    protected AABB m_142242_() {
        boolean eastWest = Direction.m_122364_(this.m_146908_()).m_122434_() == Direction.Axis.X;
        double x = eastWest ? 0.5 : 3.5;
        double z = eastWest ? 3.5 : 0.5;
        return new AABB(this.m_20185_() - x, this.m_20186_(), this.m_20189_() - z,
                this.m_20185_() + x, this.m_20186_() + 7.0, this.m_20189_() + z);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.m_20256_(Vec3.f_82478_);
        this.m_20011_(this.m_142242_());
        // Counts down on the server only; with LIFETIME 160 the wall is discarded on its 160th
        // tick.
        if (!this.m_9236_().f_46443_ && --this.remainingLife <= 0)
            this.m_146870_();
    }

    @Override
    public void m_6478_(MoverType type, Vec3 movement) {
    }

    @Override
    public void m_5997_(double x, double y, double z) {
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6087_() {
        return this.m_6084_();
    }

    @Override
    public boolean m_5829_() {
        return this.m_6084_();
    }

    @Override
    public boolean m_7337_(Entity other) {
        return other.m_6084_();
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // A tag without the key gives a full lifetime; no-gravity is set again after loading.
        this.remainingLife = tag.m_128441_("RemainingLife") ? tag.m_128451_("RemainingLife") : LIFETIME;
        this.m_20242_(true);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("RemainingLife", this.remainingLife);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
