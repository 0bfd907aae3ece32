// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    public static class ChannelBuilder {
        private final ResourceLocation name;
        private Supplier<String> protocolVersion = () -> "1";
        private Predicate<String> clientAcceptedVersions = version -> true;
        private Predicate<String> serverAcceptedVersions = version -> true;

        private ChannelBuilder(ResourceLocation name) {
            this.name = name;
        }

        public static ChannelBuilder named(ResourceLocation name) {
            return new ChannelBuilder(name);
        }

        public ChannelBuilder networkProtocolVersion(Supplier<String> version) {
            protocolVersion = version;
            return this;
        }

        public ChannelBuilder clientAcceptedVersions(Predicate<String> accepted) {
            clientAcceptedVersions = accepted;
            return this;
        }

        public ChannelBuilder serverAcceptedVersions(Predicate<String> accepted) {
            serverAcceptedVersions = accepted;
            return this;
        }

        public SimpleChannel simpleChannel() {
            String version = protocolVersion.get();
            // Forge tests these predicates against the other side's version during the login
            // handshake, but this stub tests only its own version, once, when the channel is
            // built.
            if (!clientAcceptedVersions.test(version) || !serverAcceptedVersions.test(version)) {
                throw new IllegalStateException("Channel " + name + " refuses its own protocol version " + version);
            }
            return new SimpleChannel(name);
        }
    }
}
