package com.galdetra.mixin;

import com.galdetra.RashomonBarrier;

import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;

/** Routes every block clip trace of a level through the Rashomon barrier. */
@Mixin(Level.class)
public abstract class RashomonClipMixin implements LevelAccessor {
  /**
   * Overriding m_45547_ here replaces it for every Level, so each such trace goes through
   * RashomonBarrier.clip instead of the default body.
   */
  @Override
  public BlockHitResult m_45547_(ClipContext context) {
    // The cast goes through Object because the mixin class is not itself a Level subtype at
    // compile time.
    return RashomonBarrier.clip((Level) (Object) this, context);
  }
}
