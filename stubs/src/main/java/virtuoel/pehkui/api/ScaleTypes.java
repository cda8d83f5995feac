// Stand-in for Pehkui 3 (Forge 1.20.1): virtuoel.pehkui.api.ScaleTypes, as the mod uses it. Not the real class.
package virtuoel.pehkui.api;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;

public final class ScaleTypes {
    public static final ScaleType BASE = new ScaleType(null);
    public static final ScaleType WIDTH = new ScaleType(BASE);
    public static final ScaleType HEIGHT = new ScaleType(BASE);
    public static final ScaleType HITBOX_WIDTH = new ScaleType(WIDTH);
    public static final ScaleType HITBOX_HEIGHT = new ScaleType(HEIGHT);
    public static final ScaleType MODEL_WIDTH = new ScaleType(WIDTH);
    public static final ScaleType MODEL_HEIGHT = new ScaleType(HEIGHT);
    public static final ScaleType EYE_HEIGHT = new ScaleType(HEIGHT);
    private static final List<ScaleType> ALL = List.of(BASE, WIDTH, HEIGHT, HITBOX_WIDTH, HITBOX_HEIGHT, MODEL_WIDTH, MODEL_HEIGHT, EYE_HEIGHT);

    static {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, LivingEvent.LivingTickEvent.class, event -> tickScales(event.getEntity()));
    }

    private ScaleTypes() {}

    /** Moves each of the entity's scales a tick toward its target (Pehkui does this every entity tick). */
    public static void tickScales(Entity entity) {
        for (ScaleType type : ALL) if (type.hasScaleData(entity)) type.getScaleData(entity).tick();
    }

    /** The factors the entity's bounding box width and height are multiplied by. */
    public static float hitboxWidth(Entity entity) { return HITBOX_WIDTH.getScaleData(entity).getScale(); }

    public static float hitboxHeight(Entity entity) { return HITBOX_HEIGHT.getScaleData(entity).getScale(); }
}
