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
    private static final List<String> NAMES = List.of("base", "width", "height", "hitbox_width", "hitbox_height", "model_width", "model_height", "eye_height");

    static {
        // an entity's persistent scales are saved with it, by type, and read back when it loads
        net.minecraftforge.common.capabilities.CapabilityDispatcher.attach(new net.minecraft.resources.ResourceLocation("pehkui", "scale_data_types"),
                new net.minecraftforge.common.capabilities.CapabilityDispatcher.Attachment() {
                    @Override public net.minecraft.nbt.CompoundTag serializeNBT(Entity entity) {
                        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
                        for (int i = 0; i < ALL.size(); i++)
                            if (ALL.get(i).hasScaleData(entity) && ALL.get(i).getScaleData(entity).getPersistence() // a scale left at 1 is not written
                                    && (ALL.get(i).getScaleData(entity).getBaseScale() != 1.0F || ALL.get(i).getScaleData(entity).getTargetScale() != 1.0F))
                                tag.m_128365_(NAMES.get(i), ALL.get(i).getScaleData(entity).writeNbt(new net.minecraft.nbt.CompoundTag()));
                        return tag.m_128456_() ? null : tag;
                    }
                    @Override public void deserializeNBT(Entity entity, net.minecraft.nbt.CompoundTag tag) {
                        for (int i = 0; i < ALL.size(); i++) if (tag.m_128441_(NAMES.get(i))) ALL.get(i).getScaleData(entity).readNbt(tag.m_128469_(NAMES.get(i)));
                    }
                });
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
