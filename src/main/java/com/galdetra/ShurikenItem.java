/*
 * An item that throws a ShurikenEntity from just below the player's m_20188_ height on use, plays
 * a throw sound, records a use statistic and removes one from the stack unless the player's
 * f_35937_ ability flag is set.
 */
package com.galdetra;

import java.util.function.Consumer;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class ShurikenItem extends Item {
    
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Rendering setup is delegated to IronWeaponItem.renderer.
        IronWeaponItem.renderer(consumer);
    }

    public ShurikenItem(Properties properties) { super(properties); }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        
        // The sound plays on both sides; the pitch is 1.25 plus 0.2 times the random float.
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12473_, SoundSource.PLAYERS, 0.6F, 1.25F + level.m_213780_().m_188501_() * 0.2F);
        if (!level.f_46443_) {
            // Only the server creates the projectile; when m_20615_ returns null nothing is
            // thrown, but the statistic and stack change below still run.
            ShurikenEntity shuriken = GaldeTra.SHURIKEN_PROJECTILE.get().m_20615_(level);
            if (shuriken != null) {
                shuriken.m_5602_(player);
                shuriken.m_6034_(player.m_20185_(), player.m_20188_() - 0.1, player.m_20189_());
                // Aims along the player's rotation at ShurikenEntity.SPEED with a spread of 0.6.
                shuriken.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, ShurikenEntity.SPEED, 0.6F);
                level.m_7967_(shuriken);
            }
        }
        
        player.m_36246_(Stats.f_12982_.m_12902_(this));
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
