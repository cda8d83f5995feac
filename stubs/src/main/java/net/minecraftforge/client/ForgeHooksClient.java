// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.client.ForgeHooksClient, as the mod uses it. Not the real class.
package net.minecraftforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;

public class ForgeHooksClient {
    public static BakedModel handleCameraTransforms(PoseStack pose, BakedModel model, ItemDisplayContext context, boolean leftHand) {
        return model.applyTransform(context, pose, leftHand);
    }

    @SuppressWarnings("unchecked")
    public static <T extends LivingEntity> void copyModelProperties(HumanoidModel<T> original, HumanoidModel<?> replacement) {
        original.m_102872_((HumanoidModel<T>) replacement);
    }
}
