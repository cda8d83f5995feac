// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.projectile.Fireball, as the mod uses it. Not the real class.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Fireball extends AbstractHurtingProjectile implements ItemSupplier {
    /**
     * Unlike the game, this item is neither synced to clients nor saved in an "Item" tag.
     */
    private ItemStack item = ItemStack.f_41583_;
    public Fireball(EntityType<? extends Fireball> type, Level level) { super(type, level); }
    public Fireball(EntityType<? extends Fireball> type, double x, double y, double z, double dx, double dy, double dz, Level level) { super(type, x, y, z, dx, dy, dz, level); }
    public Fireball(EntityType<? extends Fireball> type, LivingEntity shooter, double dx, double dy, double dz, Level level) { super(type, shooter, dx, dy, dz, level); }
    public void m_37010_(ItemStack stack) { item = stack.m_41777_(); }
    @Override public ItemStack m_7846_() { return item.m_41619_() ? new ItemStack(net.minecraft.world.item.Items.f_42613_) : item; }
}
