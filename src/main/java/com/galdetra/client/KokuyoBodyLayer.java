/*
 * Adds obsidian geometry over the body parts of a humanoid model whenever JutsuEffectRenderer
 * reports obsidian effects for the entity. Both the layer and `renderHand` reduce those effects to
 * a stack count, an armor flag and a cracked flag in the same way, and then hand each part to
 * KokuyoRenderer.limb. The `renderHand` method repeats this for the single first-person arm,
 * working out its own light value.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.JutsuVisuals;

import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;

/** Draws the Kokuyo obsidian body or armor over humanoid models. */
public final class KokuyoBodyLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    public KokuyoBodyLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
            float netHeadYaw, float headPitch) {
        // Non-humanoid models and entities passing m_20145_ draw nothing.
        if (!(m_117386_() instanceof HumanoidModel<?> model) || entity.m_20145_()) return;
        List<JutsuVisuals.Effect> effects = JutsuEffectRenderer.bodyObsidian(entity);
        if (effects.isEmpty()) return;
        // The body stack count is the highest color among KOKUYO_BODY effects, or 1 if there are
        // none.
        int stacks = effects.stream().filter(effect -> effect.shape() == JutsuVisuals.Shape.KOKUYO_BODY)
                .mapToInt(JutsuVisuals.Effect::color).max().orElse(1);
        boolean armor = effects.stream()
                .anyMatch(effect -> effect.shape() == JutsuVisuals.Shape.KOKUYO_ARMOR);
        // An armor effect's color packs the cracked flag in bit 0 and the stack count in the
        // higher bits. For example, 25 means cracked with 12 stacks. When armor is true at least
        // one armor effect exists, so the orElse(12) below is never reached.
        boolean cracked = effects.stream().anyMatch(effect -> effect.shape() == JutsuVisuals.Shape.KOKUYO_ARMOR
                && (effect.color() & 1) != 0);
        if (armor) stacks = effects.stream().filter(effect -> effect.shape() == JutsuVisuals.Shape.KOKUYO_ARMOR)
                .mapToInt(effect -> effect.color() >> 1).max().orElse(12);
        // Armor draws through armorVertices with the given light. The bare body uses the shared
        // surface render type.
        VertexConsumer vertices = armor
                ? KokuyoRenderer.armorVertices(buffers, light)
                : buffers.m_6299_(JutsuSurfaceRenderType.SURFACE);
        // A "slim" value narrows the arms to 0.1875 wide and moves one arm's offset from −0.1875
        // to −0.125.
        boolean slim = entity instanceof AbstractClientPlayer player
                && player.m_108564_().equals("slim");
        // Each call passes the part, an offset and a width in part units, and a third number: 0.7
        // for the body and legs and 0.65 for the arms.
        KokuyoRenderer.limb(pose, vertices, model.f_102810_, -0.25, 0.5, 0.7,
                stacks, armor, cracked, ageInTicks);
        KokuyoRenderer.limb(pose, vertices, model.f_102812_, -0.0625,
                slim ? 0.1875 : 0.25, 0.65, stacks, armor, cracked, ageInTicks);
        KokuyoRenderer.limb(pose, vertices, model.f_102811_, slim ? -0.125 : -0.1875,
                slim ? 0.1875 : 0.25, 0.65, stacks, armor, cracked, ageInTicks);
        KokuyoRenderer.limb(pose, vertices, model.f_102814_, -0.125, 0.25, 0.7,
                stacks, armor, cracked, ageInTicks);
        KokuyoRenderer.limb(pose, vertices, model.f_102813_, -0.125, 0.25, 0.7,
                stacks, armor, cracked, ageInTicks);
        // The head is covered only from 10 stacks upward and never with armor, and its armor and
        // cracked flags are forced to false.
        if (stacks >= 10 && !armor) KokuyoRenderer.limb(pose, vertices, model.f_102808_,
                -0.25, 0.5, 0.25, stacks, false, false, ageInTicks);
    }

    /** Vanilla draws the player's arms outside normal layers, so the body Jutsu adds them here. */
    public static void renderHand(PoseStack pose, MultiBufferSource buffers,
            AbstractClientPlayer player, ModelPart arm, boolean right) {
        List<JutsuVisuals.Effect> effects = JutsuEffectRenderer.bodyObsidian(player);
        if (effects.isEmpty() || player.m_20145_()) return;
        boolean armor = effects.stream().anyMatch(effect -> effect.shape() == JutsuVisuals.Shape.KOKUYO_ARMOR);
        boolean cracked = effects.stream().anyMatch(effect -> effect.shape() == JutsuVisuals.Shape.KOKUYO_ARMOR
                && (effect.color() & 1) != 0);
        int stacks = effects.stream().filter(effect -> effect.shape() == JutsuVisuals.Shape.KOKUYO_BODY)
                .mapToInt(JutsuVisuals.Effect::color).max().orElse(1);
        if (armor) stacks = effects.stream().filter(effect -> effect.shape() == JutsuVisuals.Shape.KOKUYO_ARMOR)
                .mapToInt(effect -> effect.color() >> 1).max().orElse(12);
        boolean slim = player.m_108564_().equals("slim");
        // No light is passed to this method, so it reads the light at the block containing the
        // player's m_146892_ position.
        int light = LevelRenderer.m_109541_(player.m_9236_(),
                BlockPos.m_274446_(player.m_146892_()));
        VertexConsumer vertices = armor
                ? KokuyoRenderer.armorVertices(buffers, light)
                : buffers.m_6299_(JutsuSurfaceRenderType.SURFACE);
        // The arm offsets match those used by the layer. The time is f_19797_ where the layer
        // passes ageInTicks.
        KokuyoRenderer.limb(pose, vertices, arm, right ? (slim ? -0.125 : -0.1875) : -0.0625,
                slim ? 0.1875 : 0.25, 0.65, stacks, armor, cracked, player.f_19797_);
    }
}
