/*
 * Holds the emote wheel's key mapping and its eight-slot layout, saved as a JSON array in the
 * config directory. slot loads the file the first time it is called, keeping only emote ids 0 and
 * 1 and storing -1 for any other value. assign changes one slot and writes the whole array back.
 * If a save fails, the in-memory layout keeps the change and the player is told.
 */
package com.galdetra.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
public final class EmoteWheel {
    public static final boolean ENABLED = false;
    public static final KeyMapping OPEN = new KeyMapping("key.galdetra.emote_wheel",
            -1, "key.categories.galdetra");
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("galdetra-emote-wheel.json");
    /**
     * Default layout: emote 0 in slot 0, emote 1 in slot 1, all other slots empty. This shared
     * array is read and changed through slot and assign.
     */
    private static final int[] SLOTS = {0, 1, -1, -1, -1, -1, -1, -1};
    private static boolean loaded;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
    }

    static Component name(int emote) {
        return Component.m_237115_(emote == 0 ? "emote.galdetra.itachi_pose"
                : emote == 1 ? "emote.galdetra.ninja_dash" : "screen.galdetra.emotes.empty");
    }

    /** Returns the emote in a wheel slot, loading the saved layout on first use; -1 means empty. */
    static int slot(int slot) {
        if (!loaded) {
            // Marked as loaded before reading, so a failed or malformed file is not retried and
            // the defaults stay in use.
            loaded = true;
            if (Files.isRegularFile(FILE)) {
                try {
                    JsonArray array = JsonParser.parseString(Files.readString(FILE)).getAsJsonArray();
                    // A shorter array only overwrites the leading slots, and extra entries are
                    // ignored. For example, [1, 5] gives slot 0 = 1 and slot 1 = -1.
                    for (int i = 0; i < Math.min(array.size(), SLOTS.length); i++) {
                        int value = array.get(i).getAsInt();
                        SLOTS[i] = value >= 0 && value < 2 ? value : -1;
                    }
                } catch (IOException | RuntimeException exception) {
                    LogUtils.getLogger().warn("Could not load emote wheel", exception);
                }
            }
        }
        // A slot outside 0..7 throws an index exception.
        return SLOTS[slot];
    }

    static void assign(int slot, int emote) {
        // Forces the lazy load first, so a later first call to slot cannot overwrite this
        // assignment with the saved file.
        slot(slot);
        // The emote value is stored without a range check; -1 clears the slot.
        SLOTS[slot] = emote;
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, new Gson().toJson(SLOTS));
        } catch (IOException exception) {
            LogUtils.getLogger().error("Could not save emote wheel", exception);
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (player != null) {
                player.m_5661_(Component
                        .m_237115_("screen.galdetra.emotes.save_failed"), false);
            }
        }
    }

    static void play(int slot) {
    }
}
