// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.boss.enderdragon.EnderDragon, as the mod uses it. Not the real class.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.level.Level;

public class EnderDragon extends Mob implements net.minecraft.world.entity.monster.Enemy {
    private final EnderDragonPart[] subEntities;
    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        subEntities = new EnderDragonPart[] { new EnderDragonPart(this, "head", 1.0F, 1.0F), new EnderDragonPart(this, "neck", 3.0F, 3.0F),
                new EnderDragonPart(this, "body", 5.0F, 3.0F), new EnderDragonPart(this, "tail", 2.0F, 2.0F), new EnderDragonPart(this, "tail", 2.0F, 2.0F),
                new EnderDragonPart(this, "tail", 2.0F, 2.0F), new EnderDragonPart(this, "wing", 4.0F, 2.0F), new EnderDragonPart(this, "wing", 4.0F, 2.0F) };
        m_21153_(m_21233_());
    }
    public EnderDragonPart[] m_31156_() { return subEntities; }
    public boolean m_31120_(EnderDragonPart part, DamageSource source, float amount) {
        if (part != subEntities[0]) amount = amount / 4.0F + Math.min(amount, 1.0F);
        if (amount < 0.01F) return false;
        // Any source hurts here, with no phases; the game counts only player and explosion damage
        // and enters a dying phase instead.
        return super.m_6469_(source, amount);
    }
    @Override public void m_6074_() { m_142687_(RemovalReason.KILLED); }
}
