/*
 * Adds a two-box mesh on a torso part and draws it over a player-model body using that body's
 * transform. createBodyLayer supplies the mesh that the baked root passed to the constructors must
 * contain, since the constructor looks up its "torso" child. The shorter constructors chain down
 * to the full one, filling in unit scale, a white 1.0 tint and zero inset. At render time the
 * layer copies the parent body's position and rotation, pushes the mesh inward by the inset,
 * scales it about a chest pivot and draws it tinted.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class FemaleBodyLayer<T extends LivingEntity> extends RenderLayer<T, PlayerModel<T>> {
    public static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(new ResourceLocation("galdetra", "female_npc_body"), "main");
    public static final boolean ENABLED = false;

    private final ModelPart torso;
    private final ResourceLocation texture;
    private final float widthScale;
    private final float heightScale;
    private final float depthScale;
    private final float red;
    private final float green;
    private final float blue;
    private final float inset;

    /**
     * Defaults give unit scale on all axes, a (1, 1, 1) tint and no inward offset.
     */
    public FemaleBodyLayer(RenderLayerParent<T, PlayerModel<T>> parent, ModelPart root, ResourceLocation texture) {
        this(parent, root, texture, 1.0F, 1.0F, 1.0F);
    }

    public FemaleBodyLayer(RenderLayerParent<T, PlayerModel<T>> parent, ModelPart root, ResourceLocation texture,
                           float widthScale, float heightScale, float depthScale) {
        this(parent, root, texture, widthScale, heightScale, depthScale, 1.0F, 1.0F, 1.0F);
    }

    public FemaleBodyLayer(RenderLayerParent<T, PlayerModel<T>> parent, ModelPart root, ResourceLocation texture,
                           float widthScale, float heightScale, float depthScale,
                           float red, float green, float blue) {
        this(parent, root, texture, widthScale, heightScale, depthScale, red, green, blue, 0.0F);
    }

    /**
     * inwardOffset is in model pixels and is divided by 16 at render time.
     */
    public FemaleBodyLayer(RenderLayerParent<T, PlayerModel<T>> parent, ModelPart root, ResourceLocation texture,
                           float widthScale, float heightScale, float depthScale,
                           float red, float green, float blue, float inwardOffset) {
        super(parent);
        this.torso = root.m_171324_("torso");
        this.texture = texture;
        this.widthScale = widthScale;
        this.heightScale = heightScale;
        this.depthScale = depthScale;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.inset = inwardOffset;
    }

    /**
     * The empty torso part sits at the origin with zero rotation, and the two boxes hang off it as
     * children. They are 3.75 wide, 4 tall and 3 deep, and mirror each other across x = 0 with a
     * 0.5 gap. Each is inflated by 0.01 and read from a 64×64 texture at offsets (13, 17) and (17,
     * 17).
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        PartDefinition torso = root.m_171599_("torso", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        torso.m_171599_("left_breast", CubeListBuilder.m_171558_().m_171514_(13, 17)
                        .m_171488_(-4.0F, -2.0F, -3.0F, 3.75F, 4.0F, 3.0F, new CubeDeformation(0.01F)),
                PartPose.m_171423_(0.0F, 3.0F, -0.5F, -0.3491F, -0.0698F, 0.0F));
        torso.m_171599_("right_breast", CubeListBuilder.m_171558_().m_171514_(17, 17)
                        .m_171488_(0.25F, -2.0F, -3.0F, 3.75F, 4.0F, 3.0F, new CubeDeformation(0.01F)),
                PartPose.m_171423_(0.0F, 3.0F, -0.5F, -0.3491F, 0.0698F, 0.0F));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T living, float limbSwing,
                       float swingAmount, float partial, float age, float yaw, float pitch) {
        // Draws nothing for an invisible entity or when the parent model's body part is hidden.
        if (living.m_20145_() || !this.m_117386_().f_102810_.f_104207_) return;
        pose.m_85836_();
        // Applies the parent body's current position and rotation so the mesh follows body
        // animation.
        this.m_117386_().f_102810_.m_104299_(pose);
        // Converts the inset from pixels to blocks. An inset of 1 moves the mesh 0.0625 along
        // local Z.
        pose.m_252880_(0.0F, 0.0F, this.inset / 16.0F);
        // Scale around a pivot near the chest.
        pose.m_252880_(0.0F, 0.1875F, -0.03125F);
        pose.m_85841_(this.widthScale, this.heightScale, this.depthScale);
        pose.m_252880_(0.0F, -0.1875F, 0.03125F);
        VertexConsumer vertices = buffers.m_6299_(RenderType.m_110473_(this.texture));
        // The overlay comes from the entity's state with a zero white-flash amount, so the usual
        // hurt tint carries onto this layer.
        int overlay = LivingEntityRenderer.m_115338_(living, 0.0F);
        // Draws the torso part and its child boxes, multiplied by the stored tint at full alpha.
        torso.m_104306_(pose, vertices, light, overlay, this.red, this.green, this.blue, 1.0F);
        pose.m_85849_();
    }
}
