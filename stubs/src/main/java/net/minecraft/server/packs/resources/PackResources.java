// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.server.packs.resources;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagManager;

/** The server's data: data/ on the classpath, then the world's datapacks (the folder given to TagManager). */
public class PackResources implements ResourceManager {
    @Override
    public Map<ResourceLocation, String> listJson(String folder) {
        Map<ResourceLocation, String> files = new LinkedHashMap<>();
        TagManager.forEachDataFile(folder + "/", files::put);
        return files;
    }
}
