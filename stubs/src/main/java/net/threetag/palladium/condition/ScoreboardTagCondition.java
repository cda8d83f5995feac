// Stand-in for the Palladium mod: its scoreboard_tag condition, as the mod's power definitions use it. Not the real class.
package net.threetag.palladium.condition;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.threetag.palladium.util.context.DataContext;

/** Active while the entity carries the scoreboard tag {"tag": NAME} (the tags /tag and Entity.addTag give). */
public class ScoreboardTagCondition extends Condition {
    private final String tag;

    public ScoreboardTagCondition(String tag) { this.tag = tag; }

    @Override public boolean active(DataContext context) {
        Entity entity = context.getEntity();
        return entity != null && entity.m_19880_().contains(tag);
    }

    @Override public ConditionSerializer getSerializer() { return ConditionSerializer.REGISTRY.get(new ResourceLocation("palladium", "scoreboard_tag")); }
}
