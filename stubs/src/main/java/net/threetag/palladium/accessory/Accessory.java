// Stand-in for the Palladium mod: net.threetag.palladium.accessory.Accessory, as the mod uses it. Not the real class.
package net.threetag.palladium.accessory;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.threetag.palladium.registry.PalladiumRegistry;

/** A cosmetic a player can wear in an AccessorySlot; rendering draws nothing. */
public class Accessory {
    public static final PalladiumRegistry<Accessory> REGISTRY = PalladiumRegistry.create("accessories");
    private static final Map<Player, AccessoryPlayerData> DATA = new WeakHashMap<>();

    public static Optional<AccessoryPlayerData> getPlayerData(Player player) {
        return player == null ? Optional.empty() : Optional.of(DATA.computeIfAbsent(player, p -> new AccessoryPlayerData()));
    }

    public boolean isAvailable(Player player) { return true; }

    public boolean isVisible(AccessorySlot slot, AbstractClientPlayer player, boolean bodyVisible) { return bodyVisible; }

    public void setVisibility(HumanoidModel<?> model, AbstractClientPlayer player, AccessorySlot slot) {
    }

    public void render(AccessorySlot slot, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    public void renderArm(HumanoidArm arm, AbstractClientPlayer player, PlayerRenderer renderer, ModelPart armPart, ModelPart armWearPart,
                          AccessorySlot slot, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
    }
}
