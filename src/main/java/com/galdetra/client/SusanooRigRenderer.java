/*
 * Draws the player's beast and armour transformations as JSON face meshes attached to the player
 * model's parts. A resource reload listener parses the rigs into volatile static fields, each
 * replaced as a whole, and the render methods read them; before the first load or after a failed
 * one the armour and golem meshes are six empty parts and the rig maps are empty, so nothing is
 * drawn from them. Each frame, render picks a BeastForm from the player's chakra mode and draws
 * the base rig, any skeleton overlay, accents and titan eyes; without a beast form it falls back
 * to the golem or Perfect Susanoo armour. renderArm and renderBeastArm make the same choice for a
 * single arm, and the meshes here are emitted by renderMesh with one flat normal per face under
 * the current pose.
 */
package com.galdetra.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.galdetra.BijuuTailStyle;
import com.galdetra.ChakraModeEvents;
import com.galdetra.SusanooPalette;

import dev.kosmx.playerAnim.core.util.Pair;
import dev.kosmx.playerAnim.impl.Helper;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.kosmx.playerAnim.impl.animation.IBendHelper;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.model.pipeline.VertexConsumerWrapper;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Subscribes on the client-side mod event bus, so reload is called while reload listeners are
 * being registered, and the listener it registers then runs on each resource reload.
 */
