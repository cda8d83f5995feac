/*
 * Draws a textured mesh and seven animated chakra wisps on each hand of a player model while the
 * entity passes active(). A client reload listener reads two mesh JSON resources through
 * KuramaChakraArmsRenderer.parse into the right and left quad arrays, which renderArm reads on
 * every frame. render places each hand using the model and PalBendRendering, then renderArm emits
 * that hand's mesh quads followed by the wisp tubes.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.galdetra.GaldeTra;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TwinLionFistsRenderer {
    private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/twin_lion_fists.png");
    /**
     * Both arrays start empty, so until a reload succeeds renderArm emits no mesh quads but still
     * draws the wisps; volatile makes the arrays swapped in by the reload listener visible to the
     * code that reads them.
     */
    private static volatile float[][][] right = new float[0][][], left = new float[0][][];
    @SubscribeEvent public static void reload(RegisterClientReloadListenersEvent e) {
        e.registerReloadListener((ResourceManagerReloadListener) m -> {
            // Both resources are opened in one try-with-resources, and if any lookup, read or
            // parse throws, the catch resets both sides to empty, so a newly parsed right array
            // never stays paired with a stale left one.
            try (var r = m.m_215593_(new ResourceLocation("galdetra", "meshes/entity/twin_lion_fists_right.mesh.json")).m_215508_();
                 var l = m.m_215593_(new ResourceLocation("galdetra", "meshes/entity/twin_lion_fists_left.mesh.json")).m_215508_()) {
                right = KuramaChakraArmsRenderer.parse(r); left = KuramaChakraArmsRenderer.parse(l);
            } catch (Exception x) { right = left = new float[0][][]; LogUtils.getLogger().error("Could not load Twin Lion Fists", x); }
        });
    }
    public static boolean active(LivingEntity e) { return e.m_6084_() && !e.m_20145_() && e.m_21023_(GaldeTra.TWIN_LION_FISTS_ACTIVE.get()); }
    public static void render(PlayerModel<?> model, PoseStack pose, MultiBufferSource buffers, LivingEntity e) {
        if (!active(e)) return;
        for (var arm : net.minecraft.world.entity.HumanoidArm.values()) {
            // Each arm's transforms sit between m_85836_ and m_85849_, and transformHand gets
            // f_102811_ for the right arm and f_102812_ for the left.
            pose.m_85836_(); model.m_6002_(arm, pose); PalBendRendering.transformHand(pose, arm == net.minecraft.world.entity.HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_);
            renderArm(pose, buffers, arm);
            pose.m_85849_();
        }
    }
    public static void renderArm(PoseStack pose, MultiBufferSource buffers, net.minecraft.world.entity.HumanoidArm arm) {
        VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(TEXTURE));
        // Each q is one polygon whose vertices hold x, y, z, u, v; its flat normal is the
        // normalized cross product of edges a to b and a to c, taken from its first three
        // vertices.
        for (float[][] q : (arm == net.minecraft.world.entity.HumanoidArm.RIGHT ? right : left)) {
            var a = new net.minecraft.world.phys.Vec3(q[0][0], q[0][1], q[0][2]); var b = new net.minecraft.world.phys.Vec3(q[1][0], q[1][1], q[1][2]); var c = new net.minecraft.world.phys.Vec3(q[2][0], q[2][1], q[2][2]); var n = b.m_82546_(a).m_82537_(c.m_82546_(a)).m_82541_();
            for (float[] v : q) out.m_252986_(pose.m_85850_().m_252922_(), v[0], v[1], v[2]).m_6122_(255, 255, 255, 255).m_7421_(v[3], v[4]).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_85850_().m_252943_(), (float) n.f_82479_, (float) n.f_82480_, (float) n.f_82481_).m_5752_();
        }
        var vfx = buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA);
        float tick = JutsuEffectRenderer.animationTime(Minecraft.m_91087_().m_91296_());
        // The wisp ring is shifted along x by -0.0625 for the right arm and +0.0625 for the left.
        double off = arm == net.minecraft.world.entity.HumanoidArm.RIGHT ? -0.0625 : 0.0625;
        // Seven chakra wisps circling the fist, each drawn as two tube segments
        for (int i = 0; i < 7; i++) {
            // The seven wisps sit 2π/7 apart and turn together by 0.025 radians per unit of tick;
            // for example i = 0 at tick 0 gives angle 0, so for the right arm p0 = (0.1825, 0.62,
            // 0).
            double angle = i * Math.PI * 2.0 / 7.0 + tick * 0.025;
            var p0 = new net.minecraft.world.phys.Vec3(off + Math.cos(angle) * 0.245, 0.62, Math.sin(angle) * 0.245);
            var p1 = new net.minecraft.world.phys.Vec3(off + Math.cos(angle + 0.14) * 0.265, 0.39, Math.sin(angle + 0.14) * 0.265);
            // The wisp's radius goes from 0.245 at height 0.62 to 0.265 at 0.39, then to 0.18 at
            // about 0.18, where the end bobs by up to 0.025 with a phase offset by i so the wisps
            // don't move in step.
            var p2 = new net.minecraft.world.phys.Vec3(off + Math.cos(angle + 0.31) * 0.180, 0.18 + Math.sin(tick * 0.15 + i) * 0.025, Math.sin(angle + 0.31) * 0.180);
            // The upper segment p0 to p1 uses the larger values 0.011 and 100, the lower segment
            // p1 to p2 uses 0.005 and 55, and each has its own hex value.
            JutsuEffectRenderer.tube(vfx, pose.m_85850_().m_252922_(), p0, p1, 0.011, 0xCBF8FF, 100);
            JutsuEffectRenderer.tube(vfx, pose.m_85850_().m_252922_(), p1, p2, 0.005, 0x87D9F2, 55);
        }
    }
}
