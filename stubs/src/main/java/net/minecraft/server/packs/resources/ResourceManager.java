// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.server.packs.resources;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** The text of every data/<ns>/<folder>/**.json, by id <ns>:<path below folder, without .json>; later packs win. */
    Map<ResourceLocation, String> listJson(String folder);
}
