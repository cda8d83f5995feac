/*
 * Exposes SinglePoolElement's template field, which holds either a template's ResourceLocation or
 * a loaded StructureTemplate.
 */
package com.galdetra.mixin;

import com.mojang.datafixers.util.Either;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SinglePoolElement.class)
public interface SinglePoolElementAccessor {
  @Accessor("template")
  Either<ResourceLocation, StructureTemplate> galdetra$template();
}
