/*
 * Places a Palladium particle emitter on one of three points of the Susanoo weapon held in the
 * left or right hand. The offset vector passed to the superclass is also kept here and overwritten
 * in place by updateAnchor before each spawnParticles and getCenter call. The point is found by
 * rebuilding the arm and held-item transforms into a pose stack, then taking it from the drill
 * sword renderer, from the custom item renderer, or from points sampled from the item's baked
 * quads and cached per model. Spawning only happens when the particle setting is ALL and an anchor
 * point resolves.
 */
package com.galdetra.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.SusanooPalette;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.client.particleemitter.ParticleEmitter;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Mist trailing the held Susanoo weapon.  Each tick the arm and held-item transforms are rebuilt to place
 * the emitter on one of three points of the item.
 */
public final class ChakraWeaponParticleEmitter extends ParticleEmitter {
    /**
     * Sampled points per baked model, so quads are read and sampled once per model. Weak keys let
     * an entry go once nothing else references its model.
     */
    private static final Map<BakedModel, Vector3f[]> BAKED_POINTS = new WeakHashMap<>();

    /**
     * The same instance handed to the superclass, so it must be mutated with set and never
     * reassigned.
     */
    private final Vector3f offset;
    private final net.threetag.palladium.entity.BodyPart armPart;
    /**
     * 0 selects the left arm and hand, 1 the right; readSide rejects anything else.
     */
    private final int side;
    /**
     * Index into the sampled or renderer-supplied points, limited to 0..2 by the constructor.
     */
    private final int point;

    /**
     * Side is read before construction because the super call needs it to choose the arm part; the
     * offset starts at zero until the first anchor update.
     */
    public static ChakraWeaponParticleEmitter read(JsonObject json) {
        Vector3f offset = new Vector3f();
        return new ChakraWeaponParticleEmitter(json, offset, readSide(json));
    }

    private ChakraWeaponParticleEmitter(JsonObject json, Vector3f offset, int side) {
        super(side == 0 ? net.threetag.palladium.entity.BodyPart.LEFT_ARM
                        : net.threetag.palladium.entity.BodyPart.RIGHT_ARM,
                GsonHelper.m_13820_(json, "amount", 0.3F),
                new net.threetag.palladium.util.PerspectiveValue<>(offset),
                vector(json, "offset_random"), vector(json, "motion"), vector(json, "motion_random"),
                false);
        this.offset = offset;
        this.side = side;
        this.armPart = side == 0 ? net.threetag.palladium.entity.BodyPart.LEFT_ARM
                : net.threetag.palladium.entity.BodyPart.RIGHT_ARM;
        // Read from the "galdetra:weapon" object, which the JSON must contain along with side.
        this.point = GsonHelper.m_13927_(json.getAsJsonObject("galdetra:weapon"),
                "point");
        if (this.point < 0 || this.point > 2) throw new IllegalArgumentException(
                "Weapon mist requires point 0..2");
    }

    private static int readSide(JsonObject json) {
        int side = GsonHelper.m_13927_(json.getAsJsonObject("galdetra:weapon"),
                "side");
        if (side < 0 || side > 1) throw new IllegalArgumentException(
                "Weapon mist requires side 0..1");
        return side;
    }

