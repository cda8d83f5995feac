/*
 * Draws the Urashiki boss from JSON mesh files rather than the stock player cuboids, and exposes
 * public static helpers that draw a fishing rod, its hook, a tether line and a spherical
 * projectile. A client reload listener parses the two meshes into Batch lists and swaps them into
 * static volatile fields. Each frame the Geometry layer reads the list that matches
 * boss.evolved(), attaches every batch to a PlayerModel part posed by Model, then adds eye
 * overlays and the rod. Both lists start empty, so no mesh is drawn until a reload has finished,
 * and static counters record drawn frames and faces.
 */
package com.galdetra.client;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.CanonJutsuProjectileEntity;
import com.galdetra.UrashikiEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the mod event bus for the client only, which is how the static reload method
 * receives RegisterClientReloadListenersEvent.
 */
@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class UrashikiRenderer extends MobRenderer<UrashikiEntity, PlayerModel<UrashikiEntity>> {
    /**
     * Keeps PlayerModel's skeleton and posing but draws nothing itself, so the Geometry layer can
     * hang mesh batches on the posed parts.
     */
    private static final class Model extends PlayerModel<UrashikiEntity> {
        Model(ModelPart root) {
            super(root, false);
        }

        @Override
        public void m_7695_(PoseStack pose, VertexConsumer consumer, int light, int overlay,
                float r, float g, float b, float a) {
            // Geometry is drawn by the Geometry layer from the loaded mesh batches; the player model
            // only supplies the animated skeleton.
        }

        @Override
        public void m_6973_(UrashikiEntity boss, float walk, float amount, float age,
                float yaw, float pitch) {
            // The inherited posing runs first; every angle assigned below overwrites the inherited
            // value for that part.
            super.m_6973_(boss, walk, amount, age, yaw, pitch);
            if (boss.evolved()) {
                // flap ranges from -0.25 to 0.25, so the right arm's f_104205_ moves between 0.70
                // and 1.20 and the left arm mirrors it with the opposite sign.
                final float flap = (float) Math.sin(age * 0.3F) * 0.25F;
                f_102811_.f_104205_ = 0.95F + flap;
                f_102812_.f_104205_ = -0.95F - flap;
                f_102811_.f_104203_ = f_102812_.f_104203_ = -0.25F;
                // Leg angles are overridden only while boss.m_20096_() is false; otherwise the
                // inherited leg pose stays.
                if (!boss.m_20096_()) {
                    f_102813_.f_104203_ = 0.4F;
                    f_102814_.f_104203_ = 0.15F;
                }
            } else {
                // The non-evolved variant holds the right arm at fixed angles on all three axes
                // and leaves the left arm as inherited.
                f_102811_.f_104203_ = -0.75F;
                f_102811_.f_104204_ = -0.18F;
                f_102811_.f_104205_ = 0.12F;
            }
            // Checked last so it wins over both branches: the right arm's f_104203_ becomes the
            // head's f_104203_ minus π/2 and its f_104204_ copies the head's, e.g. a head
            // f_104203_ of 0.2 gives about -1.371.
            if (ForwardHandCasting.active(boss)) {
                f_102811_.f_104203_ = (float) (-Math.PI / 2.0) + f_102808_.f_104203_;
                f_102811_.f_104204_ = f_102808_.f_104204_;
            }
        }
    }

    /**
     * Draws the loaded mesh batches on the model's parts, then the eyes and, when held, the rod,
     * and advances the frame counters.
     */
    private static final class Geometry extends RenderLayer<UrashikiEntity, PlayerModel<UrashikiEntity>> {
        Geometry(UrashikiRenderer parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource sources, int light,
                UrashikiEntity boss, float walk, float amount, float partialTick,
                float age, float yaw, float pitch) {
            // Nothing is drawn when boss.m_20145_() is true, and neither frame counter advances.
            if (boss.m_20145_()) {
                return;
            }
            final PlayerModel<UrashikiEntity> model = m_117386_();
            // Computed once per frame and shared by every mesh vertex.
            final int overlay = LivingEntityRenderer.m_115338_(boss, 0.0F);
            // The volatile field is read once, and the list is an immutable copy, so a reload
            // mid-frame cannot change this loop.
            for (final Batch batch : boss.evolved() ? evolved : normal) {
                // Any part name outside these six throws IllegalStateException carrying that name.
                final ModelPart part = switch (batch.part) {
                    case "head" -> model.f_102808_;
                    case "body" -> model.f_102810_;
                    case "right_arm" -> model.f_102811_;
                    case "left_arm" -> model.f_102812_;
                    case "right_leg" -> model.f_102813_;
                    case "left_leg" -> model.f_102814_;
                    default -> throw new IllegalStateException(batch.part);
                };
                // m_85836_ and m_85849_ bracket each batch, so the transform part.m_104299_
                // applies for one part does not carry into the next batch.
                pose.m_85836_();
                part.m_104299_(pose);
                // One consumer per batch, keyed by that batch's texture, so different batches can
                // use different textures.
                final VertexConsumer consumer = sources.m_6299_(RenderType.m_110458_(batch.texture));
                for (final float[][] quad : batch.quads) {
                    final Vec3 first = new Vec3(quad[0][0], quad[0][1], quad[0][2]);
                    // One flat normal per quad from the cross product of (v1 - v0) and (v2 - v0):
                    // v0=(0,0,0), v1=(1,0,0), v2=(0,1,0) gives (0,0,1), so vertex order sets the
                    // facing.
                    final Vec3 normal = new Vec3(quad[1][0], quad[1][1], quad[1][2]).m_82546_(first)
                            .m_82537_(new Vec3(quad[2][0], quad[2][1], quad[2][2]).m_82546_(first)).m_82541_();
                    // Each vertex is [x, y, z, u, v] in the part's space, with fixed white colour
                    // at full alpha and the quad's shared normal.
                    for (final float[] vertex : quad) {
                        consumer.m_252986_(pose.m_85850_().m_252922_(), vertex[0], vertex[1], vertex[2])
                                .m_6122_(255, 255, 255, 255).m_7421_(vertex[3], vertex[4])
                                .m_86008_(overlay).m_85969_(light)
                                .m_252939_(pose.m_85850_().m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_,
                                        (float) normal.f_82481_)
                                .m_5752_();
                    }
                }
                pose.m_85849_();
            }
            // Runs after all batches, relative to the head part.
            eyes(pose, sources, model, boss);

            if (boss.fishingRod()) {
                pose.m_85836_();
                model.f_102811_.m_104299_(pose);
                // Place the rod in the right hand, aimed forward and up.
                pose.m_85837_(-0.0625D, 0.65D, 0.0D);
                // Both rotations follow the translation, so the offset is measured in the arm's
                // unrotated frame.
                pose.m_252781_(Axis.f_252529_.m_252977_(70.0F));
                pose.m_252781_(Axis.f_252403_.m_252977_(-25.0F));
                rod(pose, sources, age);
                pose.m_85849_();
            }
            // Only the counter for the variant actually drawn advances.
            if (boss.evolved()) {
                evolvedFrames++;
            } else {
                normalFrames++;
            }
        }
    }

    /**
     * One mesh batch: a part name matched in Geometry, a texture, and quads indexed [quad][vertex
     * 0-3][x, y, z, u, v].
     */
    private static final class Batch {
        private final String part;
        private final ResourceLocation texture;
        private final float[][][] quads;

        private Batch(String part, ResourceLocation texture, float[][][] quads) {
            this.part = part;
            this.texture = texture;
            this.quads = quads;
        }
    }

    /**
     * Replaced whole by the reload listener and read by the render layer; volatile makes each new
     * immutable list visible to readers.
     */
    private static volatile List<Batch> normal = List.of();
    private static volatile List<Batch> evolved = List.of();
    private static long normalFrames;
    private static long evolvedFrames;
    private static long rodFrames;
    /**
     * Returns how many frames Geometry drew for the chosen variant.
     */
    public static long frames(boolean evolved) { return evolved ? evolvedFrames : normalFrames; }
    public static long rodFrames() { return rodFrames; }
    /**
     * Sums the quad counts of the chosen list, e.g. batches of 120 and 30 quads give 150; returns
     * 0 before the first reload.
     */
    public static int faces(boolean evolved) {
        return (evolved ? UrashikiRenderer.evolved : normal).stream().mapToInt(batch -> batch.quads.length).sum();
    }

    public UrashikiRenderer(EntityRendererProvider.Context context) {
        // 0.55F is MobRenderer's shadow radius; only the skeleton of the model built from
        // ModelLayers.f_171162_ is used, since Model draws nothing.
        super(context, new Model(context.m_174023_(ModelLayers.f_171162_)), 0.55F);
        // The layer receives this renderer so it can reach the shared model that Model poses.
        m_115326_(new Geometry(this));
    }

    @Override
    public ResourceLocation m_5478_(UrashikiEntity entity) {
        // The evolved variant yields textures/entity/evolved_urashiki_1.png in the galdetra
        // namespace, the other urashiki_1.png.
        return new ResourceLocation("galdetra",
                "textures/entity/" + (entity.evolved() ? "evolved_urashiki_1" : "urashiki_1") + ".png");
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            // Assets are handled in this order, so a failure on "urashiki" leaves both lists
            // unchanged, while a failure on "evolved_urashiki" happens after the normal list was
            // already replaced.
            for (final String asset : List.of("urashiki", "evolved_urashiki")) {
                final ArrayList<Batch> loaded = new ArrayList<>();
                try (var reader = manager
                        .m_215593_(new ResourceLocation("galdetra", "meshes/entity/" + asset + ".mesh.json"))
                        .m_215508_()) {
                    final var root = JsonParser.parseReader(reader).getAsJsonObject();
                    final var textures = root.getAsJsonArray("textures");
                    for (final var element : root.getAsJsonArray("batches")) {
                        final var object = element.getAsJsonObject();
                        final var rawQuads = object.getAsJsonArray("quads");
                        // Each quad is read as exactly 4 vertices of 5 floats; extra JSON entries
                        // are ignored, and missing ones make get() throw, which the catch below
                        // rethrows.
                        final float[][][] quads = new float[rawQuads.size()][4][5];
                        for (int quad = 0; quad < rawQuads.size(); quad++) {
                            for (int vertex = 0; vertex < 4; vertex++) {
                                for (int value = 0; value < 5; value++) {
                                    quads[quad][vertex][value] = rawQuads.get(quad).getAsJsonArray()
                                            .get(vertex).getAsJsonArray().get(value).getAsFloat();
                                }
                            }
                        }
                        // "texture" is an index into the top-level textures array. The string
                        // found there becomes a path in the galdetra namespace.
                        loaded.add(new Batch(object.get("part").getAsString(), new ResourceLocation(
                                "galdetra", textures.get(object.get("texture").getAsInt()).getAsString()), quads));
                    }
                } catch (Exception exception) {
                    // Any I/O, parse or index failure is rethrown with the asset name, and that
                    // asset's list keeps its old value.
                    throw new IllegalStateException("Cannot load supplied Urashiki model " + asset,
                            exception);
                }
                // The list is published only once the whole file has parsed, as an immutable copy.
                if (asset.equals("urashiki")) {
                    normal = List.copyOf(loaded);
                } else {
                    evolved = List.copyOf(loaded);
                }
            }
        });
    }

    /**
     * The rod is 16 tube pieces along x = 0.08p², y = -1.9p, z = 0.25p² for p from 1/16 to 1,
     * starting at (0, 0, -0.16); the radius tapers from 0.018 to 0.009, and the tip lands at
     * (0.08, -1.9, 0.25).
     */
    public static void rod(PoseStack pose, MultiBufferSource sources, float age) {
        final VertexConsumer consumer = sources.m_6299_(JutsuSurfaceRenderType.CHAKRA);
        Vec3 last = new Vec3(0.0D, 0.0D, -0.16D);
        for (int index = 1; index <= 16; index++) {
            final double p = index / 16.0D;
            final Vec3 next = new Vec3(0.08D * p * p, -1.9D * p, 0.25D * p * p);
            JutsuEffectRenderer.tube(consumer, pose.m_85850_().m_252922_(), last, next, 0.018D * (1.0D - p * 0.5D), 0xFF2645, 255);
            last = next;
        }
        // The line rises 1.5 from the tip in 16 pieces and bows by 0.04·sin(uπ) in x and
        // 0.12·sin(uπ) in z, straight at both ends and widest at u = 0.5; the hook hangs from its
        // top.
        final Vec3 tip = last;
        for (int index = 0; index < 16; index++) {
            final double u = index / 16.0D, v = (index + 1) / 16.0D;
            final Vec3 a = tip.m_82520_(0.04D * Math.sin(u * Math.PI), u * 1.5D, 0.12D * Math.sin(u * Math.PI));
            final Vec3 b = tip.m_82520_(0.04D * Math.sin(v * Math.PI), v * 1.5D, 0.12D * Math.sin(v * Math.PI));
            JutsuEffectRenderer.tube(consumer, pose.m_85850_().m_252922_(), a, b, 0.006D, 0xFF6473, 220);
        }
        hook(pose, consumer, tip.m_82520_(0.0D, 1.5D, 0.0D));
        // Counts every call, whichever renderer makes it.
        rodFrames++;
    }

    /**
     * A 12-piece elliptical arc 0.10 wide and 0.16 tall in the x-y plane around anchor, starting
     * at its lowest point (-π/2) and sweeping 1.55π, so the last piece ends at 1.05π.
     */
    private static void hook(PoseStack pose, VertexConsumer consumer, Vec3 anchor) {
        Vec3 last = anchor.m_82520_(0.0D, -0.16D, 0.0D);
        for (int index = 1; index <= 12; index++) {
            final double angle = -Math.PI / 2.0D + index * Math.PI * 1.55D / 12.0D;
            final Vec3 next = anchor.m_82520_(0.10D * Math.cos(angle), 0.16D * Math.sin(angle), 0.0D);
            JutsuEffectRenderer.tube(consumer, pose.m_85850_().m_252922_(), last, next, 0.012D, 0xFF2645, 255);
            last = next;
        }
    }

    public static void tether(CanonJutsuProjectileEntity kama, PoseStack pose, MultiBufferSource sources, float partialTick) {
        // No line is drawn unless the owner is a LivingEntity whose m_6084_() is true.
        if (!(kama.m_19749_() instanceof LivingEntity owner) || !owner.m_6084_()) {
            return;
        }
        // Urashiki owners show the tether only while holding the rod.
        if (owner instanceof UrashikiEntity boss && !boss.fishingRod()) {
            return;
        }
        final Vec3 source = kama.m_20318_(partialTick);
        // The line ends 0.30 below the owner's m_20192_() height, using positions at partialTick.
        final Vec3 target = owner.m_20318_(partialTick).m_82520_(0.0D, owner.m_20192_() - 0.30D, 0.0D);
        final Vec3 delta = target.m_82546_(source);
        // Skipped beyond 48 blocks, i.e. a squared length over 2304.
        if (delta.m_82556_() > 48.0D * 48.0D) {
            return;
        }
        final VertexConsumer consumer = sources.m_6299_(JutsuSurfaceRenderType.CHAKRA);
        // Points are relative to the projectile, running from the owner's hand down to it with a slight sag.
        for (int index = 0; index < 20; index++) {
            final double a0 = index / 20.0D, a1 = (index + 1) / 20.0D;
            // At a = 0 a point sits at delta (the owner end) and at a = 1 at the origin (the
            // projectile); the sag is zero at both ends and deepest, 0.18 down, at the midpoint.
            final Vec3 first = delta.m_82490_(1.0D - a0).m_82520_(0.0D, -Math.sin(a0 * Math.PI) * 0.18D, 0.0D);
            final Vec3 second = delta.m_82490_(1.0D - a1).m_82520_(0.0D, -Math.sin(a1 * Math.PI) * 0.18D, 0.0D);
            JutsuEffectRenderer.tube(consumer, pose.m_85850_().m_252922_(), first, second, 0.007D, 0xFF2645, 220);
        }
    }

    public static void projectile(CanonJutsuProjectileEntity shot, PoseStack pose, MultiBufferSource sources, float partialTick) {
        final VertexConsumer consumer = sources.m_6299_(JutsuSurfaceRenderType.CHAKRA);
        // Kind 22 draws only the hook at the origin; kind 23 uses a 0.85 sphere instead of 0.30.
        if (shot.getKind() == 22) {
            hook(pose, consumer, Vec3.f_82478_);
            return;
        }
        final double radius = shot.getKind() == 23 ? 0.85D : 0.30D;
        JutsuEffectRenderer.sphere(consumer, pose.m_85850_().m_252922_(), Vec3.f_82478_, radius, 0xAA59E5, 230);
        // Three rings at the sphere's radius, offset ring·60° on two axes, all spinning 12° per
        // unit of f_19797_ plus partialTick.
        for (int ring = 0; ring < 3; ring++) {
            pose.m_85836_();
            pose.m_252781_(Axis.f_252436_.m_252977_((shot.f_19797_ + partialTick) * 12.0F + ring * 60));
            pose.m_252781_(Axis.f_252529_.m_252977_(ring * 60));
            JutsuEffectRenderer.ring(consumer, pose.m_85850_().m_252922_(), (float) radius, 0.035F, 0xDCAAFF, 240);
            pose.m_85849_();
        }
    }

    private static void eyes(PoseStack pose, MultiBufferSource sources, PlayerModel<?> model, UrashikiEntity boss) {
        pose.m_85836_();
        model.f_102808_.m_104299_(pose);
        // The non-evolved variant draws both eyes into a plain and a glow render type, picking the
        // texture by boss.blueEye().
        if (!boss.evolved()) {
            final ResourceLocation texture = new ResourceLocation("galdetra",
                    "textures/entity/compact/" + (boss.blueEye() ? "blue_rinnegan" : "urashiki_rinnegan")
                            + "_eyes.png");
            for (final RenderType type : List.of(RenderType.m_110458_(texture),
                    DojutsuGlowRenderType.m_110488_(texture))) {
                final VertexConsumer overlay = sources.m_6299_(type);
                // The two eyes differ only in their x offsets of 41 and 45; 0x00F000F0 is packed
                // full-brightness light.
                BossEyesLayer.drawEye(overlay, pose.m_85850_(), new BossEyesLayer.Eye(9, 12, 1),
                        41.0F, 12.0F, 1.0F, 0x00F000F0);
                BossEyesLayer.drawEye(overlay, pose.m_85850_(), new BossEyesLayer.Eye(13, 12, 1),
                        45.0F, 12.0F, 1.0F, 0x00F000F0);
            }
        }

        // The evolved variant draws one quad with the shared Rinnegan texture into the same two
        // render types.
        if (boss.evolved()) {
            for (final RenderType type : List.of(
                    RenderType.m_110458_(MomoshikiRenderer.RINNEGAN), DojutsuGlowRenderType.m_110488_(MomoshikiRenderer.RINNEGAN))) {
            final VertexConsumer overlay = sources.m_6299_(type);
            // UV bounds are in pixels of a 64-wide texture, e.g. 44.9375 becomes about 0.702 in
            // vertex; the quad spans x from -0.0625 to 0.0625 and y from -0.375 to -0.25.
            final float left = 44.9375F, right = 47.0625F, top = 12.9375F, bottom = 15.0625F;
            vertex(overlay, pose, -0.0625F, -0.25F, left, bottom);
            vertex(overlay, pose, 0.0625F, -0.25F, right, bottom);
            vertex(overlay, pose, 0.0625F, -0.375F, right, top);
            vertex(overlay, pose, -0.0625F, -0.375F, left, top);
            }
        }
        // Matches the single m_85836_ at the start for both branches.
        pose.m_85849_();
    }

    /**
     * Emits one eye vertex at fixed depth -0.252 with normal (0, 0, -1), full-brightness light and
     * a fixed overlay, dividing u and v by 64.
     */
    private static void vertex(VertexConsumer consumer, PoseStack pose, float x, float y, float u, float v) {
        consumer.m_252986_(pose.m_85850_().m_252922_(), x, y, -0.252F).m_6122_(255, 255, 255, 255)
                .m_7421_(u / 64.0F, v / 64.0F).m_86008_(OverlayTexture.f_118083_).m_85969_(0x00F000F0)
                .m_252939_(pose.m_85850_().m_252943_(), 0.0F, 0.0F, -1.0F).m_5752_();
    }
}
