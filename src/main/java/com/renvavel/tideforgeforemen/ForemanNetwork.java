/*
 * Sets up one versioned network channel and sends blueprint preview packets from the server to a
 * single player. The protocol string must match on both client and server. initialize registers
 * the preview message once, and send only works for messages registered there, so initialize has
 * to run before any send.
 */
package com.renvavel.tideforgeforemen;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ForemanNetwork {
    private static final String PROTOCOL = "1";
    /**
     * The same protocol string is sent and required on both sides, so a peer reporting any other
     * version is refused on this channel.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
        .named(new ResourceLocation("tideforge_foremen", "preview"))
        .networkProtocolVersion(() -> PROTOCOL)
        .clientAcceptedVersions(PROTOCOL::equals)
        .serverAcceptedVersions(PROTOCOL::equals)
        .simpleChannel();
    private static boolean initialized;

    private ForemanNetwork() {}

    /**
     * The synchronized flag makes repeated or concurrent calls register the message only once,
     * which keeps the id from being registered twice.
     */
    public static synchronized void initialize() {
        if (initialized) return;
        initialized = true;
        // Message id 0 is the only message on this channel, and its handler is called on the
        // network thread rather than the main thread.
        CHANNEL.messageBuilder(BlueprintPreviewPacket.class, 0, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(BlueprintPreviewPacket::encode).decoder(BlueprintPreviewPacket::decode)
            .consumerNetworkThread(BlueprintPreviewPacket::handle).add();
    }

    public static void send(ServerPlayer player, BlueprintPreviewPacket packet) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }
}
