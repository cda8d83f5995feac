/*
 * Curios item for the "third_eye" slot that a player may equip only in the first non-cosmetic
 * slot, and only after awakening or after consuming a fruit source, unless the level's f_46443_
 * flag is set, which skips both checks. The drop rule keeps it through death regardless of source
 * or looting, and its tooltip adds one translated line.
 */
package com.galdetra;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/** Third-eye curio for awakened or fruit-source players; kept on death. */
public final class RinneSharinganCurioItem extends Item implements ICurioItem {
    /**
     * Slot identifier that canEquip compares against the context's slot.
     */
    public static final String SLOT = "third_eye";

    public RinneSharinganCurioItem(Properties properties) { super(properties); }

    /**
     * Any other slot, any index above 0, a cosmetic slot or a non-player wearer is refused before
     * eligibility is checked.
     */
    @Override public boolean canEquip(SlotContext context, ItemStack stack) {
        return SLOT.equals(context.identifier()) && context.index() == 0 && !context.cosmetic()
                && context.entity() instanceof Player player && (player.m_9236_().f_46443_
                || RinneSharinganProgression.awakened(player)
                || TenTailsSourceState.consumedFruitSource(player) != null);
    }

    @Override public ICurio.DropRule getDropRule(SlotContext context, DamageSource source, int lootingLevel,
                                          boolean recentlyHit, ItemStack stack) {
        // Applies whatever the damage source, looting level or recent-hit state.
        return ICurio.DropRule.ALWAYS_KEEP;
    }

    @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.galdetra.rinne_sharingan_third_eye"));
    }
}
