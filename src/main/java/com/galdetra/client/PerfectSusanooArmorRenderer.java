/*
 * GeckoLib armor renderer for the Perfect Susanoo item that picks its model, texture and vertex
 * wrappers from the integer SusanooStyle on the stack and from the wearer's SusanooPalette.
 * getGeoModel and getTextureLocation read the current stack, which is set before rendering.
 * actuallyRender wraps the vertex consumer before handing off to GeckoLib. A mixed palette
 * replaces the style-based texture with the neutral one and adds a split-colour wrapper.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.PerfectSusanooArmorItem;
import com.galdetra.SusanooPalette;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

/** Renderer for the Perfect Susanoo armor (GeckoLib); picks the model and texture by the
 * {@code SusanooStyle} tag. */
public final class PerfectSusanooArmorRenderer extends GeoArmorRenderer<PerfectSusanooArmorItem> {
    /**
     * Alternate model used only for styles 17 and 18; every other style uses the model passed to
     * the constructor.
     */
    private final GeoModel<PerfectSusanooArmorItem> izunaModel = new DefaultedItemGeoModel<PerfectSusanooArmorItem>(
            new ResourceLocation("galdetra", "armor/susanoo_armor"))
            .withAltModel(new ResourceLocation("galdetra", "armor/susanoo_armor_izuna"));

    public PerfectSusanooArmorRenderer() {
        super(new DefaultedItemGeoModel<>(new ResourceLocation("galdetra", "armor/susanoo_armor")));
    }

    @Override
    public GeoModel<PerfectSusanooArmorItem> getGeoModel() {
        ItemStack stack = this.getCurrentStack();
        // With no current stack the style is -1, which matches neither case and selects the
        // default model.
        int style = stack == null ? -1 : stack.m_41784_().m_128451_("SusanooStyle");
        return (style == 17 || style == 18) ? izunaModel : super.getGeoModel();
    }

    @Override
    public ResourceLocation getTextureLocation(PerfectSusanooArmorItem animatable) {
        // A mixed palette takes priority over every style and uses the neutral texture.
        if (this.currentEntity instanceof LivingEntity wearer && SusanooPalette.equipped(wearer).mixed()) {
            return neutralTexture();
        }
        int style = this.getCurrentStack().m_41784_().m_128451_("SusanooStyle");
        // Clamps the style into the table: negative values use index 0 and anything above 22 uses
        // index 22. So style 30 indexes the last entry, even though its branch below ignores that
        // entry.
        ResourceLocation texture = TEXTURES[Math.max(0, Math.min(TEXTURES.length - 1, style))];
        // Styles 25 to 30 recolour the neutral texture, and 17 to 24 recolour the clamped table
        // entry; any other style uses the entry unchanged. For example, style 23 takes index 22
        // and passes it to GeoSusanooTextures.black.
        return style == 29 || style == 30 ? SaradaSusanooTextures.maroon(neutralTexture())
                : style == 27 || style == 28 ? HikariSusanooTextures.red(neutralTexture())
                : style == 25 || style == 26 ? AleSusanooTextures.green(neutralTexture())
                : style == 23 || style == 24 ? GeoSusanooTextures.black(texture)
                : style == 21 || style == 22 ? BlackSusanooTextures.black(texture)
                : style == 19 || style == 20 ? PinkSusanooTextures.pink(texture)
                : style == 17 || style == 18 ? IzunaSusanooTextures.gold(texture) : texture;
    }

    @Override
    public void actuallyRender(PoseStack poseStack, PerfectSusanooArmorItem animatable,
                               BakedGeoModel model, RenderType renderType,
                               MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                               float partialTick, int packedLight, int packedOverlay,
                               float red, float green, float blue, float alpha) {
        // Entities that are not living fall back to SusanooPalette.NONE.
        SusanooPalette palette = currentEntity instanceof LivingEntity wearer
                ? SusanooPalette.equipped(wearer) : SusanooPalette.NONE;
        // The surface wrapper receives the pose matrix and a time value: the entity's ticks plus
        // partialTick, or partialTick alone when there is no entity.
        buffer = SusanooSurfaceVertices.wrap(buffer, poseStack.m_85850_().m_252922_(),
                currentEntity == null ? partialTick : currentEntity.f_19797_ + partialTick);
        // Wrapped after the surface wrapper, so this wrapper sits outermost and sees each vertex
        // first.
        if (palette.mixed())
            buffer = new SplitSusanooVertices(buffer, poseStack.m_85850_().m_252922_(), palette);
        super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer,
                isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    protected void applyBoneVisibilityBySlot(EquipmentSlot currentSlot) {
        this.m_8009_(true); // all bones shown regardless of slot
    }

    /** Indexed by {@code SusanooStyle}, clamped to the array; index 9 is the neutral texture. */
    private static final ResourceLocation[] TEXTURES = {
        texture("susanoo_armor.png"), texture("susanoo_armor_itachi.png"),
        texture("susanoo_armor_madara.png"), texture("susanoo_armor_obito.png"),
        texture("susanoo_armor_shisui.png"), texture("susanoo_armor_artificial.png"),
        texture("susanoo_armor_itachi.png"), texture("susanoo_armor_itachi.png"),
        texture("susanoo_armor_itachi.png"),
        texture("susanoo_armor_eternal.png"), texture("susanoo_armor.png"),
        texture("susanoo_armor_itachi.png"), texture("susanoo_armor_madara.png"),
        texture("susanoo_armor_obito.png"), texture("susanoo_armor_shisui.png"),
        texture("susanoo_armor_artificial.png"), texture("susanoo_armor_eternal.png"),
        texture("susanoo_armor_eternal.png"), texture("susanoo_armor_eternal.png"),
        texture("susanoo_armor_eternal.png"), texture("susanoo_armor_eternal.png"),
        texture("susanoo_armor_madara.png"), texture("susanoo_armor_madara.png")
    };

    /**
     * Used for mixed palettes and for styles 25 to 30.
     */
    static ResourceLocation neutralTexture() {
        return TEXTURES[9];
    }

    /**
     * Every entry resolves under textures/item/armor in the galdetra namespace.
     */
    private static ResourceLocation texture(String name) {
        return new ResourceLocation("galdetra", "textures/item/armor/" + name);
    }
}
