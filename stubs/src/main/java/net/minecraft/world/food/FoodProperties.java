// Stand-in for Minecraft 1.20.1: net.minecraft.world.food.FoodProperties, as the mod uses it. Not the real class.
package net.minecraft.world.food;

public class FoodProperties {
    private final int nutrition;
    private final float saturationModifier;
    private final boolean isMeat, canAlwaysEat, fastFood;
    FoodProperties(int nutrition, float saturation, boolean meat, boolean alwaysEat, boolean fast) { this.nutrition = nutrition; this.saturationModifier = saturation; this.isMeat = meat; this.canAlwaysEat = alwaysEat; this.fastFood = fast; }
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
        public Builder m_38760_(int n) { nutrition = n; return this; }
        public Builder m_38758_(float s) { saturation = s; return this; }
        public Builder m_38757_() { meat = true; return this; }
        public Builder m_38765_() { alwaysEat = true; return this; }
        public Builder m_38766_() { fast = true; return this; }
        public FoodProperties m_38767_() { return new FoodProperties(nutrition, saturation, meat, alwaysEat, fast); }
    }
}
