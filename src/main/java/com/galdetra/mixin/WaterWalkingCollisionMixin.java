/*
 * Gives liquid blocks a solid collision shape for players that WaterWalking lets stand on them.
 * The shape spans the full block horizontally and rises from the bottom to the fluid's height at
 * that position, so the player rests on the fluid surface. Any other entity, non-entity context or
 * refused player falls through to the vanilla shape.
 */
package com.galdetra.mixin;

import com.galdetra.WaterWalking;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LiquidBlock.class)
public abstract class WaterWalkingCollisionMixin {
    @Inject(method = "getCollisionShape", at = @At("HEAD"), cancellable = true)
    private void galdetra$waterSurface(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context,
                                          CallbackInfoReturnable<VoxelShape> callback) {
        // Only entity contexts carry the entity needed to identify a player.
        if (context instanceof EntityCollisionContext entityContext
                && entityContext.m_193113_() instanceof Player player
                && WaterWalking.canSupport(player, level, pos, state.m_60819_())) {
            // For a fluid height of 0.5 the box runs from y 0 to 0.5, so the player stands halfway
            // up the block.
            callback.setReturnValue(Shapes.m_83048_(0, 0, 0, 1, state.m_60819_().m_76155_(level, pos), 1));
        }
    }
}
