// Stand-in for Pehkui 3 (Forge 1.20.1): virtuoel.pehkui.api.ScaleType, as the mod uses it. Not the real class.
// A kind of scale with one ScaleData per entity; a type's scale is multiplied by the one it depends on.
package virtuoel.pehkui.api;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;

public class ScaleType {
    private final ScaleType dependsOn;
    private final Map<Entity, ScaleData> data = new WeakHashMap<>();

    ScaleType(ScaleType dependsOn) { this.dependsOn = dependsOn; }

    public ScaleType getDependency() { return dependsOn; }

    public ScaleData getScaleData(Entity entity) { return data.computeIfAbsent(entity, e -> new ScaleData(this, e)); }

    boolean hasScaleData(Entity entity) { return data.containsKey(entity); }
}
