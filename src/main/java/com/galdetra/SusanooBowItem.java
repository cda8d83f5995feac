/*
 * A bow that fires a ChakraArrowEntity paid for from an ocular chakra energy bar instead of
 * consuming arrows. Both starting and releasing the draw are refused while
 * ChakraModeEvents.demonActive holds for the player. On release, the server picks the energy bar,
 * deducts CHAKRA_COST unless the player has infinite eternal chakra, then spawns the arrow, plays
 * the sound and damages the bow. Dropped stacks carrying MANIFESTED_TAG are removed as soon as
 * their item entity updates on the server.
 */
package com.galdetra;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.threetag.palladium.power.energybar.EnergyBar;

public class SusanooBowItem extends BowItem {
    public static final int CHAKRA_COST = 50;
    private static final String MANIFESTED_TAG = "galdetra:manifested_susanoo_bow";

    public SusanooBowItem(Item.Properties properties) { super(properties); }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack bow = player.m_21120_(hand);
        // Returns m_19100_ without starting to use the bow, so no draw begins.
        if (ChakraModeEvents.demonActive(player)) return InteractionResultHolder.m_19100_(bow);
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(bow);
    }

    @Override
    public void m_5551_(ItemStack bow, Level level, LivingEntity user, int timeLeft) {
        if (!(user instanceof Player player) || ChakraModeEvents.demonActive(player)) return;
        // Power comes from m_40661_ applied to the time held, m_8105_ minus timeLeft; values below
        // .1 fire nothing.
        float power = m_40661_(m_8105_(bow) - timeLeft);
        if (power < .1F) return;
        // Placed after the power check so only the server spends chakra and spawns the arrow.
        if (level.f_46443_) return;
        EnergyBar chakra = SharinganEvents.getOcularChakra(player, new ResourceLocation("galdetra", "sasuke_mangekyo_sharingan"));
        // The sasuke_mangekyo_sharingan bar is tried first, and the eternal one only when that
        // lookup returns null.
        if(chakra==null) chakra=SharinganEvents.getOcularChakra(player,new ResourceLocation("galdetra","eternal_mangekyo_sharingan"));
        boolean infiniteChakra=SharinganEvents.hasInfiniteEternalChakra(player);
        // Without infinite chakra, a missing bar or fewer than 50 points shows the message and
        // fires nothing; with 49 the shot is refused.
        if (!infiniteChakra&&(chakra==null||chakra.get()<CHAKRA_COST)) { player.m_5661_(Component.m_237115_("message.galdetra.susanoo_bow.no_chakra"), true); return; }
        if(!infiniteChakra) chakra.set(chakra.get()-CHAKRA_COST);
        // The arrow starts 0.1 below the m_20188_ height and its speed is power times 3, so a full
        // power of 1.0 gives 3.
        var arrow=new ChakraArrowEntity((EntityType) GaldeTra.CHAKRA_ARROW.get(), level); arrow.m_5602_(player); arrow.m_6034_(player.m_20185_(), player.m_20188_() - .1, player.m_20189_()); arrow.m_37251_(player, player.m_146909_(), player.m_146908_(), 0, power * 3, 1); level.m_7967_(arrow);
        // Pitch rises with power by power * .5 over a random base.
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11687_, SoundSource.PLAYERS, 1, 1 / (level.m_213780_().m_188501_() * .4F + 1.2F) + power * .5F); bow.m_41622_(1, player, p -> p.m_21190_(player.m_7655_())); player.m_36246_(Stats.f_12982_.m_12902_(this));
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // Client copies and untagged stacks fall through with false; tagged server copies are
        // removed, and true is returned.
        if (entity.m_9236_().f_46443_ || !stack.m_41784_().m_128471_(MANIFESTED_TAG)) return false;
        entity.m_146870_(); return true;
    }
}
