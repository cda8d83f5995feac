// Stand-in for Pehkui 3 (Forge 1.20.1): virtuoel.pehkui.api.ScaleData, as the mod uses it. Not the real class.
// One entity's scale of one type: base scale, target, and the ticks over which base moves to target.
package virtuoel.pehkui.api;

import net.minecraft.world.entity.Entity;

public class ScaleData {
    private final ScaleType scaleType;
    private final Entity entity;
    private float baseScale = 1, prevBaseScale = 1, initialScale = 1, targetScale = 1;
    private int scaleTicks, totalScaleTicks = 20;
    private boolean shouldSync, persistent = true;

    ScaleData(ScaleType scaleType, Entity entity) { this.scaleType = scaleType; this.entity = entity; }

    public ScaleType getScaleType() { return scaleType; }

    public Entity getEntity() { return entity; }

    public void tick() {
        prevBaseScale = baseScale;
        if (baseScale != targetScale) {
            scaleTicks++;
            baseScale = scaleTicks >= totalScaleTicks ? targetScale
                    : initialScale + (targetScale - initialScale) * scaleTicks / (float) totalScaleTicks;
            if (entity != null) entity.m_6210_();
        }
    }

    public float getBaseScale() { return baseScale; }

    public float getBaseScale(float delta) { return delta == 1.0F ? baseScale : prevBaseScale + (baseScale - prevBaseScale) * delta; }

    public void setBaseScale(float scale) {
        prevBaseScale = baseScale;
        baseScale = scale;
        if (entity != null) entity.m_6210_();
    }

    /** The base scale times the scale of the type this one depends on. */
    public float getScale() { return getScale(1.0F); }

    public float getScale(float delta) {
        ScaleType parent = scaleType.getDependency();
        return getBaseScale(delta) * (parent == null ? 1.0F : parent.getScaleData(entity).getScale(delta));
    }

    /** Sets the scale at once (base and target). */
    public void setScale(float scale) {
        initialScale = targetScale = scale;
        scaleTicks = 0;
        setBaseScale(scale);
    }

    public float getTargetScale() { return targetScale; }

    public void setTargetScale(float scale) {
        initialScale = baseScale;
        targetScale = scale;
        scaleTicks = 0;
    }

    public int getScaleTickDelay() { return totalScaleTicks; }

    public void setScaleTickDelay(int ticks) { totalScaleTicks = ticks; }

    public void markForSync(boolean sync) { shouldSync = sync; }

    public boolean shouldSync() { return shouldSync; }

    public void setPersistence(boolean persistent) { this.persistent = persistent; }

    public boolean getPersistence() { return persistent; }

    /** writeNbt: the scale, where it is going and how far it got (what the entity's save keeps of a persistent scale). */
    public net.minecraft.nbt.CompoundTag writeNbt(net.minecraft.nbt.CompoundTag tag) {
        tag.m_128350_("scale", baseScale);
        tag.m_128350_("initial", initialScale);
        tag.m_128350_("target", targetScale);
        tag.m_128405_("ticks", scaleTicks);
        tag.m_128405_("total_ticks", totalScaleTicks);
        return tag;
    }

    public void readNbt(net.minecraft.nbt.CompoundTag tag) {
        setBaseScale(tag.m_128457_("scale"));
        prevBaseScale = baseScale;
        initialScale = tag.m_128457_("initial");
        targetScale = tag.m_128457_("target");
        scaleTicks = tag.m_128451_("ticks");
        totalScaleTicks = tag.m_128451_("total_ticks");
    }
}
