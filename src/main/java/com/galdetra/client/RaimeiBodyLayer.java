/*
 * Draws Raimei lightning on humanoid models from the effects JutsuEffectRenderer reports for an
 * entity. m_6494_ draws a scrolling charged shell and part outlines for each RAIMEI_ARMOR effect
 * when armorVisible allows. It reduces all other effects to one intensity and a binding flag and
 * passes them to RaimeiRenderer for the limb pass. renderHand repeats that limb pass for a single
 * first-person arm. Outline offsets grow when the matching equipment slot is filled.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.JutsuVisuals;

import io.github.kosmx.bendylib.ModelPartAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public final class RaimeiBodyLayer<T extends LivingEntity, M extends EntityModel<T>>
        extends RenderLayer<T, M> {
    public RaimeiBodyLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity,
                        float swing, float amount, float partial, float age, float yaw, float pitch) {
        // Nothing is drawn for non-humanoid models or when m_20145_ is true.
        if (!(m_117386_() instanceof HumanoidModel<?> model) || entity.m_20145_()) return;
        var effects = JutsuEffectRenderer.bodyLightning(entity);
        if (effects.isEmpty()) return;
        var afflictions = effects.stream()
            .filter(effect -> effect.shape() != JutsuVisuals.Shape.RAIMEI_ARMOR)
            .toList();
        // Armor is drawn once per RAIMEI_ARMOR effect, each with that effect's colour.
        if (armorVisible(entity)) {
            for (JutsuVisuals.Effect effect : effects) {
                if (effect.shape() == JutsuVisuals.Shape.RAIMEI_ARMOR) {
                    renderArmor(pose, buffers, model, entity, partial, effect.color(), light);
                }
            }
        }
        if (afflictions.isEmpty()) return;
        int intensity = 1;
        boolean binding = false;
        // RAIMEI_BODY effects carry their intensity in color(), capped at 10, and other
        // afflictions count as 4; the largest wins, with a floor of 1. A body effect of 7 plus a
        // binding effect gives 7 with binding true.
        for (JutsuVisuals.Effect effect : afflictions) {
            intensity = Math.max(intensity,
                    effect.shape() == JutsuVisuals.Shape.RAIMEI_BODY
                            ? Math.min(10, effect.color()) : 4);
            binding |= effect.shape() == JutsuVisuals.Shape.RAIMEI_BINDING;
        }
        var out = buffers.m_6299_(JutsuSurfaceRenderType.forShape(JutsuVisuals.Shape.RAIMEI_BODY));
        float time = entity.f_19797_ + partial;
        boolean slim = entity instanceof AbstractClientPlayer player && player.m_108564_().equals("slim");
        // Slim skins get 0.1875-wide arms instead of 0.25, and f_102811_ starts at -0.125 rather
        // than -0.1875.
        double armWidth = slim ? 0.1875 : 0.25;
        // f_102810_ never shows binding and follows the chest depth; f_102814_ and f_102813_ take
        // the larger of the LEGS and FEET depths.
        RaimeiRenderer.limb(pose, out, model.f_102810_, -0.25, 0.50, 0.75, time, intensity, false, depth(entity, EquipmentSlot.CHEST));
        RaimeiRenderer.limb(pose, out, model.f_102812_, -0.0625, armWidth, 0.65, time, intensity, binding, depth(entity, EquipmentSlot.CHEST));
        RaimeiRenderer.limb(pose, out, model.f_102811_, slim ? -0.125 : -0.1875, armWidth, 0.65, time, intensity, binding, depth(entity, EquipmentSlot.CHEST));
        RaimeiRenderer.limb(pose, out, model.f_102814_, -0.125, 0.25, 0.75, time, intensity, binding,
                Math.max(depth(entity, EquipmentSlot.LEGS), depth(entity, EquipmentSlot.FEET)));
        RaimeiRenderer.limb(pose, out, model.f_102813_, -0.125, 0.25, 0.75, time, intensity, binding,
                Math.max(depth(entity, EquipmentSlot.LEGS), depth(entity, EquipmentSlot.FEET)));
    }

    /**
     * When the entity is the local player f_91074_, m_92176_().m_90612_() must also be false; any
     * particle setting other than ALL hides the armor.
     */
    public static boolean armorVisible(LivingEntity entity) {
        var mc = Minecraft.m_91087_();
        return entity.m_6084_() && !entity.m_20145_() && !entity.m_5833_()
                && mc.f_91066_.m_231929_().m_231551_() == ParticleStatus.ALL
                && (entity != mc.f_91074_ || !mc.f_91066_.m_92176_().m_90612_());
    }

    private static void renderArmor(PoseStack pose, MultiBufferSource buffers, HumanoidModel<?> model,
                                    LivingEntity entity, float partial, int color, int light) {
        float time = entity.f_19797_ + partial;
        // Colour 0x79D8FF selects the CREEPER texture with a fixed 0.5 tint; any other colour uses
        // the mask tinted by its own RGB, e.g. 0xFF8000 gives about (1.0, 0.5, 0.0).
        boolean vanillaBlue = color == 0x79D8FF;
        var texture = vanillaBlue ? ChargedArmorTexture.CREEPER : ChargedArmorTexture.mask();
        // One offset scrolls both texture axes and wraps every 100 ticks; at time 250 it is 0.5.
        float scroll = (time * 0.01f) % 1f;
        var shell = buffers.m_6299_(RenderType.m_110436_(texture, scroll, scroll));
        float red = vanillaBlue ? 0.5f : ((color >> 16) & 255) / 255f;
        float green = vanillaBlue ? 0.5f : ((color >> 8) & 255) / 255f;
        float blue = vanillaBlue ? 0.5f : (color & 255) / 255f;
        chargedPart(pose, shell, model.f_102808_, light, red, green, blue);
        chargedPart(pose, shell, model.f_102810_, light, red, green, blue);
        chargedPart(pose, shell, model.f_102812_, light, red, green, blue);
        chargedPart(pose, shell, model.f_102811_, light, red, green, blue);
        chargedPart(pose, shell, model.f_102814_, light, red, green, blue);
        chargedPart(pose, shell, model.f_102813_, light, red, green, blue);
        var out = buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA);
        boolean slim = entity instanceof AbstractClientPlayer player && player.m_108564_().equals("slim");
        double arms = slim ? 0.1875 : 0.25;
        double chest = depth(entity, EquipmentSlot.CHEST);
        double legs = Math.max(depth(entity, EquipmentSlot.LEGS),
                depth(entity, EquipmentSlot.FEET));
        // Each part's outline gets its own time shift (0, 3, 7, 11, 17). f_102808_ uses depth 0.29
        // with an empty head slot and 0.32 otherwise.
        RaimeiRenderer.armorLimb(pose, out, model.f_102808_, -0.25, 0.50, -0.50, 0.50,
                time, color, entity.m_6844_(EquipmentSlot.HEAD).m_41619_() ? 0.29 : 0.32);
        RaimeiRenderer.armorLimb(pose, out, model.f_102810_, -0.25, 0.50, 0.00, 0.75,
                time, color, chest);
        RaimeiRenderer.armorLimb(pose, out, model.f_102812_, -0.0625, arms, 0.00, 0.65,
                time + 3, color, chest);
        RaimeiRenderer.armorLimb(pose, out, model.f_102811_, slim ? -0.125 : -0.1875, arms, 0.00, 0.65,
                time + 7, color, chest);
        RaimeiRenderer.armorLimb(pose, out, model.f_102814_, -0.125, 0.25, 0.00, 0.75,
                time + 11, color, legs);
        RaimeiRenderer.armorLimb(pose, out, model.f_102813_, -0.125, 0.25, 0.00, 0.75,
                time + 17, color, legs);
    }

    private static void chargedPart(PoseStack pose, VertexConsumer out, ModelPart part,
                                    int light, float red, float green, float blue) {
        if (!part.f_104207_ || part.f_233556_) return;
        pose.m_85836_();
        part.m_104299_(pose);
        for (var cube : ModelPartAccessor.getCuboids(part)) {
            float width = cube.f_104338_ - cube.f_104335_;
            float height = cube.f_104339_ - cube.f_104336_;
            float depth = cube.f_104340_ - cube.f_104337_;
            // Flat cuboids are skipped, which also keeps the 4 / size divisions below from
            // dividing by zero.
            if (width <= 0f || height <= 0f || depth <= 0f) continue;
            // Cube bounds are in 1/16 units, so the midpoint divided by 16 is the centre in pose
            // units.
            float x = (cube.f_104335_ + cube.f_104338_) / 32f;
            float y = (cube.f_104336_ + cube.f_104339_) / 32f;
            float z = (cube.f_104337_ + cube.f_104340_) / 32f;
            pose.m_85836_();
            // Translating to the centre, scaling and translating back grows the cube about its own
            // centre rather than the part origin. Size s becomes s·(1 + 4/s) = s + 4, so width 8
            // is scaled by 1.5 to 12.
            pose.m_252880_(x, y, z);
            pose.m_85841_(1f + 4f / width, 1f + 4f / height, 1f + 4f / depth);
            pose.m_252880_(-x, -y, -z);
            cube.m_171332_(pose.m_85850_(), out, light, OverlayTexture.f_118083_,
                    red, green, blue, 1f);
            pose.m_85849_();
        }
        pose.m_85849_();
    }

    /**
     * An empty slot gives 0.175 and a filled one 0.215.
     */
    private static double depth(LivingEntity entity, EquipmentSlot slot) {
        return entity.m_6844_(slot).m_41619_() ? 0.175 : 0.215;
    }

    /**
     * Unlike m_6494_, this ignores armor effects and armorVisible, uses the SURFACE render type
     * with a fixed depth of 0.175, and takes the partial tick from m_91296_.
     */
    public static void renderHand(PoseStack pose, MultiBufferSource buffers,
                                  AbstractClientPlayer player, ModelPart arm, boolean right) {
        var effects = JutsuEffectRenderer.bodyLightning(player).stream()
                .filter(effect -> effect.shape() != JutsuVisuals.Shape.RAIMEI_ARMOR)
                .toList();
        if (effects.isEmpty() || player.m_20145_()) return;
        int intensity = effects.stream().mapToInt(effect -> effect.shape() == JutsuVisuals.Shape.RAIMEI_BODY
                ? Math.min(10, effect.color()) : 4).max().orElse(1);
        boolean binding = effects.stream().anyMatch(effect -> effect.shape() == JutsuVisuals.Shape.RAIMEI_BINDING);
        boolean slim = player.m_108564_().equals("slim");
        // right gets the f_102811_ offsets from m_6494_, including the slim case; left uses
        // -0.0625.
        RaimeiRenderer.limb(pose, buffers.m_6299_(JutsuSurfaceRenderType.SURFACE), arm,
                right ? (slim ? -0.125 : -0.1875) : -0.0625, slim ? 0.1875 : 0.25, 0.65,
                player.f_19797_ + Minecraft.m_91087_().m_91296_(), intensity, binding, 0.175);
    }
}
