/*
 * Renders the Susanoo drill sword item in two parts, both tinted with the color from
 * SusanooWeaponGlow. Mesh 25 is a fixed body, and mesh 26 is a blade that spins continuously about
 * a pivot. mistPoint reuses the same spin transform so effects can be placed on the moving blade.
 * A single shared instance is created lazily.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

public final class SusanooDrillSwordRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * The blade makes one full turn every 12 ticks.
     */
    private static final int SPIN_TICKS = 12;
    private static final double BLADE_PIVOT_Y = 0.353125;
    private static SusanooDrillSwordRenderer instance;

    private SusanooDrillSwordRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    public static SusanooDrillSwordRenderer getInstance() {
        if (instance == null) instance = new SusanooDrillSwordRenderer();
        return instance;
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        Minecraft minecraft = Minecraft.m_91087_();
        boolean held = context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        int color = SusanooWeaponGlow.color(stack);
        pose.m_85836_();
        pose.m_85837_(0.5, .5, 0.5);
        // Outside of a hand the model is shifted down.
        if (!held) pose.m_85837_(0, -0.85203125, 0);
        // The body is drawn before the spin is applied; the blade's rotation stays on the pose
        // until the outer pop.
        renderPart(25, pose, buffers, color, overlay);
        spinBlade(pose, minecraft.m_91296_());
        renderPart(26, pose, buffers, color, overlay);
        pose.m_85849_();
    }

    private static void spinBlade(PoseStack pose, float partial) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // The angle is 30 degrees per tick: game time 27 with partial 0.5 gives 3.5 ticks, or 105
        // degrees. Without a level the blade rests at 0.
        float ticks = level == null ? 0 : level.m_46467_() % SPIN_TICKS + partial;
        // Translating to the pivot, rotating and translating back makes the blade turn about
        // BLADE_PIVOT_Y instead of the origin.
        pose.m_85837_(0, BLADE_PIVOT_Y, 0);
        pose.m_252781_(Axis.f_252436_.m_252977_(ticks * 360f / SPIN_TICKS));
        pose.m_85837_(0, -BLADE_PIVOT_Y, 0);
    }

    /**
     * Applies the held-item transforms, without the downward shift, directly to the caller's pose
     * with no push or pop, so the caller must save and restore the pose.
     */
    static Vector3f mistPoint(int point, PoseStack pose, float partial) {
        pose.m_85837_(0.5, .5, 0.5);
        spinBlade(pose, partial);
        pose.m_252781_(Axis.f_252529_.m_252977_(-90));
        return RaiWeaponMeshes.mistPoint(26, point, pose, 1);
    }

    private static void renderPart(int kind, PoseStack pose, MultiBufferSource buffers, int color, int overlay) {
        pose.m_85836_();
        pose.m_252781_(Axis.f_252529_.m_252977_(-90));
        // Each part is drawn with a fixed light value instead of the light passed to the renderer.
        RaiWeaponMeshes.render(kind, pose, SusanooWeaponGlow.directTextures(buffers), color, 1, 15728880, overlay, true);
        pose.m_85849_();
    }
}