@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SusanooRigRenderer {
    private static final ResourceLocation MODEL = new ResourceLocation("galdetra",
            "meshes/entity/perfect_susanoo_armor.mesh.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra",
            "textures/entity/perfect_susanoo_armor.png");
    private static final ResourceLocation GOLEM_MODEL = new ResourceLocation("galdetra",
            "meshes/entity/momoshiki_lava_golem.mesh.json");
    public static final ResourceLocation GOLEM_TEXTURE = new ResourceLocation("galdetra",
            "textures/entity/momoshiki_lava_golem.png");
    private static final ResourceLocation DEMON_TEXTURE = new ResourceLocation("galdetra",
            "textures/entity/bijuu_demon.png");
    private static final ResourceLocation SKELETON_TEXTURE = new ResourceLocation("galdetra",
            "textures/entity/bijuu_skeleton.png");
    static final ResourceLocation JEAN_DEMON_TEXTURE = new ResourceLocation("galdetra",
            "textures/entity/jean_demon.png");
    private static final ResourceLocation JEAN_SKELETON_TEXTURE = new ResourceLocation("galdetra",
            "textures/entity/jean_skeleton.png");
    private static final ResourceLocation WITHER_DEMON_TEXTURE = new ResourceLocation("galdetra",
            "textures/entity/wither_demon.png");
    private static final ResourceLocation WITHER_SKELETON_TEXTURE = new ResourceLocation("galdetra",
            "textures/entity/wither_skeleton.png");
    private static final ResourceLocation GUARDIAN_DEMON_TEXTURE = new ResourceLocation("galdetra",
            "textures/entity/elder_guardian_demon.png");
    private static final ResourceLocation GUARDIAN_SKELETON_TEXTURE = new ResourceLocation("galdetra",
            "textures/entity/elder_guardian_skeleton.png");
    private static final ResourceLocation GUARDIAN_CHAKRA_TEXTURE = new ResourceLocation("galdetra",
            "textures/entity/elder_guardian_chakra.png");
    private static final ResourceLocation WARDEN_DEMON_TEXTURE = new ResourceLocation("galdetra",
            "textures/entity/warden_demon.png");
    private static final ResourceLocation WARDEN_SKELETON_TEXTURE = new ResourceLocation("galdetra",
            "textures/entity/warden_skeleton.png");
    /**
     * Demon rigs keyed by tail count 1 to 9, holding only the counts whose file loaded. Volatile
     * because the reload listener swaps in a fresh immutable map while render methods read it.
     */
    private static volatile Map<Integer, DemonRig> demonMeshes = Map.of();
    /**
     * Skeleton overlay rigs keyed the same way; read only for skeletal forms.
     */
    private static volatile Map<Integer, DemonRig> skeletalMeshes = Map.of();
    /**
     * Boss rigs are null until the first reload, and each may hold a null demon or skeleton rig
     * when that file failed to load.
     */
    private static volatile BossRig jeanRig;
    private static volatile BossRig witherRig;
    private static volatile BossRig guardianRig;
    private static volatile BossRig wardenRig;
    /**
     * Six empty parts, so renderBody draws nothing for the golem until a mesh has loaded; reset to
     * this on a failed load.
     */
    private static volatile float[][][][] golemMesh = new float[6][0][][];
    /**
     * Perfect Susanoo armour parts in the order parse returns them; empty before loading or after
     * a failed load.
     */
    private static volatile float[][][][] mesh = new float[6][0][][];

    private SusanooRigRenderer() {}

    /**
     * The checks run in the same order as BossRig.imperfect, so a mode matching several predicates
     * gets the texture of the rig that method picks; a mode matching none gets the default demon
     * texture.
     */
    static ResourceLocation demonTexture(int mode) {
        if (ChakraModeEvents.isWardenImperfectForm(mode)) {
            return WARDEN_DEMON_TEXTURE;
        }
        if (ChakraModeEvents.isElderGuardianImperfectForm(mode)) {
            return GUARDIAN_DEMON_TEXTURE;
        }
        if (ChakraModeEvents.isWitherImperfectForm(mode)) {
            return WITHER_DEMON_TEXTURE;
        }
        return ChakraModeEvents.isJeanImperfectForm(mode) ? JEAN_DEMON_TEXTURE : DEMON_TEXTURE;
    }

    public static ResourceLocation textureForStyle(int style) {
        // A negative style colour means the style has no armour, and callers treat the null result
        // as drawing nothing.
        return PerfectSusanooWingsRenderer.color(style) < 0 ? null : TEXTURE;
    }

    /**
     * Each named section of the JSON object is parsed as its own face list, and its index in the
     * result is its position in this array: 0 body, 1 right arm, 2 left arm, 3 head, 4 right leg,
     * 5 left leg. renderBody and renderArm rely on this order.
     */
    public static float[][][][] parse(Reader reader) {
        JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
        String[] parts = { "body", "right_arm", "left_arm", "head", "right_leg", "left_leg" };
        float[][][][] result = new float[parts.length][][][];
        for (int i = 0; i < parts.length; i++) {
            result[i] = parsePart(object, parts[i]);
        }
        return result;
    }

    private static float[][][] parsePart(JsonObject object, String name) {
        // Re-serialises the section and hands it to the shared face-list parser, so every mesh
        // here has the per-vertex layout renderMesh reads: x, y, z, u, v.
        return KuramaChakraArmsRenderer.parse(new StringReader(object.get(name).toString()));
    }

    /**
     * One limb or head mesh: upper faces follow the model part, optional lower faces follow the
     * bent lower limb, and the centre is the aura expansion pivot in model pixels.
     */
    private record DemonPart(float[][][] upper, float[][][] lower, int centerX, int centerY) {
        static DemonPart read(JsonObject json, String upper, String lower, int x, int y) {
            // The lower mesh is read only when a section name is given and the file contains it,
            // so a missing forearm or shin leaves the limb drawn as one unbent piece.
            return new DemonPart(parsePart(json, upper),
                    lower != null && json.has(lower) ? parsePart(json, lower) : null,
                    x, y);
        }

        void render(PoseStack pose, VertexConsumer vertices, ModelPart part, int alpha, int light) {
            // The part transform is applied inside a saved pose so it does not leak into the next
            // part; the lower-limb transform stacks on top of it, which is why the lower faces are
            // drawn after the upper ones.
            pose.m_85836_();
            part.m_104299_(pose);
            draw(pose, vertices, upper, alpha, light);
            if (lower != null) {
                PalBendRendering.transformLowerLimb(pose, part);
                draw(pose, vertices, lower, alpha, light);
            }
            pose.m_85849_();
        }

        private void draw(PoseStack pose, VertexConsumer vertices, float[][][] faces, int alpha, int light) {
            // Opaque parts use the caller's light and no expansion; anything translucent is
            // instead scaled up around the centre and drawn full-bright, giving a shell slightly
            // larger than the limb.
            if (alpha == 255) {
                renderMesh(pose, vertices, faces, 0x00FFFFFF, light);
                return;
            }
            pose.m_85836_();
            expandAura(pose, centerX, centerY);
            renderDemonSurface(pose, vertices, faces, alpha, light);
            pose.m_85849_();
        }
    }

    /**
     * Scales the part by 1.16 around the given centre, given in model pixels.
     */
    static void expandAura(PoseStack pose, int centerX, int centerY) {
        // Translate to the pivot, scale, translate back. With the head centre (0, -4) the pivot is
        // y = -0.25, and a vertex at y = -0.5 moves to -0.25 + (-0.25 × 1.16) = -0.54, while the
        // pivot itself stays where it is.
        pose.m_252880_(centerX / 16.0F, centerY / 16.0F, 0.0F);
        pose.m_85841_(1.16F, 1.16F, 1.16F);
        pose.m_252880_(-centerX / 16.0F, -centerY / 16.0F, 0.0F);
    }

    static void renderDemonSurface(PoseStack pose, VertexConsumer vertices, float[][][] faces, int alpha, int light) {
        // Translucent surfaces ignore the given light and use full brightness; opaque ones keep
        // it.
        renderMesh(pose, vertices, faces, 0x00FFFFFF, alpha < 255 ? 15728880 : light, alpha);
    }

    /** Drops the forward-projecting faces that lie wholly within the face area, flattening the head. */
    static float[][][] titanHead(float[][][] head) {
        // A face is dropped only when some vertex reaches forward past z = -0.25 and every vertex
        // lies inside |x| ≤ 0.25 and -0.5 ≤ y ≤ 0. A face at z = -0.3 with x within ±0.2 goes, but
        // the same face with one vertex at x = 0.3 stays. The input array is left unchanged.
        ArrayList<float[][]> faces = new ArrayList<>(head.length);
        for (float[][] face : head) {
            boolean projectsForward = false;
            boolean insideFace = true;
            for (float[] vertex : face) {
                if (vertex[2] < -0.25F) {
                    projectsForward = true;
                }
                if (Math.abs(vertex[0]) > 0.25F || vertex[1] < -0.5F || vertex[1] > 0.0F) {
                    insideFace = false;
                }
            }
            if (!projectsForward || !insideFace) {
                faces.add(face);
            }
        }
        return faces.toArray(float[][][]::new);
    }

    /**
     * A full demon or skeleton rig: a body with tails, a head plus its flattened titan variant,
     * four limbs, and an optional head crest taken from the end of the head faces.
     */
    private record DemonRig(ImperfectBijuuBody body,
            DemonPart head, DemonPart flatHead, DemonPart rightArm, DemonPart leftArm,
            DemonPart rightLeg, DemonPart leftLeg, float[][][] headCrest) {
        static DemonRig read(Reader reader) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            // The head has no lower section and pivots at (0, -4) for the aura; arms pivot at (±1,
            // 4) and legs at (0, 6).
            DemonPart head = DemonPart.read(json, "head", null, 0, -4);
            // The crest is the rest of the head mesh, starting at the face index given in the file.
            float[][][] crest = json.has("head_crest_first_face")
                    ? Arrays.copyOfRange(head.upper, json.get("head_crest_first_face").getAsInt(), head.upper.length)
                    : null;
            // The flat head is built from the full head face list, so crest faces pass through the
            // same titanHead test. copyOfRange shares the face arrays, so the crest faces are also
            // part of the ordinary head.
            return new DemonRig(
                    ImperfectBijuuBody.read(json, parsePart(json, "body")),
                    head,
                    new DemonPart(titanHead(head.upper), null, 0, -4),
                    DemonPart.read(json, "right_arm", "right_forearm", -1, 4), DemonPart.read(json, "left_arm", "left_forearm", 1, 4),
                    DemonPart.read(json, "right_leg", "right_shin", 0, 6), DemonPart.read(json, "left_leg", "left_shin", 0, 6),
                    crest);
        }

        void render(PoseStack pose, VertexConsumer vertices, PlayerModel<AbstractClientPlayer> model,
                AbstractClientPlayer player, ImperfectBijuuBody.Motion motion, int light) {
            // Arms and head are drawn with any PlayerAnimator bend still on the pose; torso and
            // legs are drawn inside a saved pose with undoUpperBodyBend applied, and that pose is
            // restored before returning.
            int alpha = motion.alpha();
            rightArm.render(pose, vertices, model.f_102811_, alpha, light);
            leftArm.render(pose, vertices, model.f_102812_, alpha, light);
            // Titan form swaps in the head without the forward face faces; either head is skipped
            // when the model head's f_104207_ flag is cleared.
            DemonPart visibleHead = motion.form() == ImperfectBijuuBody.Form.TITAN ? flatHead : head;
            if (model.f_102808_.f_104207_) {
                visibleHead.render(pose, vertices, model.f_102808_, alpha, light);
            }
            pose.m_85836_();
            undoUpperBodyBend(pose, player);
            body.render(pose, vertices, model.f_102810_, motion, light);
            rightLeg.render(pose, vertices, model.f_102813_, alpha, light);
            leftLeg.render(pose, vertices, model.f_102814_, alpha, light);
            pose.m_85849_();
        }

        /**
         * Draws only the one limb, with no bend handling and no torso.
         */
        void renderArm(PoseStack pose, VertexConsumer vertices, ModelPart arm, boolean right, int alpha, int light) {
            (right ? rightArm : leftArm).render(pose, vertices, arm, alpha, light);
        }

        /** Draws the accent layer on the arms and the torso only. */
        void renderAccents(PoseStack pose, VertexConsumer vertices, PlayerModel<AbstractClientPlayer> model,
                AbstractClientPlayer player, ImperfectBijuuBody.Motion motion, int light) {
            // Arms use alpha 255 whatever the motion's alpha is, and only the torso of the body is
            // drawn, so the head and legs get no accent layer.
            rightArm.render(pose, vertices, model.f_102811_, 255, light);
            leftArm.render(pose, vertices, model.f_102812_, 255, light);
            pose.m_85836_();
            undoUpperBodyBend(pose, player);
            model.f_102810_.m_104299_(pose);
            body.renderTorso(pose, vertices, motion, light);
            pose.m_85849_();
        }
    }

    /**
     * Demon and skeleton rigs of a boss form, together with its skeleton texture.
     */
    private record BossRig(DemonRig body, DemonRig skeleton, ResourceLocation bones) {
        /**
         * Demon and skeleton rigs are read from bijuu_demon/<beast> and bijuu_skeleton/<beast>; a
         * failed file leaves that slot null but the record is still built.
         */
        static BossRig load(ResourceManager manager, String beast, ResourceLocation bones) {
            return new BossRig(loadBeastMesh(manager, "bijuu_demon/" + beast),
                    loadBeastMesh(manager, "bijuu_skeleton/" + beast),
                    bones);
        }

        /**
         * Returns the field as it stands, so the result is null before the first reload or for a
         * mode that is none of the four boss forms.
         */
        static BossRig imperfect(int mode) {
            if (ChakraModeEvents.isWardenImperfectForm(mode)) {
                return wardenRig;
            }
            if (ChakraModeEvents.isElderGuardianImperfectForm(mode)) {
                return guardianRig;
            }
            if (ChakraModeEvents.isWitherImperfectForm(mode)) {
                return witherRig;
            }
            return ChakraModeEvents.isJeanImperfectForm(mode) ? jeanRig : null;
        }
    }

    private record BeastForm(DemonRig rig, ImperfectBijuuBody.Form form,
            DemonRig bones, ResourceLocation texture, ResourceLocation boneTexture) {
        /**
         * Picks the rig, form and textures for the mode; null when no rig is loaded for it.
         */
        static BeastForm get(int mode) {
            // Giants use the tail-count demon rig in TITAN form with the tail texture and no
            // skeleton; a tail count with no loaded rig makes the result null.
            if (ChakraModeEvents.isGiant(mode)) {
                int tails = BijuuTailStyle.forMode(mode).count();
                DemonRig rig = demonMeshes.get(tails);
                return rig == null ? null : new BeastForm(rig, ImperfectBijuuBody.Form.TITAN,
                        null, BeastChakraSkins.tailTexture(mode), null);
            }
            BossRig boss = BossRig.imperfect(mode);
            boolean aura = ChakraModeEvents.isAuraForm(mode);
            // A boss rig takes priority over the tail-count maps; when the boss demon rig failed
            // to load, rig is null and the method returns null even if a tail rig exists.
            DemonRig rig = boss != null ? boss.body : demonMeshes.get(aura ? ChakraModeEvents.auraTails(mode)
                    : ChakraModeEvents.demonTails(mode));
            if (rig == null) {
                return null;
            }
            int skeletalTails = ChakraModeEvents.skeletalTails(mode);
            boolean skeletal = ChakraModeEvents.isSkeletalForm(mode);
            // Aura wins over skeletal, and skeletal over plain demon, when a mode satisfies
            // several predicates.
            ImperfectBijuuBody.Form form = aura ? ImperfectBijuuBody.Form.AURA
                    : skeletal ? ImperfectBijuuBody.Form.SKELETAL : ImperfectBijuuBody.Form.DEMON;
            // Bones stay null outside the skeletal form and when no skeleton rig is loaded for the
            // count; in that case only the demon rig is drawn.
            DemonRig bones = !skeletal ? null : boss != null ? boss.skeleton : skeletalMeshes.get(skeletalTails);
            ResourceLocation boneTexture = boss != null ? boss.bones : SKELETON_TEXTURE;
            return new BeastForm(rig, form, bones, demonTexture(mode), boneTexture);
        }

        VertexConsumer baseBuffer(MultiBufferSource buffers) {
            // Non-aura forms use one render type and the aura form another. Only the aura form
            // with the default demon texture gets the red-only wrapper, so boss and Jean aura
            // textures keep their colours.
            if (form != ImperfectBijuuBody.Form.AURA) {
                return buffers.m_6299_(RenderType.m_110458_(texture));
            }
            VertexConsumer out = buffers.m_6299_(RenderType.m_110470_(texture));
            if (!texture.equals(DEMON_TEXTURE)) {
                return out;
            }
            return new VertexConsumerWrapper(out) {
                @Override
                public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
                    // The default demon aura keeps only the red channel.
                    return super.m_6122_(red, 0, 0, alpha);
                }
            };
        }

        VertexConsumer boneBuffer(MultiBufferSource buffers) {
            return buffers.m_6299_(RenderType.m_110458_(boneTexture));
        }

        /**
         * Accents need both the titan form and Tenseigan accents on the player, so other forms
         * never draw them.
         */
        boolean hasAccents(AbstractClientPlayer player) {
            return form == ImperfectBijuuBody.Form.TITAN
                    && PlayerTransformationSkinLayer.hasTenseiganAccents(player);
        }
    }

    private static void undoUpperBodyBend(PoseStack pose, AbstractClientPlayer player) {
        // Does nothing when bends are disabled or no animation is active. Otherwise it rotates the
        // pose by the body bend with its second component negated; callers apply it inside a saved
        // pose before the torso transform.
        if (!Helper.isBendEnabled()) {
            return;
        }
        AnimationApplier animation = ((IAnimatedPlayer) player).playerAnimator_getAnimation();
        if (animation.isActive()) {
            Pair<Float, Float> bend = animation.getBend("body");
            IBendHelper.rotateMatrixStack(pose, new Pair<>(bend.getLeft(), -bend.getRight()));
        }
    }

    /**
     * Draws the Warden rig's head crest on the given head part.
     */
    static void renderWardenChakraTendrils(PoseStack pose, MultiBufferSource buffers, ModelPart head, int light) {
        // Reads the field once into a local so a reload running meanwhile cannot change it between
        // the null checks and the draw.
        BossRig rig = wardenRig;
        if (!head.f_104207_ || rig == null || rig.body == null || rig.body.headCrest == null) {
            return;
        }
        pose.m_85836_();
        head.m_104299_(pose);
        // The crest is drawn opaque with the Warden demon texture, under the head part transform
        // only.
        renderMesh(pose, buffers.m_6299_(RenderType.m_110458_(WARDEN_DEMON_TEXTURE)),
                rig.body.headCrest, 0x00FFFFFF, light);
        pose.m_85849_();
    }

    /** Draws the Elder Guardian rig's tails with the chakra texture at full brightness. */
    static void renderGuardianChakraTail(PoseStack pose, MultiBufferSource buffers,
            PlayerModel<AbstractClientPlayer> model, AbstractClientPlayer player, float partial) {
        BossRig rig = guardianRig;
        if (rig == null || rig.body == null) {
            return;
        }
        VertexConsumer vertices = buffers.m_6299_(RenderType.m_110458_(GUARDIAN_CHAKRA_TEXTURE));
        // Samples demon-form motion with zero wingbeat, then draws only the tails, full-bright,
        // under the torso transform after the bend undo.
        ImperfectBijuuBody.Motion motion = ImperfectBijuuBody.Motion.sample(
                ImperfectBijuuBody.Form.DEMON, player, partial, model.f_102810_.f_104204_, 0.0F);
        pose.m_85836_();
        undoUpperBodyBend(pose, player);
        model.f_102810_.m_104299_(pose);
        rig.body.body.renderTails(pose, vertices, motion, 0xF000F0);
        pose.m_85849_();
    }

    /** Draws only the tails of the demon rig for the tail count; returns whether anything was drawn. */
    static boolean renderCloakTails(PoseStack pose, MultiBufferSource buffers, AbstractClientPlayer player,
            ModelPart torso, int mode, int tails, float partial) {
        DemonRig rig = demonMeshes.get(tails);
        // Returns false without drawing when the tail count has no loaded rig or that rig's body
        // has no tails.
        if (rig == null || !rig.body.hasTails()) {
            return false;
        }
        // Seven tails get the wingbeat and a torso yaw of zero; other counts follow the torso part
        // and get no wingbeat.
        float wingbeat = tails == 7 ? BeastTailModel.wingbeat(player, partial) : 0.0F;
        ImperfectBijuuBody.Motion motion = ImperfectBijuuBody.Motion.sample(
                ImperfectBijuuBody.Form.DEMON, player, partial, tails == 7 ? 0.0F : torso.f_104204_, wingbeat);
        VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(BeastChakraSkins.tailTexture(mode)));
        pose.m_85836_();
        undoUpperBodyBend(pose, player);
        torso.m_104299_(pose);
        rig.body.renderTails(pose, out, motion, 15728880);
        pose.m_85849_();
        return true;
    }

    static Vector3f chomeiWingMistPoint(AbstractClientPlayer player, int mode, int side, int point, float partial) {
        // Uses the seven-tail demon rig and returns null when it is not loaded. The form is TITAN
        // for giants and DEMON otherwise, with zero torso yaw and the wingbeat sampled at the same
        // partial tick.
        DemonRig rig = demonMeshes.get(7);
        if (rig == null) {
            return null;
        }
        ImperfectBijuuBody.Form form = ChakraModeEvents.isGiant(mode) ? ImperfectBijuuBody.Form.TITAN
                : ImperfectBijuuBody.Form.DEMON;
        ImperfectBijuuBody.Motion motion = ImperfectBijuuBody.Motion.sample(form, player, partial,
                0.0F, BeastTailModel.wingbeat(player, partial));
        return rig.body.chomeiWingAnchor(side, point, motion);
    }

    private static Map<Integer, DemonRig> loadBeastMeshes(ResourceManager manager, String folder) {
        HashMap<Integer, DemonRig> rigs = new HashMap<>();
        // Tries tail counts 1 to 9 under the folder; missing or broken files are logged by
        // loadBeastMesh and left out, so if only 1, 3 and 9 load the map has three entries.
        for (int tails = 1; tails <= 9; tails++) {
            DemonRig rig = loadBeastMesh(manager, folder + "/" + tails);
            if (rig != null) {
                rigs.put(tails, rig);
            }
        }
        // The immutable copy is what gets published through the volatile field.
        return Map.copyOf(rigs);
    }

    private static DemonRig loadBeastMesh(ResourceManager manager, String path) {
        // For path "bijuu_demon/3" this resolves galdetra:meshes/entity/bijuu_demon/3.mesh.json.
        ResourceLocation location = new ResourceLocation("galdetra", "meshes/entity/" + path + ".mesh.json");
        try (Reader reader = manager.m_215593_(location).m_215508_()) {
            return DemonRig.read(reader);
        } catch (Exception error) {
            LogUtils.getLogger().error("Cannot load Bijuu rig {}", location, error);
            return null;
        }
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            // Each assignment publishes a new value on its own; while the listener runs, some
            // fields may already hold new rigs while others still hold old ones.
            demonMeshes = loadBeastMeshes(manager, "bijuu_demon");
            skeletalMeshes = loadBeastMeshes(manager, "bijuu_skeleton");
            jeanRig = BossRig.load(manager, "jean", JEAN_SKELETON_TEXTURE);
            witherRig = BossRig.load(manager, "wither", WITHER_SKELETON_TEXTURE);
            guardianRig = BossRig.load(manager, "elder_guardian", GUARDIAN_SKELETON_TEXTURE);
            wardenRig = BossRig.load(manager, "warden", WARDEN_SKELETON_TEXTURE);
            try (Reader reader = manager.m_215593_(GOLEM_MODEL).m_215508_()) {
                golemMesh = parse(reader);
            } catch (Exception error) {
                golemMesh = new float[6][0][][];
                LogUtils.getLogger().error("Cannot load Momoshiki lava golem", error);
            }
            try (Reader reader = manager.m_215593_(MODEL).m_215508_()) {
                mesh = parse(reader);
            } catch (Exception error) {
                mesh = new float[6][0][][];
                LogUtils.getLogger().error("Cannot load Perfect Susanoo armor model", error);
            }
        });
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, PlayerModel<AbstractClientPlayer> model,
            AbstractClientPlayer player, int packedLight) {
        // Takes the partial tick from the client instance.
        render(pose, buffers, model, player, packedLight, Minecraft.m_91087_().m_91296_());
    }

    /**
     * Draws the beast form for the player's mode, or else the golem or Perfect Susanoo armour
     * while the transformation skin is active.
     */
    static void render(PoseStack pose, MultiBufferSource buffers, PlayerModel<AbstractClientPlayer> model,
            AbstractClientPlayer player, int packedLight, float partial) {
        // Skips the player when either m_5833_ or m_20145_ holds; renderBeastArm makes the same
        // checks.
        if (player.m_5833_() || player.m_20145_()) {
            return;
        }
        int mode = ChakraModeEvents.mode(player);
        BeastForm beast = BeastForm.get(mode);
        if (beast != null) {
            // Only Chomei forms get a wingbeat, and titan Chomei also uses zero torso yaw instead
            // of the torso part's value.
            float wingbeat = ChakraModeEvents.isChomeiForm(mode) ? BeastTailModel.wingbeat(player, partial) : 0.0F;
            boolean titan = beast.form == ImperfectBijuuBody.Form.TITAN;
            float torsoYaw = titan && ChakraModeEvents.isChomeiForm(mode)
                    ? 0.0F : model.f_102810_.f_104204_;
            ImperfectBijuuBody.Motion motion = ImperfectBijuuBody.Motion.sample(beast.form, player, partial,
                    torsoYaw, wingbeat);
            // Titans are drawn full-bright; other forms use the light passed in.
            int light = titan ? 15728880 : packedLight;
            // Layers are drawn in this order: base rig, Jean appendages, skeleton overlay,
            // accents, then titan eyes, with each layer's buffer taken from the source as it is
            // drawn.
            beast.rig.render(pose, beast.baseBuffer(buffers), model, player, motion, light);
            if (ChakraModeEvents.isJeanImperfectForm(mode)) {
                // Jean's appendages are drawn without the PlayerAnimator body bend.
                pose.m_85836_();
                undoUpperBodyBend(pose, player);
                JeanDragonAppendages.renderDemon(pose, buffers, player, model.f_102810_, partial, light,
                        motion.alpha());
                pose.m_85849_();
            }
            // The skeleton gets the same motion, and so the same alpha, but its own bone texture
            // buffer.
            if (beast.bones != null) {
                beast.bones.render(pose, beast.boneBuffer(buffers), model, player, motion, light);
            }
            if (beast.hasAccents(player)) {
                beast.rig.renderAccents(pose, titanAccents(buffers), model, player, motion, light);
            }
            // Eyes are placed under the head transform only, without the bend undo.
            if (titan) {
                pose.m_85836_();
                model.f_102808_.m_104299_(pose);
                TitanEyes.render(pose, buffers, player, mode);
                pose.m_85849_();
            }
            return;
        }
        // Reached only when no beast form applies; the armour path then needs a negative mode and
        // an active transformation skin.
        if (mode >= 0 || !PlayerTransformationSkinLayer.isActive(player)) {
            return;
        }
        if (PlayerTransformationSkinLayer.isSaruiwaAppearance(player)) {
            // The golem uses the passed light and a white tint, while the armour below goes
            // through the four-argument renderBody and is full-bright.
            renderBody(pose, buffers.m_6299_(RenderType.m_110458_(GOLEM_TEXTURE)), model, 0x00FFFFFF, golemMesh, packedLight);
            return;
        }
        ResourceLocation texture = textureForStyle(PlayerTransformationSkinLayer.style(player));
        if (texture == null) {
            return;
        }
        // The surface wrapper gets the current pose matrix and a time of tick count plus partial
        // tick.
        VertexConsumer vertices = SusanooSurfaceVertices.wrap(buffers.m_6299_(
                RenderType.m_110458_(SageSusanooFlames.texture(player, texture))),
                pose.m_85850_().m_252922_(), player.f_19797_ + Minecraft.m_91087_().m_91296_());
        int color = PerfectSusanooWingsRenderer.color(PlayerTransformationSkinLayer.style(player));
        SusanooPalette palette = SusanooPalette.equipped(player);
        // A mixed palette wraps the buffer again and passes white instead of the style colour.
        if (palette.mixed()) {
            vertices = new SplitSusanooVertices(vertices, pose.m_85850_().m_252922_(), palette);
            color = 0x00FFFFFF;
        }
        renderBody(pose, vertices, model, color);
    }

    /**
     * NPCs skip the player checks, palette and golem; the time comes from JutsuEffectRenderer and
     * the style colour is the tint.
     */
    public static void renderNpc(PoseStack pose, MultiBufferSource buffers, HumanoidModel<?> model, int style) {
        if (textureForStyle(style) == null) {
            return;
        }
        renderBody(pose, SusanooSurfaceVertices.wrap(buffers.m_6299_(RenderType.m_110458_(TEXTURE)),
                pose.m_85850_().m_252922_(), JutsuEffectRenderer.animationTime(Minecraft.m_91087_().m_91296_())),
                model, PerfectSusanooWingsRenderer.color(style));
    }

    private static void renderBody(PoseStack pose, VertexConsumer vertices, HumanoidModel<?> model, int color) {
        renderBody(pose, vertices, model, color, mesh, 15728880);
    }

    private static void renderBody(PoseStack pose, VertexConsumer vertices, HumanoidModel<?> model, int color,
            float[][][][] parts, int packedLight) {
        // Each entry of the parts array goes onto the model part at the same position in parse's
        // order.
        renderPart(pose, vertices, model.f_102810_, parts[0], color, packedLight);
        renderPart(pose, vertices, model.f_102811_, parts[1], color, packedLight);
        renderPart(pose, vertices, model.f_102812_, parts[2], color, packedLight);
        renderPart(pose, vertices, model.f_102808_, parts[3], color, packedLight);
        renderPart(pose, vertices, model.f_102813_, parts[4], color, packedLight);
        renderPart(pose, vertices, model.f_102814_, parts[5], color, packedLight);
    }

    public static void renderArm(PoseStack pose, MultiBufferSource buffers, ModelPart arm, boolean right,
            AbstractClientPlayer player, int packedLight) {
        int mode = ChakraModeEvents.mode(player);
        // Demon or giant modes go to the beast arm and return, so they never reach the golem or
        // armour path even when no rig is loaded.
        if (ChakraModeEvents.isDemonForm(mode) || ChakraModeEvents.isGiant(mode)) {
            renderBeastArm(pose, buffers, arm, right, player, packedLight);
            return;
        }
        if (PlayerTransformationSkinLayer.isSaruiwaAppearance(player)) {
            renderPart(pose, buffers.m_6299_(RenderType.m_110458_(GOLEM_TEXTURE)), arm,
                    golemMesh[right ? 1 : 2], 0x00FFFFFF, packedLight);
            return;
        }
        VertexConsumer vertices = SusanooSurfaceVertices.wrap(
                buffers.m_6299_(RenderType.m_110458_(SageSusanooFlames.texture(player, TEXTURE))),
                pose.m_85850_().m_252922_(), player.f_19797_ + Minecraft.m_91087_().m_91296_());
        SusanooPalette palette = SusanooPalette.equipped(player);
        // With a mixed palette each arm takes its own side's colour; otherwise it takes the style
        // colour.
        int color = palette.mixed() ? SusanooPalette.color(right ? palette.right() : palette.left())
                : PerfectSusanooWingsRenderer.color(PlayerTransformationSkinLayer.style(player));
        // Index 1 is the right arm and 2 the left, drawn full-bright through the five-argument
        // renderPart.
        renderPart(pose, vertices, arm, mesh[right ? 1 : 2], color);
    }

    /**
     * Draws one arm of the player's beast form, translucent in the aura form and fully lit as a titan.
     */
    public static void renderBeastArm(PoseStack pose, MultiBufferSource buffers, ModelPart arm, boolean right,
            AbstractClientPlayer player, int light) {
        if (player.m_20145_() || player.m_5833_()) {
            return;
        }
        int mode = ChakraModeEvents.mode(player);
        BeastForm beast = BeastForm.get(mode);
        if (beast == null) {
            return;
        }
        // Only the aura form samples motion for a fade alpha; other forms are opaque, and titans
        // also switch to full brightness.
        int alpha = beast.form == ImperfectBijuuBody.Form.AURA
                ? ImperfectBijuuBody.Motion.sample(beast.form, player, Minecraft.m_91087_().m_91296_(), 0.0F, 0.0F).alpha()
                : 255;
        if (beast.form == ImperfectBijuuBody.Form.TITAN) {
            light = 15728880;
        }
        beast.rig.renderArm(pose, beast.baseBuffer(buffers), arm, right, alpha, light);
        if (beast.bones != null) {
            // Skeleton and accent layers are drawn opaque whatever the aura alpha is.
            beast.bones.renderArm(pose, beast.boneBuffer(buffers), arm, right, 255, light);
        }
        if (beast.hasAccents(player)) {
            beast.rig.renderArm(pose, titanAccents(buffers), arm, right, 255, light);
        }
    }

    /** Buffer for the Tenseigan accent texture. */
    private static VertexConsumer titanAccents(MultiBufferSource buffers) {
        VertexConsumer out = buffers.m_6299_(RenderType.m_110464_(BeastChakraSkins.tenseiganAccentTexture()));
        // A mesh UV of 0.1 becomes 0.4, and anything from 0.25 upward is clamped to 0.999.
        return new VertexConsumerWrapper(out) {
            @Override
            public VertexConsumer m_7421_(float u, float v) {
                // Maps the UVs into the first quarter of the texture along each axis.
                return super.m_7421_(Math.min(u * 4.0F, 0.999F), Math.min(v * 4.0F, 0.999F));
            }
        };
    }

    private static void renderPart(PoseStack pose, VertexConsumer vertices, ModelPart part, float[][][] quads, int color) {
        // Forces full-bright light.
        renderPart(pose, vertices, part, quads, color, 15728880);
    }

    private static void renderPart(PoseStack pose, VertexConsumer vertices, ModelPart part, float[][][] quads,
            int color, int packedLight) {
        // The part transform is scoped to a saved pose, so each part starts from the caller's
        // pose.
        pose.m_85836_();
        part.m_104299_(pose);
        renderMesh(pose, vertices, quads, color, packedLight);
        pose.m_85849_();
    }

    public static void renderMesh(PoseStack pose, VertexConsumer out, float[][][] quads) {
        // These overloads default in turn to a white tint, full-bright light and opaque alpha.
        renderMesh(pose, out, quads, 0x00FFFFFF);
    }

    public static void renderMesh(PoseStack pose, VertexConsumer out, float[][][] quads, int color) {
        renderMesh(pose, out, quads, color, 15728880);
    }

    public static void renderMesh(PoseStack pose, VertexConsumer out, float[][][] quads, int color, int packedLight) {
        renderMesh(pose, out, quads, color, packedLight, 255);
    }

    private static void renderMesh(PoseStack pose, VertexConsumer out, float[][][] quads, int color, int packedLight,
            int alpha) {
        // Each face's normal comes from its first three vertices as (b - a) × (c - a), normalised;
        // for a = (0,0,0), b = (1,0,0), c = (0,1,0) it is (0,0,1). Every vertex of the face shares
        // it, so faces are flat-shaded and reversing the winding flips the normal.
        for (float[][] quad : quads) {
            Vec3 a = new Vec3(quad[0][0], quad[0][1], quad[0][2]);
            Vec3 b = new Vec3(quad[1][0], quad[1][1], quad[1][2]);
            Vec3 c = new Vec3(quad[2][0], quad[2][1], quad[2][2]);
            Vec3 normal = b.m_82546_(a).m_82537_(c.m_82546_(a)).m_82541_();
            for (float[] vertex : quad) {
                // Each vertex is read as x, y, z, u, v; the tint unpacks as 0xRRGGBB, so
                // 0x00FF8000 gives 255, 128, 0, with the separate alpha argument taking the place
                // of the top byte.
                out.m_252986_(pose.m_85850_().m_252922_(), vertex[0], vertex[1], vertex[2])
                        .m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255, alpha)
                        .m_7421_(vertex[3], vertex[4])
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(packedLight)
                        .m_252939_(pose.m_85850_().m_252943_(), (float) normal.f_82479_,
                                (float) normal.f_82480_, (float) normal.f_82481_)
                        .m_5752_();
            }
        }
    }
}
