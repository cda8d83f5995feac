// Stand-in for Minecraft 1.20.1: net.minecraft.world.effect.MobEffect, as the mod uses it. Not the real class.
// Category, colour, attribute modifiers applied while active, and the per-tick work of the vanilla effects that tick.
package net.minecraft.world.effect;

import java.util.*;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private final Map<Attribute, AttributeModifier> attributeModifiers = new LinkedHashMap<>();
    private final MobEffectCategory category;
    private final int color;
    String descriptionId;
    private static final List<MobEffect> BY_ID = new ArrayList<>();
    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category; this.color = color; synchronized (BY_ID) { BY_ID.add(this); }
        if (net.minecraftforge.fml.loading.FMLEnvironment.dist.isClient()) initializeClient(properties -> renderProperties = properties); // Forge's initClient
    }
    private Object renderProperties;
    /** Forge: the effect's client extensions (icons, visibility), as given to initializeClient (none on a server). */
    public Object getEffectRendererInternal() { return renderProperties; }
    /** Forge: hands the effect's client extensions to the consumer (none by default). */
    public void initializeClient(java.util.function.Consumer<net.minecraftforge.client.extensions.common.IClientMobEffectExtensions> consumer) {}
    /**
     * Ids follow construction order starting at 1, with 0 for an effect never built; Minecraft
     * reads the effect registry's numeric id.
     */
    public static int m_19459_(MobEffect effect) { synchronized (BY_ID) { return BY_ID.indexOf(effect) + 1; } }
    public static MobEffect m_19453_(int id) { synchronized (BY_ID) { return id > 0 && id <= BY_ID.size() ? BY_ID.get(id - 1) : null; } }
    public MobEffectCategory m_19483_() { return category; }
    public MobEffectCategory getCategory() { return category; }
    public int m_19484_() { return color; }
    public boolean m_19486_() { return category == MobEffectCategory.BENEFICIAL; }
    public boolean m_8093_() { return false; }
    public String m_19481_() {
        if (descriptionId == null) {
            net.minecraft.resources.ResourceLocation key = net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS.getKey(this);
            // Minecraft's fallback for an unregistered effect is "effect.unregistered_sadface",
            // not this string.
            if (key == null) return "effect.unregistered";
            descriptionId = "effect." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }
    public String getDescriptionId() { return m_19481_(); }
    public Component m_19482_() { return Component.m_237115_(m_19481_()); }
    public Component getDisplayName() { return m_19482_(); }
    /**
     * Always false here, so no effect ticks; Minecraft's base method answers true at the intervals
     * for regeneration, poison, wither and hunger.
     */
    public boolean m_6584_(int duration, int amplifier) { return false; }
    /**
     * Empty here; Minecraft's base method does the heal, damage and hunger work of those vanilla
     * effects.
     */
    public void m_6742_(LivingEntity entity, int amplifier) {}
    public void m_19461_(Entity source, Entity indirect, LivingEntity entity, int amplifier, double health) { m_6742_(entity, amplifier); }
    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation op) {
        attributeModifiers.put(attribute, new AttributeModifier(UUID.fromString(uuid), this::m_19481_, amount, op));
        return this;
    }
    public MobEffect addAttributeModifier(Attribute attribute, String uuid, double amount, AttributeModifier.Operation op) { return m_19472_(attribute, uuid, amount, op); }
    public Map<Attribute, AttributeModifier> m_19485_() { return attributeModifiers; }
    public Map<Attribute, AttributeModifier> getAttributeModifiers() { return attributeModifiers; }
    public void m_6386_(LivingEntity entity, AttributeMap map, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> e : attributeModifiers.entrySet()) { AttributeInstance i = map.m_22146_(e.getKey()); if (i != null) i.m_22130_(e.getValue()); }
    }
    public void m_6385_(LivingEntity entity, AttributeMap map, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> e : attributeModifiers.entrySet()) {
            AttributeInstance i = map.m_22146_(e.getKey());
            if (i == null) continue;
            AttributeModifier m = e.getValue();
            i.m_22130_(m);
            i.m_22118_(new AttributeModifier(m.m_22209_(), m_19481_() + " " + amplifier, m_7048_(amplifier, m), m.m_22217_()));
        }
    }
    public double m_7048_(int amplifier, AttributeModifier modifier) { return modifier.m_22218_() * (amplifier + 1); }
    public List<net.minecraft.world.item.ItemStack> getCurativeItems() { return new ArrayList<>(List.of(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42455_))); }
}
