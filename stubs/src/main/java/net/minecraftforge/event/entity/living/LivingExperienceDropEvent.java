// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.entity.living.LivingExperienceDropEvent, as the mod uses it. Not the real class.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

@net.minecraftforge.eventbus.api.Cancelable
public class LivingExperienceDropEvent extends LivingEvent {
    private final Player attackingPlayer;
    private final int originalExperiencePoints;
    private int droppedExperiencePoints;

    public LivingExperienceDropEvent(LivingEntity entity, Player attackingPlayer, int originalExperience) {
        super(entity);
        this.attackingPlayer = attackingPlayer;
        this.originalExperiencePoints = this.droppedExperiencePoints = originalExperience;
    }
    public int getDroppedExperience() { return droppedExperiencePoints; }
    public void setDroppedExperience(int droppedExperience) { this.droppedExperiencePoints = droppedExperience; }
    public Player getAttackingPlayer() { return attackingPlayer; }
    public int getOriginalExperience() { return originalExperiencePoints; }
}
