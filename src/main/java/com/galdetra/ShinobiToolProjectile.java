/*
 * Carries one shinobi tool in flight, or holds a placed blast tag, and reads its kind from the
 * item stack it was given. On the server each tick checks the owner and a 120-tick life limit
 * before the parent movement runs. A tag also burns a 60-tick fuse down to
 * ShinobiToolFields.blast. Impacts hand smoke, flash and caltrops to ShinobiToolFields, while
 * senbon deal their own damage on entity hits.
 */
package com.galdetra;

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
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class ShinobiToolProjectile extends ThrowableItemProjectile {
    /**
     * Life in ticks. It is counted down only on the server and capped at 120 when loaded.
     */
    private int remaining=120;
    /**
     * Tag fuse in ticks. It always ends before the 120-tick life, because both count down once per
     * server tick.
     */
    private int fuse=60;
    public ShinobiToolProjectile(EntityType<? extends ShinobiToolProjectile> type, Level level) { super(type,level); }
    @Override protected Item m_7881_() { return ShinobiFieldGear.SMOKE_BOMB.get(); }
    public boolean isTag() { return kind()==ShinobiToolItem.Kind.TAG; }
    /**
     * A stack that is not a shinobi tool is treated as SMOKE.
     */
    ShinobiToolItem.Kind kind() { return m_7846_().m_41720_() instanceof ShinobiToolItem tool?tool.kind:ShinobiToolItem.Kind.SMOKE; }
    /**
     * Tags have no gravity and stay where placed, senbon fall very slowly at 0.002, and other
     * tools fall at 0.035.
     */
    @Override protected float m_7139_() { return isTag()?0:(kind()==ShinobiToolItem.Kind.SENBON||kind()==ShinobiToolItem.Kind.POISONED_SENBON?0.002F:0.035F); }
    /**
     * Living targets can be hit only when they count as enemies of a living owner.
     */
    @Override protected boolean m_5603_(Entity entity) { return super.m_5603_(entity)&&(!(entity instanceof LivingEntity target)||!(m_19749_() instanceof LivingEntity owner)||ShinobiToolFields.enemy(owner,target)); }

    @Override public void m_8119_() {
        if(!m_9236_().f_46443_) {
            // Discards the tool if the owner is gone, in another level, or more than 80 blocks
            // away (6400 is 80 squared), or once its life runs out. This happens before the parent
            // tick, so a removed tool does not move again.
            if(!(m_19749_() instanceof LivingEntity owner)||!owner.m_6084_()||owner.m_213877_()||owner.m_9236_()!=m_9236_()||owner.m_20280_(this)>6400||--remaining<0) { m_146870_(); return; }
            // After 60 ticks the tag detonates at its current spot and is removed. Meanwhile
            // particles appear every 10 ticks.
            if(isTag()) { if(--fuse<=0) { ShinobiToolFields.blast(owner,m_20182_(),this); m_146870_(); return; } if(fuse%10==0) ((ServerLevel)m_9236_()).m_8767_(ParticleTypes.f_123762_,m_20185_(),m_20186_(),m_20189_(),2,.03,.03,.03,.01); }
        }
        super.m_8119_();
    }

    /**
     * Only senbon do entity-hit damage, 5 for plain and 4 for poisoned. Poison lasts 100 ticks and
     * is applied only when the damage call succeeded.
     */
    @Override protected void m_5790_(EntityHitResult result) { if(m_9236_().f_46443_||isTag()||!(m_19749_() instanceof LivingEntity owner)||!(result.m_82443_() instanceof LivingEntity target)||!ShinobiToolFields.enemy(owner,target)) return; if(kind()==ShinobiToolItem.Kind.SENBON||kind()==ShinobiToolItem.Kind.POISONED_SENBON) { boolean hit=target.m_6469_(m_269291_().m_269390_(this,owner),kind()==ShinobiToolItem.Kind.SENBON?5:4); if(hit&&kind()==ShinobiToolItem.Kind.POISONED_SENBON) target.m_7292_(new MobEffectInstance(MobEffects.f_19614_,100,0)); } }
    @Override protected void m_6532_(HitResult result) {
        // Tags ignore impacts, so a placed tag is not removed by contact and waits for its fuse.
        if(isTag()) return; super.m_6532_(result); if(m_9236_().f_46443_) return;
        if(m_19749_() instanceof LivingEntity owner) {
            // On a block hit, the effect point moves 0.08 out along the face normal so smoke,
            // flash and caltrop raycasts start outside the block.
            Vec3 at=result instanceof BlockHitResult block?result.m_82450_().m_82549_(Vec3.m_82528_(block.m_82434_().m_122436_()).m_82490_(.08)):result.m_82450_();
            // Senbon have no ground effect and only show particles at the impact.
            switch(kind()) { case SMOKE->ShinobiToolFields.smoke(owner,at); case FLASH->ShinobiToolFields.flash(owner,at); case CALTROPS->ShinobiToolFields.caltrops(owner,at); default->((ServerLevel)m_9236_()).m_8767_(ParticleTypes.f_123797_,m_20185_(),m_20186_(),m_20189_(),3,.1,.1,.1,.02); }
        }
        // Any non-tag tool is removed after its first impact, whatever the owner state.
        m_146870_();
    }
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("ToolLife",remaining); tag.m_128405_("TagFuse",fuse); }
    /**
     * Missing keys read as 0, so a loaded tool with no saved values is discarded, or blasts as a
     * tag, on its next server tick.
     */
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); remaining=Math.min(120,tag.m_128451_("ToolLife")); fuse=Math.min(60,tag.m_128451_("TagFuse")); }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
