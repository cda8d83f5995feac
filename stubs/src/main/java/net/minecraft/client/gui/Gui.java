// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.Gui, as the mod uses it. Not the real class.
// The HUD: Forge's RenderGuiEvent.Pre (a cancel hides it), the effect icons (an effect's client extensions may draw its
// own), then RenderGuiEvent.Post; Forge's ForgeGui adds the registered overlays between them. Drawing records into the GuiGraphics.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;
import net.minecraftforge.common.MinecraftForge;

public class Gui {
    protected final Minecraft f_92986_;

    public Gui(Minecraft minecraft) { this.f_92986_ = minecraft; }

    /** render: the HUD over the level, unless F1 hid it. */
    public void m_280421_(GuiGraphics graphics, float partialTick) {
        if (f_92986_.f_91066_.f_92062_ || f_92986_.f_91074_ == null) return;
        if (MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, partialTick))) return;
        m_280523_(graphics);
        overlays(graphics, partialTick);
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, partialTick));
    }

    protected void overlays(GuiGraphics graphics, float partialTick) { }

    /** renderEffects: one icon per effect at the top right, beneficial ones in the first row, harmful ones below. */
    protected void m_280523_(GuiGraphics graphics) {
        int beneficial = 0, harmful = 0;
        for (MobEffectInstance effect : f_92986_.f_91074_.m_21220_()) {
            IClientMobEffectExtensions extensions = effect.m_19544_().getEffectRendererInternal() instanceof IClientMobEffectExtensions e ? e : IClientMobEffectExtensions.DEFAULT;
            if (!extensions.isVisibleInGui(effect)) continue;
            boolean good = effect.m_19544_().m_19486_();
            int x = graphics.m_280182_() - 25 * (good ? ++beneficial : ++harmful), y = good ? 1 : 27;
            extensions.renderGuiIcon(effect, this, graphics, x, y, 0.0F, 1.0F); // false: the effect's own sprite, which draws nothing here
        }
    }
}
