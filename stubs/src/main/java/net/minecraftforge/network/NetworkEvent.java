// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.network.NetworkEvent, as the mod uses it. Not the real class.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent extends net.minecraftforge.eventbus.api.Event {
    /** What a message handler is told: the direction, the sending player (server side only) and whether it was handled. */
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender) { this.direction = direction; this.sender = sender; }
        public NetworkDirection getDirection() { return direction; }
        /** The player who sent a message to the server; null for messages to the client. */
        public ServerPlayer getSender() { return sender; }
        public void setPacketHandled(boolean packetHandled) { this.packetHandled = packetHandled; }
        public boolean getPacketHandled() { return packetHandled; }
        /** The stand-in runs handlers on the game thread already, so the work runs at once; what it throws is logged, as the game does. */
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            try { runnable.run(); return CompletableFuture.completedFuture(null); } catch (RuntimeException e) {
                System.err.println("[network] a message's work failed: " + e);
                e.printStackTrace();
                return CompletableFuture.failedFuture(e);
            }
        }
    }
}
