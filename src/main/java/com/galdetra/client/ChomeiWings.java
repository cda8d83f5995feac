package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galdetra.wings.client.flight.FlightViews;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.player.Player;

/** Procedural flapping wings for the Chomei form — single thin planes,
 *  three per side, fanned out from the body and flapping harder the more
 *  the player is flying. Drawn full-bright. */
public final class ChomeiWings {

    // One flat 19x12 plane with no thickness, on a 64x64 texture.
    private static final ModelPart WING = buildWing();

    private static ModelPart buildWing() {
        MeshDefinition mesh = new MeshDefinition();
        mesh.m_171576_().m_171599_("wing", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(0.0f, -8.0f, 0.0f, 19.0f, 12.0f, 0.0f),
                PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 64, 64).m_171564_();
    }

    public static void render(PoseStack pose, MultiBufferSource buffer, ModelPart body,
                               Player player, float partialTick) {
        float flight = FlightViews.flyingAmount(player, partialTick);
        pose.m_85836_();
        // Applying the body part's transform makes the wings follow the body's position and
        // rotation.
        body.m_104299_(pose);
        pose.m_252880_(0.0f, 0.65f, 0.1f);

        for (int side : new int[] { -1, 1 }) {
            // Three planes per side, fanned 32 degrees apart.
            for (int layer = 0; layer < 3; layer++) {
                pose.m_85836_();
                // A -1 X scale mirrors the single mesh for the left side.
                pose.m_85841_(side, 1.0f, 1.0f);
                // The sweep reaches ±35° scaled by flight, with a period of about 7.4 ticks. When
                // flight is 0 the wings rest at -42°.
                float backSweep = (float) Math.sin((player.f_19797_ + partialTick) * 0.85) * 35.0f * flight;
                pose.m_252781_(Axis.f_252436_.m_252977_(-42.0f + backSweep));
                // Layers 0, 1 and 2 tilt by -32°, 0° and +32°.
                pose.m_252781_(Axis.f_252403_.m_252977_((layer - 1) * 32));
                WING.m_104306_(pose,
                        buffer.m_6299_(RenderType.m_110458_(BeastChakraSkins.chomeiWingTexture())),
                        15728880, OverlayTexture.f_118083_, 1.0f, 1.0f, 1.0f, 1.0f);
                pose.m_85849_();
            }
        }
        // Balances the push made before body.m_104299_.
        pose.m_85849_();
    }
}
