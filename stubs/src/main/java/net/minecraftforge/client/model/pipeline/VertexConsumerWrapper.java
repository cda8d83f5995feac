// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.client.model.pipeline.VertexConsumerWrapper, as the mod uses it. Not the real class.
package net.minecraftforge.client.model.pipeline;

public abstract class VertexConsumerWrapper implements com.mojang.blaze3d.vertex.VertexConsumer {
}
