// Stand-in for GeckoLib 4 (1.20.1): software.bernie.geckolib.renderer.GeoArmorRenderer, as the mod uses it. Not the real class.
// Keeps its model and what it is prepared to render (entity, stack, slot, base model); draws nothing.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class GeoArmorRenderer<T extends Item & GeoAnimatable> extends HumanoidModel<LivingEntity> implements GeoRenderer<T> {
    protected final GeoModel<T> model;
    protected T animatable;
    protected HumanoidModel<?> baseModel;
    protected Entity currentEntity;
    protected ItemStack currentStack;
    protected EquipmentSlot currentSlot;

    public GeoArmorRenderer(GeoModel<T> model) {
        // The parts of the player's inner armour layer.
        super(HumanoidModel.m_170681_(new CubeDeformation(0.5F), 0.0F).m_171576_().m_171583_(64, 32));
        this.model = model;
    }

    @Override public GeoModel<T> getGeoModel() { return model; }

    @Override public T getAnimatable() { return animatable; }

    public Entity getCurrentEntity() { return currentEntity; }

    public ItemStack getCurrentStack() { return currentStack; }

    public EquipmentSlot getCurrentSlot() { return currentSlot; }

    @SuppressWarnings("unchecked")
    public void prepForRender(Entity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> baseModel) {
        if (entity == null || slot == null || baseModel == null) return;
        this.baseModel = baseModel;
        this.currentEntity = entity;
        this.currentStack = stack;
        this.currentSlot = slot;
        this.animatable = (T) stack.m_41720_();
        applyBoneVisibilityBySlot(slot);
    }

    /**
     * Empty in this stub, so every bone keeps its visibility, whereas GeckoLib's hides the
     * armour's bones and shows only those of the slot being drawn.
     */
    protected void applyBoneVisibilityBySlot(EquipmentSlot currentSlot) {}

    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        if (animatable == null) return;
        BakedGeoModel baked = model.getBakedModel(model.getModelResource(animatable));
        // The partial tick is always 0 and the buffer source null here, whereas GeckoLib passes
        // the frame's partial tick and the game's buffers.
        preRender(poseStack, animatable, baked, null, buffer, false, 0, packedLight, packedOverlay, red, green, blue, alpha);
        actuallyRender(poseStack, animatable, baked, null, null, buffer, false, 0, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * Empty in this stub, as is actuallyRender below, so the armour draws nothing, whereas
     * GeckoLib's fit the bones to the base model and draw them.
     */
    public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
            boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {}

    public void actuallyRender(PoseStack poseStack, T animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource,
            VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {}
}
