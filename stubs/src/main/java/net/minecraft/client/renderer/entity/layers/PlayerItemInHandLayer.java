// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer, as the mod uses it. Not the real class.
package net.minecraft.client.renderer.entity.layers;

public class PlayerItemInHandLayer<T extends net.minecraft.world.entity.player.Player, M extends net.minecraft.client.model.EntityModel<T> & net.minecraft.client.model.ArmedModel & net.minecraft.client.model.HeadedModel> extends net.minecraft.client.renderer.entity.layers.ItemInHandLayer<T, M> {
    public PlayerItemInHandLayer(net.minecraft.client.renderer.entity.RenderLayerParent<T, M> parent, net.minecraft.client.renderer.ItemInHandRenderer itemInHandRenderer) { super(parent, itemInHandRenderer); }
}
