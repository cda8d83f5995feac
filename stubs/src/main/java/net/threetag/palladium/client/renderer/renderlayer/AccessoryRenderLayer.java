// Stand-in for the Palladium mod: net.threetag.palladium.client.renderer.renderlayer.AccessoryRenderLayer, as the mod uses it. Not the real class.
package net.threetag.palladium.client.renderer.renderlayer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.threetag.palladium.accessory.Accessory;
import net.threetag.palladium.accessory.AccessorySlot;

/** Renders the accessories a player wears through the parent's model; each accessory draws nothing here. */
public class AccessoryRenderLayer {
    private final RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent;

    public AccessoryRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) { this.parent = parent; }

    /**
     * In Palladium this layer extends the game's RenderLayer, so it runs as part of the player
     * renderer; here it extends nothing, so render runs only when something calls it directly, and
     * the stored parent is never read.
     */
    public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        Accessory.getPlayerData(player).ifPresent(data -> {
            for (Map.Entry<AccessorySlot, List<Accessory>> e : data.getSlots().entrySet())
                for (Accessory accessory : e.getValue())
                    if (accessory.isVisible(e.getKey(), player, true))
                        accessory.render(e.getKey(), poseStack, bufferSource, packedLight, player, limbSwing, limbSwingAmount, partialTicks, ageInTicks, netHeadYaw, headPitch);
        });
    }
}
