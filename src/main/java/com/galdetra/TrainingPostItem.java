/*
 * Item that places a training post on the top face of a solid block; stacks hold up to eight. On
 * the server it limits each player to eight of their own posts nearby. It spawns the post at the
 * bottom centre of the space above the click, facing the player, and records the player as owner.
 * It uses up one item outside creative mode, and the tooltip describes the post's controls.
 */
package com.galdetra;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class TrainingPostItem extends Item {
    TrainingPostItem() {
        super(new Properties().m_41487_(8));
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        Level level = context.m_43725_();
        // Only top-face clicks made by a player go on; a use with no player fails.
        if (player == null || context.m_43719_() != Direction.UP) {
            return InteractionResult.FAIL;
        }

        BlockPos spot = context.m_8083_().m_7494_();
        // spot.below() is the clicked block, which must count as solid; the space above must lie
        // inside the world border.
        if (!level.m_8055_(spot.m_7495_()).m_280296_()
                || !level.m_6857_().m_61937_(spot)) {
            return InteractionResult.FAIL;
        }

        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        // Counts this player's posts within 64 blocks of their bounding box. With eight already
        // there, a ninth fails; posts farther away are not counted.
        if (level.m_6443_(TrainingPostEntity.class, player.m_20191_().m_82400_(64.0D),
                post -> player.m_20148_().equals(post.owner())).size() >= 8) {
            return InteractionResult.FAIL;
        }

        TrainingPostEntity post = ShinobiFieldGear.TRAINING_POST_ENTITY.get().m_20615_(level);
        if (post == null) {
            return InteractionResult.FAIL;
        }

        post.m_146884_(Vec3.m_82539_(spot));
        // Adding 180 degrees to the player's yaw turns the post back toward the placer.
        post.m_146922_(player.m_146908_() + 180.0F);
        post.setOwner(player.m_20148_());
        // Fails, keeping the item, if the post's box is obstructed or the level refuses the
        // entity.
        if (!level.m_45756_(post, post.m_20191_()) || !level.m_7967_(post)) {
            return InteractionResult.FAIL;
        }

        if (!player.m_7500_()) {
            context.m_43722_().m_41774_(1);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237113_("Place on solid ground. Records accepted damage, hits and DPS without XP or loot.")
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237113_("Empty-hand right-click: report. Owner sneak-click: reset; sneak-click with a stick: pick up.")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
