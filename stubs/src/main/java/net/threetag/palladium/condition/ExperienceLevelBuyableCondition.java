// Stand-in for the Palladium mod: net.threetag.palladium.condition.ExperienceLevelBuyableCondition, as the mod uses it. Not the real class.
package net.threetag.palladium.condition;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Bought with experience levels. */
public class ExperienceLevelBuyableCondition extends BuyableCondition {
    private final int xpLevel;

    public ExperienceLevelBuyableCondition(int xpLevel) { this.xpLevel = xpLevel; }

    @Override public AbilityBuyData createData() {
        return new AbilityBuyData(xpLevel, Component.m_237115_("gui.palladium.powers.buy_ability.experience_level" + (xpLevel == 1 ? "" : "_plural")));
    }

    @Override public boolean isAvailable(LivingEntity entity) {
        return entity instanceof Player player && player.f_36078_ >= xpLevel;
    }

    @Override public boolean takeFromEntity(LivingEntity entity) {
        if (!(entity instanceof Player player) || !isAvailable(player)) return false;
        player.m_6749_(-xpLevel);
        return true;
    }

    @Override public ConditionSerializer getSerializer() { return ConditionSerializer.REGISTRY.get(new ResourceLocation("palladium", "experience_level_buyable")); }
}
