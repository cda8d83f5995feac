// Stand-in for Minecraft 1.20.1: net.minecraft.world.food.FoodProperties, as the mod uses it. Not the real class.
package net.minecraft.world.food;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import com.mojang.datafixers.util.Pair;
import net.minecraft.world.effect.MobEffectInstance;

public class FoodProperties {
    private final int nutrition;
    private final float saturationModifier;
    private final boolean isMeat, canAlwaysEat, fastFood;
    private final List<Pair<Supplier<MobEffectInstance>, Float>> effects;
    FoodProperties(int nutrition, float saturation, boolean meat, boolean alwaysEat, boolean fast, List<Pair<Supplier<MobEffectInstance>, Float>> effects) {
        this.nutrition = nutrition; this.saturationModifier = saturation; this.isMeat = meat; this.canAlwaysEat = alwaysEat; this.fastFood = fast; this.effects = effects;
    }
    /** Each effect with its chance, made fresh on every call (Forge keeps suppliers so registered effects can be used). */
    public List<Pair<MobEffectInstance, Float>> m_38749_() { List<Pair<MobEffectInstance, Float>> out = new ArrayList<>(); for (var e : effects) out.add(Pair.of(e.getFirst().get(), e.getSecond())); return out; }
    public List<Pair<MobEffectInstance, Float>> getEffects() { return m_38749_(); }
    public int m_38744_() { return nutrition; }
    public int getNutrition() { return nutrition; }
    public float m_38745_() { return saturationModifier; }
    public boolean m_38746_() { return isMeat; }
    public boolean m_38747_() { return canAlwaysEat; }
    public boolean m_38748_() { return fastFood; }
    public static class Builder {
        private int nutrition;
        private float saturation;
        private boolean meat, alwaysEat, fast;
        private final List<Pair<Supplier<MobEffectInstance>, Float>> effects = new ArrayList<>();
        public Builder effect(Supplier<MobEffectInstance> effect, float chance) { effects.add(Pair.of(effect, chance)); return this; }
        public Builder m_38762_(MobEffectInstance effect, float chance) { effects.add(Pair.of(() -> effect, chance)); return this; }
        public Builder m_38760_(int n) { nutrition = n; return this; }
        public Builder m_38758_(float s) { saturation = s; return this; }
        public Builder m_38757_() { meat = true; return this; }
        public Builder m_38765_() { alwaysEat = true; return this; }
        public Builder m_38766_() { fast = true; return this; }
        public FoodProperties m_38767_() { return new FoodProperties(nutrition, saturation, meat, alwaysEat, fast, List.copyOf(effects)); }
    }
}
