// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

public class NetworkEvent extends net.minecraftforge.eventbus.api.Event {
    public static class Context {
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        public void setPacketHandled(boolean handled) {
        }
    }
}
