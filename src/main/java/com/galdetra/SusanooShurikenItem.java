/*
 * Throws a shuriken paid for from the chakra bar of the Obito mangekyo power. On the server, use
 * needs at least 50 chakra; the projectile is spawned just below eye level and aimed along the
 * player's view. Only after the level accepts it is the cost deducted, a 10-tick cooldown set, the
 * use stat recorded and a sound played. Demon mode blocks use on both sides. Dropped stacks tagged
 * as a manifested Susanoo sword are removed.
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
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.threetag.palladium.power.energybar.EnergyBar;

public class SusanooShurikenItem extends Item {
    public static final int CHAKRA_COST = 50;
    private static final ResourceLocation OBITO_POWER = new ResourceLocation("galdetra", "obito_mangekyo_sharingan");

    public SusanooShurikenItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Failing on both sides keeps the client from showing a use the server would refuse.
        if (ChakraModeEvents.demonActive(player)) return InteractionResultHolder.m_19100_(stack);
        if (!level.f_46443_) {
            EnergyBar chakra = SharinganEvents.getOcularChakra(player, OBITO_POWER);
            // A missing bar counts the same as too little chakra. With 49 the throw is refused;
            // with 50 it goes ahead and leaves 0.
            if (chakra == null || chakra.get() < CHAKRA_COST) {
                player.m_5661_(Component.m_237110_("message.galdetra.susanoo_shuriken.no_chakra", CHAKRA_COST), true);
                return InteractionResultHolder.m_19100_(stack);
            }
            SusanooShurikenEntity projectile = (SusanooShurikenEntity) ((EntityType<?>) GaldeTra.SUSANOO_SHURIKEN_PROJECTILE.get()).m_20615_(level);
            if (projectile == null) return InteractionResultHolder.m_19100_(stack);
            projectile.m_5602_(player);
            projectile.m_6034_(player.m_20185_(), player.m_20188_() - 0.1D, player.m_20189_());
            // Launch speed 1.8 with inaccuracy 0.6 along the player's pitch and yaw, with no extra
            // roll.
            projectile.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, 1.8F, 0.6F);
            // Chakra, cooldown and stats are applied only after the spawn succeeds, so a rejected
            // spawn costs nothing.
            if (!level.m_7967_(projectile)) return InteractionResultHolder.m_19100_(stack);
            chakra.set(chakra.get() - CHAKRA_COST);
            player.m_36335_().m_41524_(this, 10);
            player.m_36246_(Stats.f_12982_.m_12902_(this));
            // Pitch ranges from 1.25 to 1.45 because of the random bonus of up to 0.2.
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12473_, SoundSource.PLAYERS, 0.8F, 1.25F + level.m_213780_().m_188501_() * 0.2F);
        }
        // Both sides report success; the client flag is passed as the sided-success argument.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // Only stacks whose tag has the manifested-sword flag set are discarded. Returning true
        // tells the item entity the update was handled.
        if (!entity.m_9236_().f_46443_ && stack.m_41782_() && stack.m_41783_().m_128471_("galdetra:manifested_susanoo_sword")) {
            entity.m_146870_();
            return true;
        }
        return false;
    }
}