    /**
     * Converts a three-element pixel array to block units with Y flipped: [8, 4, 0] becomes (0.5,
     * -0.25, 0). An absent key yields a zero vector.
     */
    private static net.threetag.palladium.util.PerspectiveValue<Vector3f> vector(JsonObject json, String key) {
        return net.threetag.palladium.util.PerspectiveValue.getFromJson(json, key,
                element -> {
                    JsonArray array = element.getAsJsonArray();
                    return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(),
                            array.get(2).getAsFloat()).div(16.0F, -16.0F, 16.0F);
                }, new Vector3f());
    }

    /**
     * On any failed check the offset keeps its previous value and false is returned.
     */
    private boolean updateAnchor(net.minecraft.client.player.AbstractClientPlayer player,
            float partialTick) {
        if (!player.m_6084_() || player.m_5833_() || player.m_20145_()) return false;
        ItemStack stack = SusanooPalette.weaponInSide(player, side);
        // An empty stack or a negative weapon style means no Susanoo weapon is held on this side.
        if (stack.m_41619_() || SusanooPalette.weaponStyle(stack) < 0) return false;
        Vector3f point = heldPoint(player, stack, partialTick);
        if (point == null) return false;
        offset.set(point);
        return true;
    }

    private Vector3f heldPoint(net.minecraft.client.player.AbstractClientPlayer player,
            ItemStack stack, float partialTick) {
        // Only players exposing Palladium's cached model can be placed; the cache is refreshed for
        // this partial tick before it is read.
        if (!(player instanceof net.threetag.palladium.entity.PlayerModelCacheExtension cache))
            return null;
        net.threetag.palladium.client.model.animation.PalladiumAnimationRegistry
                .updateCachedModel(player, partialTick);
        net.minecraft.client.model.PlayerModel<net.minecraft.client.player.AbstractClientPlayer>
                model = cache.palladium$getCachedModel();
        if (model == null) return null;
        net.minecraft.world.entity.HumanoidArm arm = side == 0
                ? net.minecraft.world.entity.HumanoidArm.LEFT
                : net.minecraft.world.entity.HumanoidArm.RIGHT;
        PoseStack pose = new PoseStack();
        // The arm part's own transform is measured and inverted, then preloaded after a reset, so
        // the arm transform applied by the next call is cancelled and the result stays in the arm
        // part's frame.
        armPart.getModelPart(model).m_104299_(pose);
        Matrix4f inverseArm = new Matrix4f(pose.m_85850_().m_252922_()).invert();
        pose.m_166856_();
        pose.m_252931_(inverseArm);
        model.m_6002_(arm, pose);
        // These rotations and the translation are the same steps the vanilla held-item layer
        // applies before drawing an item in hand.
        pose.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(-90.0F));
        pose.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(180.0F));
        boolean left = side == 0;
        pose.m_252880_((left ? -1 : 1) / 16.0F, 0.125F, -0.625F);
        ItemDisplayContext transform = left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        // Resolves item overrides for this stack and holder before the third-person display
        // transform is folded into the pose.
        BakedModel baked = Minecraft.m_91087_().m_91291_().m_174264_(stack,
                player.m_9236_(), player, player.m_19879_());
        baked = net.minecraftforge.client.ForgeHooksClient.handleCameraTransforms(pose, baked,
                transform, left);
        // Item models span 0..1, so shifting by half centres them on the hand point as item
        // rendering does.
        pose.m_252880_(-0.5F, -0.5F, -0.5F);
        if (stack.m_41720_()
                        instanceof com.galdetra.SusanooDrillSwordItem) {
            return SusanooDrillSwordRenderer.mistPoint(point, pose, partialTick);
        }
        if (baked.m_7521_()) {
            return RaiChakraWeaponItemRenderer.mistPoint(stack, point, pose);
        }
        // Quads are sampled only on the first lookup for each model.
        Vector3f[] points = BAKED_POINTS.computeIfAbsent(baked,
                ChakraWeaponParticleEmitter::bakedPoints);
        if (points.length == 0) return null;
        // The cached vector is copied because transformPosition writes its result into its
        // argument.
        return pose.m_85850_().m_252922_().transformPosition(new Vector3f(points[point]));
    }

    /**
     * Collects each quad's four corner positions from every face direction plus the null
     * (unculled) list. The loop runs one step past the last direction for that null list, and the
     * seed is reset each time so random-dependent models return the same quads.
     */
    private static Vector3f[] bakedPoints(BakedModel model) {
        ArrayList<float[][]> triangles = new ArrayList<>();
        RandomSource random = RandomSource.m_216335_(42L);
        for (int face = 0; face <= Direction.values().length; face++) {
            random.m_188584_(42L);
            Direction side = face == Direction.values().length ? null
                    : Direction.values()[face];
            for (BakedQuad quad : model.m_213637_(null, side, random)) {
                int[] data = quad.m_111303_();
                // Ints per vertex; the first three of each vertex are the position floats, so a
                // vanilla 32-int quad gives stride 8.
                int stride = data.length / 4;
                if (stride < 3) continue;
                float[][] vertices = new float[4][3];
                for (int vertex = 0; vertex < 4; vertex++) {
                    for (int axis = 0; axis < 3; axis++) {
                        vertices[vertex][axis] = Float.intBitsToFloat(
                                data[vertex * stride + axis]);
                    }
                }
                triangles.add(vertices);
            }
        }
        return WeaponMistGeometry.sample(triangles);
    }

    @Override
    public void spawnParticles(Level level,
            net.minecraft.client.player.AbstractClientPlayer player,
            ParticleOptions particle, float partialTick) {
        // Particles are skipped below the ALL setting or when no anchor resolves, leaving the
        // offset untouched.
        if (Minecraft.m_91087_().f_91066_.m_231929_().m_231551_()
                != ParticleStatus.ALL || !updateAnchor(player, partialTick)) return;
        super.spawnParticles(level, player, particle, partialTick);
    }

    @Override
    public Vec3 getCenter(net.minecraft.client.player.AbstractClientPlayer player,
            float partialTick) {
        // The result is ignored; a failed lookup leaves the last anchor in place for the centre.
        updateAnchor(player, partialTick);
        return super.getCenter(player, partialTick);
    }
}
