// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement, as the mod uses it. Not the real class.
package net.minecraft.world.level.levelgen.structure.pools;

public class SinglePoolElement extends StructurePoolElement {
    protected final com.mojang.datafixers.util.Either<net.minecraft.resources.ResourceLocation, net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate> f_210415_; // template

    protected SinglePoolElement(com.mojang.datafixers.util.Either<net.minecraft.resources.ResourceLocation, net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate> template) { this.f_210415_ = template; }
}
