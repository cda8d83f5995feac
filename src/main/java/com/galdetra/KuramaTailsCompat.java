/*
 * Swaps a player's tail parts from the Tails library for a nine-tailed fox tail, and later puts
 * the old parts back. equipNineTails saves the player's current parts in a static map keyed by
 * UUID, then builds and publishes a changed copy. restoreTails takes the saved entry out and
 * republishes it, or removes the data if the player had none. Each publish updates the local proxy
 * first and then sends the same data to every client.
 */
package com.galdetra;

import com.akashiro.tails.Tails;
import com.akashiro.tails.common.data.PartInfo;
import com.akashiro.tails.common.data.PartsData;
import com.akashiro.tails.common.network.PlayerDataPacket;
import com.akashiro.tails.common.network.TailsNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

final class KuramaTailsCompat {
    private static final int FLUFFY_TAIL_TYPE = 0;
    private static final int NINE_TAILS_SUBTYPE = 2;
    private static final int FOX_TEXTURE = 0;

    private static final int[] KURAMA_TINTS = {0xFFE878, 0xFF8A00, 0xFFF3B0};
    private static final Map<UUID, StoredParts> ORIGINAL_PARTS = new HashMap<>();

    private KuramaTailsCompat() {
    }

    static void equipNineTails(Player player) {
        UUID id = player.m_20148_();
        PartsData current = Tails.PROXY.getPartsData(id);
        // putIfAbsent keeps the first saved parts, so equipping twice before a restore doesn't
        // record the fox tail as the original.
        ORIGINAL_PARTS.putIfAbsent(id, new StoredParts(current != null,
                current == null ? null : current.deepCopy()));

        // Working on a copy leaves the stored original untouched when the tail part is replaced.
        PartsData transformed = current == null ? new PartsData() : current.deepCopy();
        PartInfo tail = new PartInfo(true, FLUFFY_TAIL_TYPE, NINE_TAILS_SUBTYPE,
                KURAMA_TINTS.clone(), PartsData.PartType.TAIL, 1.0F, null);
        tail.textureID = FOX_TEXTURE;
        tail.needsTextureCompile = true;
        transformed.setPartInfo(PartsData.PartType.TAIL, tail);
        publish(id, transformed, false);
    }

    static void restoreTails(Player player) {
        UUID id = player.m_20148_();
        StoredParts original = ORIGINAL_PARTS.remove(id);
        // Restoring without an earlier equip, or twice in a row, finds no entry and does nothing.
        if (original == null) {
            return;
        }
        if (original.hadParts()) {
            publish(id, original.parts(), false);
        } else {
            publish(id, null, true);
        }
    }

    private static void publish(UUID id, PartsData parts, boolean remove) {
        if (remove) {
            Tails.PROXY.removePartsData(id);
        } else {
            Tails.PROXY.addPartsData(id, parts);
        }
        TailsNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(),
                new PlayerDataPacket(id, parts, remove));
    }

    private record StoredParts(boolean hadParts, PartsData parts) {
    }
}
