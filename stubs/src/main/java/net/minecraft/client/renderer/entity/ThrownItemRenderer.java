// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.ThrownItemRenderer, as the mod uses it. Not the real class.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

/**
 * render is not overridden, so the item is never drawn; Minecraft draws it scaled, facing the
 * camera.
 */
public class ThrownItemRenderer<T extends net.minecraft.world.entity.Entity & net.minecraft.world.entity.projectile.ItemSupplier> extends net.minecraft.client.renderer.entity.EntityRenderer<T> {
    private final ItemRenderer itemRenderer;
    private final float scale;
    private final boolean fullBright;

    public ThrownItemRenderer(EntityRendererProvider.Context context, float scale, boolean fullBright) {
        super(context);
        this.itemRenderer = context.m_174025_();
        this.scale = scale;
        this.fullBright = fullBright;
    }
    public ThrownItemRenderer(EntityRendererProvider.Context context) { this(context, 1.0F, false); }
    @Override protected int m_6086_(T entity, net.minecraft.core.BlockPos pos) { return fullBright ? 15 : super.m_6086_(entity, pos); }
    @Override public ResourceLocation m_5478_(T entity) { return TextureAtlas.f_118259_; }
}
