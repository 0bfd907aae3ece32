// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * SavedData by name. The first request for a name reads <folder>/<name>.dat if it exists
 * (through the load function), else makes a fresh one; later requests return the same instance.
 * save() writes every dirty entry back as {"data": ...}.
 */
public class DimensionDataStorage {
    private final Path folder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> factory, String name) {
        SavedData existing = cache.get(name);
        if (existing != null) return (T) existing;
        T data = null;
        Path file = file(name);
        if (folder != null && Files.isRegularFile(file)) {
            try {
                data = load.apply(NbtUtils.readFile(file).m_128469_("data"));
            } catch (IOException | RuntimeException e) {
                System.out.println("[host] Could not read saved data " + file + ": " + e);
            }
        }
        if (data == null) data = factory.get();
        cache.put(name, data);
        return data;
    }

    public synchronized void save() {
        if (folder == null) return;
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (!data.isDirty()) continue;
            CompoundTag root = new CompoundTag();
            root.m_128365_("data", data.m_7176_(new CompoundTag()));
            try {
                Files.createDirectories(folder);
                NbtUtils.writeFile(root, file(entry.getKey()));
                data.setDirty(false);
            } catch (IOException e) {
                System.out.println("[host] Could not save data " + entry.getKey() + ": " + e);
            }
        }
    }

    private Path file(String name) {
        return folder.resolve(name + ".dat");
    }
}
