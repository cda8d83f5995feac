// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.projectile.Snowball, as the mod uses it. Not the real class.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Snowball extends ThrowableItemProjectile {
    public Snowball(EntityType<? extends Snowball> type, Level level) { super(type, level); }
    @Override protected Item m_7881_() { return Items.f_42452_; }
    @Override protected void m_5790_(net.minecraft.world.phys.EntityHitResult hit) {
        super.m_5790_(hit);
        // Always 0 damage here; the game deals 3 to a blaze.
        hit.m_82443_().m_6469_(m_269291_().m_269390_(this, m_19749_()), 0.0F);
    }
    @Override protected void m_6532_(net.minecraft.world.phys.HitResult hit) { super.m_6532_(hit); if (!m_9236_().f_46443_) m_146870_(); }
}
