/*
 * Gives each Level a set of Chibaku Tensei cores, managed through the ChibakuCoreLookup methods,
 * and hands every block clip trace to RashomonBarrier.clip along with the level.
 */
package com.galdetra.mixin;

import com.galdetra.ChibakuCoreLookup;
import com.galdetra.ChibakuTenseiCoreEntity;
import com.galdetra.RashomonBarrier;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Routes every block clip trace of a level through the Rashomon barrier, and keeps the level's Chibaku Tensei cores. */
@Mixin(Level.class)
public abstract class RashomonClipMixin implements LevelAccessor, ChibakuCoreLookup {
  /**
   * Per-level HashSet: adding the same core twice keeps one entry, and removing an absent core
   * does nothing.
   */
  @Unique private final Set<ChibakuTenseiCoreEntity> galdetra$cores = new HashSet<>();

  @Override
  public void galdetra$addCore(ChibakuTenseiCoreEntity core) {
    galdetra$cores.add(core);
  }

  @Override
  public void galdetra$removeCore(ChibakuTenseiCoreEntity core) {
    galdetra$cores.remove(core);
  }

  @Override
  public BlockHitResult m_45547_(ClipContext context) {
    // The cast through Object lets the mixin pass itself as the Level it is applied to.
    return RashomonBarrier.clip((Level) (Object) this, context);
  }
}
