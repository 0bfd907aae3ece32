// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Loads tags from data/<ns>/tags/<kind>/**.json on the classpath and in the world's datapacks
// folder, resolves #references, and answers membership questions for the other parts of the host.
public final class TagManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(TagManager.class);
    private static final Map<String, Map<ResourceLocation, Set<ResourceLocation>>> RESOLVED = new ConcurrentHashMap<>();
    private static volatile Path datapacksFolder;

    private TagManager() {
    }

    // Sets the folder holding datapacks (each a folder or zip with data/ inside); null for none.
    public static void setDatapacksFolder(Path folder) {
        datapacksFolder = folder;
        reload();
    }

    // Forgets loaded tags; the next question reads the files again.
    public static void reload() {
        RESOLVED.clear();
    }

    public static boolean contains(TagKey<?> tag, ResourceLocation id) {
        return id != null && members(tag).contains(id);
    }

    // Membership of a registered value (block, item, entity type...), looked up in its registry.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> boolean containsValue(TagKey<T> tag, T value) {
        ForgeRegistry registry = ForgeRegistry.byName(tag.f_203867_().m_135782_());
        return registry != null && contains(tag, registry.getKey(value));
    }

    public static Set<ResourceLocation> members(TagKey<?> tag) {
        return tags(folderFor(tag.f_203867_().m_135782_())).getOrDefault(tag.f_203868_(), Set.of());
    }

    // Every tag of one kind, e.g. "blocks", with its resolved member ids.
    public static Map<ResourceLocation, Set<ResourceLocation>> tags(String folder) {
        return RESOLVED.computeIfAbsent(folder, TagManager::load);
    }

    static String folderFor(ResourceLocation registryName) {
        return switch (registryName.m_135815_()) {
            case "block" -> "blocks";
            case "item" -> "items";
            case "entity_type" -> "entity_types";
            case "fluid" -> "fluids";
            case "game_event" -> "game_events";
            default -> registryName.m_135815_();
        };
    }

    private static Map<ResourceLocation, Set<ResourceLocation>> load(String folder) {
        Map<ResourceLocation, List<String>> raw = new LinkedHashMap<>();
        forEachDataFile("tags/" + folder + "/", (id, text) -> {
            try {
                JsonObject json = JsonParser.parseString(text).getAsJsonObject();
                List<String> entries = raw.computeIfAbsent(id, k -> new ArrayList<>());
                if (json.has("replace") && json.get("replace").getAsBoolean()) entries.clear();
                for (JsonElement value : json.getAsJsonArray("values")) {
                    // Object entries keep only their id, and the "required" flag is ignored, so a
                    // missing optional reference still logs a warning here; the real loader passes
                    // over it silently.
                    entries.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
                }
            } catch (RuntimeException e) {
                LOGGER.error("Couldn't read tag {} of kind {}: {}", id, folder, e.toString());
            }
        });
        Map<ResourceLocation, Set<ResourceLocation>> resolved = new LinkedHashMap<>();
        for (ResourceLocation id : raw.keySet()) resolve(id, raw, resolved, new HashSet<>());
        return Collections.unmodifiableMap(resolved);
    }

    private static Set<ResourceLocation> resolve(ResourceLocation id, Map<ResourceLocation, List<String>> raw,
                                                 Map<ResourceLocation, Set<ResourceLocation>> resolved, Set<ResourceLocation> visiting) {
        Set<ResourceLocation> done = resolved.get(id);
        if (done != null) return done;
        if (!visiting.add(id)) {
            LOGGER.error("Tag {} refers to itself", id);
            return Set.of();
        }
        Set<ResourceLocation> members = new LinkedHashSet<>();
        for (String entry : raw.getOrDefault(id, List.of())) {
            if (entry.startsWith("#")) {
                ResourceLocation ref = ResourceLocation.m_135820_(entry.substring(1));
                // A missing reference drops only that entry, with a warning; in the real game a
                // missing required reference makes the whole tag fail to load.
                if (ref == null || !raw.containsKey(ref)) LOGGER.warn("Tag {} refers to missing tag {}", id, entry);
                else members.addAll(resolve(ref, raw, resolved, visiting));
            } else {
                ResourceLocation member = ResourceLocation.m_135820_(entry);
                // Plain ids become members without a registry check, whereas the real loader fails
                // a tag whose required element is not registered.
                if (member == null) LOGGER.warn("Tag {} has a bad entry {}", id, entry);
                else members.add(member);
            }
        }
        visiting.remove(id);
        Set<ResourceLocation> result = Collections.unmodifiableSet(members);
        resolved.put(id, result);
        return result;
    }

    public interface DataFileVisitor {
        void visit(ResourceLocation id, String text);
    }

    // Calls the visitor for each data/<ns>/<folder><path>.json, classpath first, then each datapack
    // in name order; the id is <ns>:<path>.
    public static void forEachDataFile(String folder, DataFileVisitor visitor) {
        try {
            Enumeration<URL> roots = TagManager.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    visitFolder(Paths.get(root.toURI()), folder, visitor);
                } else if ("jar".equals(root.getProtocol())) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        visitEntry(entry.getName(), folder, visitor, () -> jar.getInputStream(entry));
                    }
                }
            }
            Path packs = datapacksFolder;
            if (packs != null && Files.isDirectory(packs)) {
                List<Path> packList;
                try (Stream<Path> list = Files.list(packs)) {
                    // Every folder or zip here is read, in file-name order; the real game reads
                    // only the packs enabled for the world, in their configured order.
                    packList = list.sorted().toList();
                }
                for (Path pack : packList) {
                    if (Files.isDirectory(pack.resolve("data"))) {
                        visitFolder(pack.resolve("data"), folder, visitor);
                    } else if (pack.toString().endsWith(".zip")) {
                        try (ZipFile zip = new ZipFile(pack.toFile())) {
                            for (ZipEntry entry : Collections.list(zip.entries())) {
                                visitEntry(entry.getName(), folder, visitor, () -> zip.getInputStream(entry));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Couldn't list data files under {}: {}", folder, e.toString());
        }
    }

    private interface Opener {
        InputStream open() throws IOException;
    }

    private static void visitFolder(Path dataRoot, String folder, DataFileVisitor visitor) throws IOException {
        if (!Files.isDirectory(dataRoot)) return;
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dataRoot)) {
            files = walk.filter(Files::isRegularFile).sorted().toList();
        }
        for (Path file : files) {
            String relative = "data/" + dataRoot.relativize(file).toString().replace('\\', '/');
            visitEntry(relative, folder, visitor, () -> Files.newInputStream(file));
        }
    }

    private static void visitEntry(String name, String folder, DataFileVisitor visitor, Opener opener) throws IOException {
        if (!name.startsWith("data/") || !name.endsWith(".json")) return;
        String rest = name.substring("data/".length());
        int slash = rest.indexOf('/');
        if (slash <= 0 || !rest.startsWith(folder, slash + 1)) return;
        String namespace = rest.substring(0, slash);
        String path = rest.substring(slash + 1 + folder.length(), rest.length() - ".json".length());
        ResourceLocation id = ResourceLocation.m_135820_(namespace + ":" + path);
        if (id == null) return;
        try (InputStream in = opener.open()) {
            visitor.visit(id, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
