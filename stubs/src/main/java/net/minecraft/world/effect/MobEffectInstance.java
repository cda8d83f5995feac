// Stand-in for Minecraft 1.20.1: net.minecraft.world.effect.MobEffectInstance, as the mod uses it. Not the real class.
// Counts its duration down (-1 = infinite) and runs its effect's tick work while it lasts.
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;
    private final MobEffect effect;
    private int duration, amplifier;
    private boolean ambient, visible, showIcon;
    private List<ItemStack> curativeItems;
    public MobEffectInstance(MobEffect effect) { this(effect, 0, 0); }
    public MobEffectInstance(MobEffect effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) { this(effect, duration, amplifier, ambient, visible, visible); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect; this.duration = duration; this.amplifier = amplifier; this.ambient = ambient; this.visible = visible; this.showIcon = showIcon;
    }
    public MobEffectInstance(MobEffectInstance other) { this.effect = other.effect; m_19548_(other); }
    void m_19548_(MobEffectInstance o) { duration = o.duration; amplifier = o.amplifier; ambient = o.ambient; visible = o.visible; showIcon = o.showIcon; }
    public MobEffect m_19544_() { return effect; }
    public MobEffect getEffect() { return effect; }
    public int m_19557_() { return duration; }
    public int getDuration() { return duration; }
    public int m_19564_() { return amplifier; }
    public int getAmplifier() { return amplifier; }
    public boolean m_19571_() { return ambient; }
    public boolean m_19572_() { return visible; }
    public boolean m_19575_() { return showIcon; }
    public boolean m_267577_() { return duration == INFINITE_DURATION; }
    public boolean m_267633_(int ticks) { return !m_267577_() && duration <= ticks; }
    public String m_19576_() { return effect.m_19481_(); }
    public boolean m_19558_(MobEffectInstance other) {
        boolean changed = false;
        // No hidden effect is kept: Minecraft stores the weaker, longer instance beneath a
        // stronger, shorter one and resumes it later.
        if (other.amplifier > amplifier) { amplifier = other.amplifier; duration = other.duration; changed = true; }
        else if (other.amplifier == amplifier && (other.m_267577_() || !m_267577_() && other.duration > duration)) { duration = other.duration; changed = true; }
        // Minecraft changes ambient only when the incoming instance isn't ambient while this one
        // is, or when something else changed.
        if (other.ambient != ambient) { ambient = other.ambient; changed = true; }
        if (other.visible != visible) { visible = other.visible; changed = true; }
        if (other.showIcon != showIcon) { showIcon = other.showIcon; changed = true; }
        return changed;
    }
    public boolean m_19552_(LivingEntity entity, Runnable onUpdate) {
        if (m_267577_() || duration > 0) {
            // Infinite effects are checked with 0, and onUpdate never runs; Minecraft passes the
            // entity's tick count and calls the callback when a hidden effect resumes.
            if (effect.m_6584_(m_267577_() ? 0 : duration, amplifier)) effect.m_6742_(entity, amplifier);
            if (!m_267577_()) duration--;
        }
        return m_267577_() || duration > 0;
    }
    public void m_19550_(LivingEntity entity) { effect.m_6742_(entity, amplifier); }
    public CompoundTag m_19555_(CompoundTag tag) {
        tag.m_128405_("Id", MobEffect.m_19459_(effect));
        tag.m_128344_("Amplifier", (byte) amplifier);
        tag.m_128405_("Duration", duration);
        tag.m_128379_("Ambient", ambient);
        tag.m_128379_("ShowParticles", visible);
        tag.m_128379_("ShowIcon", showIcon);
        return tag;
    }
    public static MobEffectInstance m_19560_(CompoundTag tag) {
        MobEffect effect = MobEffect.m_19453_(tag.m_128451_("Id"));
        if (effect == null) return null;
        boolean visible = !tag.m_128441_("ShowParticles") || tag.m_128471_("ShowParticles");
        return new MobEffectInstance(effect, tag.m_128451_("Duration"), Math.max(0, tag.m_128445_("Amplifier")), tag.m_128471_("Ambient"), visible,
                tag.m_128441_("ShowIcon") ? tag.m_128471_("ShowIcon") : visible);
    }
    public List<ItemStack> getCurativeItems() { if (curativeItems == null) curativeItems = effect.getCurativeItems(); return curativeItems; }
    public void setCurativeItems(List<ItemStack> items) { curativeItems = new ArrayList<>(items); }
    public boolean isCurativeItem(ItemStack stack) { for (ItemStack s : getCurativeItems()) if (s.m_41720_() == stack.m_41720_()) return true; return false; }
    /**
     * Sorts by duration alone, longest first; Minecraft also weighs ambient status, infinity and
     * effect colour.
     */
    @Override public int compareTo(MobEffectInstance o) { return Integer.compare(o.duration, duration); }
    @Override public String toString() { return m_19576_() + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
