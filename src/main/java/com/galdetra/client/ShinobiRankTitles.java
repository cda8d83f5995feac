/*
 * Keeps a client-side map from player UUID to a shinobi rank and a danger rank, filled through
 * update and emptied when a client level unloads or the player logs out. The stored standing is
 * shown in two places. One is a two-line panel drawn over the survival or creative inventory after
 * that screen renders. The other is a single text line above a player, drawn by render, which
 * callers invoke during player rendering with the pose positioned at the player. A player with no
 * entry reads as UNRANKED: the panel still shows, but render draws nothing.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.ShinobiRanks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
public final class ShinobiRankTitles
{
    private record Standing(ShinobiRanks.Rank rank, ShinobiRanks.DangerRank danger) {}

    private static final Standing UNRANKED = new Standing(ShinobiRanks.Rank.NONE, ShinobiRanks.DangerRank.NONE);
    /**
     * The map has no synchronisation, so update must run on the thread that renders. Entries are
     * only ever replaced, and the whole map is cleared at once.
     */
    private static final Map<UUID, Standing> RANKS = new HashMap<>();

    public static void update(UUID player, ShinobiRanks.Rank rank, ShinobiRanks.DangerRank danger)
    {
        // A later update for the same UUID replaces the earlier standing.
        RANKS.put(player, new Standing(rank, danger));
    }

    @SubscribeEvent
    public static void inventory(ScreenEvent.Render.Post event)
    {
        // Only the survival inventory and the creative screen get past these two checks; every
        // other container screen returns here.
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)) return;
        boolean creative = screen instanceof CreativeModeInventoryScreen;
        if (!(screen instanceof InventoryScreen) && !creative) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        Standing standing = RANKS.getOrDefault(mc.f_91074_.m_20148_(), UNRANKED);
        ShinobiRanks.Rank rank = standing.rank;
        // Rank NONE shows a translated "unranked" key, and any other rank shows its literal title.
        // The danger title is passed as-is, even when the danger rank is NONE.
        MutableComponent title = rank == ShinobiRanks.Rank.NONE
            ? Component.m_237115_("gui.galdetra.rank.unranked") : Component.m_237113_(rank.title);
        MutableComponent label = Component.m_237110_("gui.galdetra.rank", title);
        MutableComponent dangerLabel = Component.m_237110_("gui.galdetra.danger_rank", standing.danger.title);
        // Both lines are centred over the wider one. With label widths 80 and 60, width is 80, the
        // block starts 40 left of the container centre, and the shorter line is shifted right by
        // (80 - 60) / 2 = 10.
        int width = Math.max(mc.f_91062_.m_92852_(label), mc.f_91062_.m_92852_(dangerLabel));
        int x = screen.getGuiLeft() + screen.getXSize() / 2 - width / 2;
        // The panel sits 26 pixels above the container, or 54 on the creative screen, but never
        // nearer than 4 to the top of the screen.
        int y = Math.max(4, screen.getGuiTop() - (creative ? 54 : 26));
        // The translucent dark backdrop extends 4 pixels past the text on each side and covers two
        // font heights plus 3 vertically.
        event.getGuiGraphics().m_280509_(x - 4, y - 2, x + width + 4, y + mc.f_91062_.f_92720_ * 2 + 3, 0xCC161616);
        event.getGuiGraphics().m_280614_(mc.f_91062_, label, x + (width - mc.f_91062_.m_92852_(label)) / 2, y, rank.color, true);
        event.getGuiGraphics().m_280614_(mc.f_91062_, dangerLabel, x + (width - mc.f_91062_.m_92852_(dangerLabel)) / 2,
            y + mc.f_91062_.f_92720_ + 1, standing.danger.color, true);
    }

    /**
     * Pushes and pops its own transform, so the caller's pose is unchanged afterwards; the
     * player's standing comes from the same map as the panel.
     */
    public static void render(AbstractClientPlayer player, PoseStack pose, MultiBufferSource buffers, int light)
    {
        Standing standing = RANKS.getOrDefault(player.m_20148_(), UNRANKED);
        ShinobiRanks.Rank rank = standing.rank;
        Minecraft mc = Minecraft.m_91087_();
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        double distance = dispatcher.m_114471_(player);
        // Unranked players, players for which m_20145_ is true, and any player whose dispatcher
        // distance value exceeds 4096 draw nothing.
        if (rank == ShinobiRanks.Rank.NONE || player.m_20145_() || distance > 4096.0) return;
        float height = player.m_278726_() + 0.3F;
        // When the distance value is under 100 and the lookup with argument 2 is non-null, the
        // title is raised a further 0.25875.
        if (distance < 100.0 && player.m_36329_().m_83416_(2) != null) height += 0.25875F;
        pose.m_85836_();
        pose.m_252880_(0.0F, height, 0.0F);
        pose.m_252781_(dispatcher.m_253208_());
        // Shrinks the text to 0.025 per font unit and negates the first two axes.
        pose.m_85841_(-0.025F, -0.025F, 0.025F);
        // The option value, 0.25 by default, times 255 becomes the background alpha byte: 0.25
        // gives (int) 63.75 = 63, shifted into the top byte.
        int background = (int) (mc.f_91066_.m_92141_(0.25F) * 255.0F) << 24;
        String title = rank.title + " | Danger Rank: " + standing.danger.title;
        // Starting at minus half the text width centres the text. When m_20163_ is true,
        // Integer.MIN_VALUE sets the alpha byte to 0x80 for half transparency; otherwise the
        // colour is fully opaque.
        mc.f_91062_.m_271703_(title, -mc.f_91062_.m_92895_(title) / 2.0F, 0.0F,
            (player.m_20163_() ? Integer.MIN_VALUE : 0xFF000000) | rank.color, false,
            pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, background, light);
        pose.m_85849_();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event)
    {
        // Only unloads of levels for which m_5776_ is true clear the map.
        if (event.getLevel().m_5776_()) RANKS.clear();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event)
    {
        RANKS.clear();
    }
}
