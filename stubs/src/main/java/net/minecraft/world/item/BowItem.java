// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.BowItem, as the mod uses it. Not the real class.
package net.minecraft.world.item;

import java.util.function.Predicate;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Item.Properties properties) { super(properties); }

    public static float m_40661_(int charge) { float f = charge / 20.0F; f = (f * f + f * 2.0F) / 3.0F; return Math.min(f, 1.0F); } // getPowerForTime
    /**
     * The bow is drawn even with no arrows, unlike the game, which fails for a player not in
     * creative who has none.
     */
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) { player.m_6672_(hand); return InteractionResultHolder.m_19096_(player.m_21120_(hand)); }
    @Override public int m_8105_(ItemStack stack) { return 72000; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.BOW; }
    @Override public Predicate<ItemStack> m_6437_() { return f_43005_; }
    @Override public int m_6615_() { return 15; }
}
