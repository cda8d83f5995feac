/*
 * Draws the vanilla ender dragon model in a looping flying pose, textured with white concrete at
 * full brightness; the pose comes from a time value that advances the motion by 0.18 radians per
 * unit. The model parts form one shared static tree, so each call first resets them and then sets
 * each part's angles just before drawing it.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EnderDragonRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class ClayDragonModel {
    public static final RenderType MATERIAL = RenderType.m_110458_(new ResourceLocation("minecraft", "textures/block/white_concrete.png"));
    /**
     * Built once from the dragon's layer definition and then changed by every render call.
     */
    private static final ModelPart ROOT = EnderDragonRenderer.m_173974_().m_171564_();

    private ClayDragonModel() {}

    public static void render(PoseStack pose, VertexConsumer consumer, float time) {
        // Resets every part to its default pose, so angles left by the previous call, such as the
        // tail's half-turned neck, do not carry over.
        ROOT.m_171331_().forEach(ModelPart::m_233569_);
        float flight = time * 0.18F;
        pose.m_85836_();
        pose.m_85841_(0.30F, -0.30F, -0.30F);
        pose.m_85837_(0.0, -1.0 + Mth.m_14031_(flight) * 0.08, -1.5);
        draw(ROOT.m_171324_("body"), pose, consumer);
        for (String side : new String[]{"left", "right"}) {
            // outward mirrors each wing angle for the right side.
            float outward = side.equals("left") ? 1.0F : -1.0F;
            ModelPart wing = ROOT.m_171324_(side + "_wing");
            wing.f_104203_ = 0.125F - Mth.m_14089_(flight) * 0.20F;
            wing.f_104204_ = -0.25F * outward;
            wing.f_104205_ = -(Mth.m_14031_(flight) + 0.125F) * 0.8F * outward;
            wing.m_171324_(side + "_wing_tip").f_104205_ = (Mth.m_14031_(flight + 2.0F) + 0.5F) * 0.75F * outward;
            draw(wing, pose, consumer);
            for (String part : new String[]{"front", "hind"}) {
                boolean front = part.equals("front");
                ModelPart leg = ROOT.m_171324_(side + "_" + part + "_leg");
                ModelPart tip = leg.m_171324_(side + "_" + part + "_leg_tip");
                leg.f_104203_ = front ? 1.3F : 1.0F;
                leg.f_104203_ += Mth.m_14031_(flight) * 0.03F;
                tip.f_104203_ = front ? -0.5F : 0.5F;
                tip.m_171324_(side + "_" + part + "_foot").f_104203_ = 0.75F;
                draw(leg, pose, consumer);
            }
        }
        ModelPart neck = ROOT.m_171324_("neck");
        float y = 20.0F, z = -12.0F;
        // A single neck part is drawn five times, and each copy is placed 10 units further along
        // its own pitch. At flight 0 the first pitch is 0.15, which moves the next copy about 1.49
        // in y and 9.89 toward negative z. The head is placed at the end of this chain.
        for (int i = 0; i < 5; i++) {
            neck.m_104227_(0.0F, y, z); neck.f_104203_ = Mth.m_14089_(i * 0.45F + flight) * 0.15F;
            draw(neck, pose, consumer);
            y += Mth.m_14031_(neck.f_104203_) * 10.0F; z -= Mth.m_14089_(neck.f_104203_) * 10.0F;
        }
        ModelPart head = ROOT.m_171324_("head");
        head.m_104227_(0.0F, y, z); head.m_171324_("jaw").f_104203_ = (Mth.m_14031_(flight) + 1.0F) * 0.12F;
        draw(head, pose, consumer);
        // tail: neck segments reused, turned backwards
        float sinusZ = 60.0F, sinusY = 10.0F, sinusPhase = 0.0F;
        // The tail reuses the neck part twelve times from y 10, z 60, turned half a turn in yaw;
        // its pitch builds up at each step, so the chain curls more along its length.
        for (int i = 0; i < 12; i++) {
            sinusPhase += Mth.m_14031_(i * 0.45F + flight) * 0.05F;
            neck.m_104227_(0.0F, sinusY, sinusZ); neck.f_104203_ = sinusPhase; neck.f_104204_ = 3.1415927F;
            draw(neck, pose, consumer);
            sinusY += Mth.m_14031_(sinusPhase) * 10.0F;
            sinusZ += Mth.m_14089_(sinusPhase) * 10.0F;
        }
        pose.m_85849_();
    }

    private static void draw(ModelPart part, PoseStack pose, VertexConsumer consumer) {
        // Uses full-bright packed light, no hurt overlay and a color with slightly reduced blue.
        part.m_104306_(pose, consumer, 0xF000F0, OverlayTexture.f_118083_, 1.0F, 1.0F, 0.98F, 1.0F);
    }
}
