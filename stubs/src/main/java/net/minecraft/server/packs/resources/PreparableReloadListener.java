// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.server.packs.resources;

/** A listener that the server runs on start and on reload with the data of every pack. */
public interface PreparableReloadListener {
    void reloadFrom(ResourceManager manager);
}
