// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * A channel inside one process: sending a message encodes it into a FriendlyByteBuf, decodes it
 * again as the receiving side would and runs the handler there.
 */
public class SimpleChannel {
    private final ResourceLocation name;
    private final Map<Class<?>, Registration<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    private record Registration<M>(int id, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                                   Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) { }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    /** Sends to a player's client; only the local client (the player this process plays) receives it. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        // Forge sends the packet over the target player's connection, but this stub delivers only
        // when the target is the local player and silently drops every other send.
        if (local == null || local.serverPlayer() != target.target()) return;
        deliver(message, NetworkDirection.PLAY_TO_CLIENT);
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction) {
        Registration<M> registration = (Registration<M>) byType.get(message.getClass());
        if (registration == null) throw new IllegalArgumentException("Unregistered message " + message.getClass() + " on channel " + name);
        if (registration.direction() != null && registration.direction() != direction) {
            throw new IllegalStateException("Message " + message.getClass().getSimpleName() + " cannot be sent " + direction);
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        registration.encoder().accept(message, buffer);
        // Unlike a real channel, decoding and handling happen inside the same call on the sender's
        // thread, so the handler has run before send returns.
        M received = registration.decoder().apply(buffer);
        NetworkEvent.Context context = new NetworkEvent.Context();
        registration.consumer().accept(received, () -> context);
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            for (Registration<?> existing : channel.byType.values()) {
                if (existing.id() == id) throw new IllegalStateException("Duplicate message id " + id + " on channel " + channel.name);
            }
            channel.byType.put(type, new Registration<>(id, direction, encoder, decoder, consumer));
        }
    }
}
