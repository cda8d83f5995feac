/*
 * Keeps the loaded beast tail models and Baryon cape models and draws the right one for a player's
 * chakra mode. On each resource reload it rebuilds both maps from the rig and geometry files and
 * publishes them by replacing the volatile fields, so readers see either the old or the new map
 * whole. render and wingMistPoint try other renderers first, such as the Jean dragon appendages
 * and Susanoo cloak tails, and fall back to the beast model, while the Baryon methods look capes
 * up by tail count.
 */
package com.galdetra.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.galdetra.BijuuTailStyle;
import com.galdetra.ChakraModeEvents;
import com.galdetra.wings.client.flight.FlightViews;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BijuuTailRenderer {
    /**
     * Keyed by chakra mode; a mode whose geometry failed to load is simply absent.
     */
    private static volatile Map<Integer, BeastTailModel> beastModels = Map.of();
    /**
     * Keyed by tail count rather than mode, so modes with the same count share one cape.
     */
    private static volatile Map<Integer, BaryonCapeModel> baryonCapes = Map.of();

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            Map<Integer, BeastTailModel> loaded = new HashMap<>();
            Map<Integer, BaryonCapeModel> capes = new HashMap<>();
            var baryonRig = new ResourceLocation("galdetra",
                "meshes/baryon_tails.json");
            // Stays an empty object when the rig file cannot be read, so no capes are built but
            // tails still load.
            JsonObject baryonRigs = new JsonObject();
            try (BufferedReader reader = manager.m_215593_(baryonRig).m_215508_()) {
                baryonRigs = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (IOException | RuntimeException exception) {
                LogUtils.getLogger().error("Cannot load Baryon tail pivots from {}", baryonRig, exception);
            }
            // Covers modes 0 to 10, the range BeastTailModel.source maps; failures are logged per
            // mode and the other modes still load.
            for (int mode = 0; mode <= 10; mode++) {
                BeastTailModel.Source source = BeastTailModel.source(mode);
                if (source == null) continue;
                // Mode 1 uses the same beast as mode 0 and gets no cape of its own.
                if (mode != 1
                        && baryonRigs.has(source.beast())) {
                    // A later mode with the same tail count replaces the earlier cape.
                    int count = BijuuTailStyle.forMode(mode).count();
                    try {
                        capes.put(count, BaryonCapeModel.load(manager, source.beast(), baryonRigs.getAsJsonArray(source.beast()), count));
                    } catch (IOException | RuntimeException exception) {
                        LogUtils.getLogger().error("Cannot load Baryon cape {}", source.beast(), exception);
                    }
                }
                var location = new ResourceLocation("galdetra",
                    "geo/" + source.beast() + ".geo.json");
                try (BufferedReader reader = manager.m_215593_(location).m_215508_()) {
                    loaded.put(mode, BeastTailModel.load(reader, source));
                } catch (IOException | RuntimeException exception) {
                    LogUtils.getLogger().error("Cannot extract chakra tails from {}", location, exception);
                }
            }
            // Immutable copies are published only after all loading finishes.
            beastModels = Map.copyOf(loaded);
            baryonCapes = Map.copyOf(capes);
        });
    }

    static void renderBaryon(PoseStack pose, MultiBufferSource buffers, Player player, ModelPart torso, int tailCount, float partialTick) {
        BaryonCapeModel cape = baryonCapes.get(tailCount);
        if (cape == null) return;
        pose.m_85836_();
        // Moves into the torso's space so the cape follows the torso.
        torso.m_104299_(pose);
        cape.render(pose, buffers, player, partialTick);
        pose.m_85849_();
    }

    public static int baryonColor(int tailCount) {
        BaryonCapeModel cape = baryonCapes.get(tailCount);
        // White is the fallback when no cape is loaded for the count.
        return cape == null ? 0xffffff : cape.color;
    }

    static Vector3f baryonMistPoint(Player player, float partialTick) {
        int tails = ChakraModeEvents.baryonTails(ChakraModeEvents.mode(player));
        BaryonCapeModel cape = baryonCapes.get(tails);
        // Moves to the next tail each tick; the cape lookup comes first, so an unloaded count
        // returns null before the modulo runs.
        return cape == null ? null
            : cape.mistPoint(player, Math.floorMod(player.f_19797_, tails), partialTick);
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, Player player,
                              ModelPart body, float partialTick) {
        // Dead or spectating players and giant modes get no tails.
        if (!player.m_6084_() || player.m_5833_()) return;
        int mode = ChakraModeEvents.mode(player);
        if (ChakraModeEvents.isGiant(mode)) return;
        // Mode 2 has no beast tail source and draws the dragon appendages instead.
        if (mode == 2) {
            JeanDragonAppendages.render(pose, buffers, player, body, partialTick);
            return;
        }
        BijuuTailStyle tailStyle = BijuuTailStyle.forMode(mode);
        if (tailStyle == null) return;
        // When the Susanoo renderer draws cloak tails it returns true and the beast model is
        // skipped.
        if (player instanceof AbstractClientPlayer clientPlayer
                && SusanooRigRenderer.renderCloakTails(pose, buffers, clientPlayer, body, mode,
                    tailStyle.count(), partialTick)) {
            return;
        }
        BeastTailModel model = beastModels.get(mode);
        if (model == null) return;
        // Only mode 9, whose source has the six_wing_tails root, gets a flying amount; other modes
        // pass 0, which makes the wingbeat zero.
        float flying = mode == 9 ? FlightViews.flyingAmount(player, partialTick) : 0f;
        pose.m_85836_();
        body.m_104299_(pose);
        // This offset must match the one in BeastTailModel.mistPoint for mist points to line up
        // with the drawn wings.
        pose.m_85837_(0.0D, 0.65D, 0.15D);
        model.render(pose, buffers.m_6299_(RenderType
                .m_110446_(BeastChakraSkins.tailTexture(mode))),
            player.f_19797_ + partialTick, flying);
        pose.m_85849_();
    }

    public static Vector3f wingMistPoint(Player player, int wing, int tailIndex, float partialTick) {
        if (!player.m_6084_() || player.m_5833_()) return null;
        int selected = ChakraModeEvents.mode(player);
        // The base mode picks the beast model, while the Jean and Susanoo checks receive the
        // selected mode.
        int mode = ChakraModeEvents.baseMode(selected);
        if (ChakraModeEvents.isJeanForm(selected)) {
            return JeanDragonAppendages.mistPoint(player, wing, tailIndex, partialTick);
        }
        // Only mode 9 has wing tails to emit mist from.
        if (mode != 9) return null;
        if (player instanceof AbstractClientPlayer clientPlayer) {
            Vector3f point = SusanooRigRenderer.chomeiWingMistPoint(clientPlayer, selected, wing, tailIndex, partialTick);
            if (point != null) return point;
        }
        BeastTailModel model = beastModels.get(mode);
        if (model == null) return null;
        float flying = FlightViews.flyingAmount(player, partialTick);
        return model.mistPoint(wing, tailIndex, player.f_19797_ + partialTick, flying);
    }
}
