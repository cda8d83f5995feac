// Stand-in for Minecraft 1.20.1: net.minecraft.world.food.FoodData, as the mod uses it. Not the real class.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F, exhaustionLevel;
    public void m_38707_(int food, float saturationMod) { foodLevel = Math.min(food + foodLevel, 20); saturationLevel = Math.min(saturationLevel + food * saturationMod * 2.0F, foodLevel); }
    public int m_38702_() { return foodLevel; }
    public void m_38705_(int level) { foodLevel = level; }
    public float m_38722_() { return saturationLevel; }
    public void m_38717_(float s) { saturationLevel = s; }
    public boolean m_38721_() { return foodLevel < 20; }
    public void m_38703_(float exhaustion) { exhaustionLevel = Math.min(exhaustionLevel + exhaustion, 40.0F); }
    private int tickTimer;
    /** tick: each 4.0 of exhaustion costs a point of saturation, else of food; a hurt player whose food is full enough heals, which exhausts him. */
    public void m_38710_(net.minecraft.world.entity.player.Player player) {
        if (exhaustionLevel > 4.0F) { exhaustionLevel -= 4.0F; if (saturationLevel > 0.0F) saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F); else foodLevel = Math.max(foodLevel - 1, 0); }
        boolean regeneration = player.m_9236_().m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46139_), hurt = player.m_21223_() > 0.0F && player.m_21223_() < player.m_21233_();
        if (regeneration && hurt && saturationLevel > 0.0F && foodLevel >= 20) { if (++tickTimer >= 10) { float used = Math.min(saturationLevel, 6.0F); player.m_5634_(used / 6.0F); m_38703_(used); tickTimer = 0; } }
        else if (regeneration && hurt && foodLevel >= 18) { if (++tickTimer >= 80) { player.m_5634_(1.0F); m_38703_(6.0F); tickTimer = 0; } }
        else tickTimer = 0;
    }
}
