package com.galdetra.mixin.client;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Pair;

import java.util.ArrayList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the animation stack's list of priority and animation layer pairs.
 */
@Mixin(value = AnimationStack.class, remap = false)
public interface PlayerAnimationStackAccessor {

    /**
     * Returns the field itself, not a copy, so changing the list changes the stack's layers
     * directly.
     */
    @Accessor("layers")
    ArrayList<Pair<Integer, IAnimation>> galdetra$getLayers();
}
