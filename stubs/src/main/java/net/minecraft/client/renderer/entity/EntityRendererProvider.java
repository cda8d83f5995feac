// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.EntityRendererProvider, as the mod uses it. Not the real class.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.server.packs.resources.ResourceManager;

@FunctionalInterface
public interface EntityRendererProvider<T extends net.minecraft.world.entity.Entity> {
    EntityRenderer<T> m_174009_(Context context);

    class Context {
        private final EntityRenderDispatcher dispatcher;
        private final ItemRenderer itemRenderer;
        private final BlockRenderDispatcher blockRenderDispatcher;
        private final ItemInHandRenderer itemInHandRenderer;
        private final ResourceManager resourceManager;
        private final EntityModelSet modelSet;
        private final Font font;

        public Context(EntityRenderDispatcher dispatcher, ItemRenderer itemRenderer, BlockRenderDispatcher blockRenderDispatcher,
                       ItemInHandRenderer itemInHandRenderer, ResourceManager resourceManager, EntityModelSet modelSet, Font font) {
            this.dispatcher = dispatcher; this.itemRenderer = itemRenderer; this.blockRenderDispatcher = blockRenderDispatcher;
            this.itemInHandRenderer = itemInHandRenderer; this.resourceManager = resourceManager; this.modelSet = modelSet; this.font = font;
        }
        public EntityRenderDispatcher m_174022_() { return dispatcher; }
        public ItemRenderer m_174025_() { return itemRenderer; }
        public BlockRenderDispatcher m_234597_() { return blockRenderDispatcher; }
        public ItemInHandRenderer m_234598_() { return itemInHandRenderer; }
        public ResourceManager m_174026_() { return resourceManager; }
        public EntityModelSet m_174027_() { return modelSet; }
        public ModelPart m_174023_(ModelLayerLocation layer) { return modelSet.m_171103_(layer); }
        public Font m_174028_() { return font; }
    }
}
