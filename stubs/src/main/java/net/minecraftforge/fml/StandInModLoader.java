// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Loads one @Mod class the way Forge does, in one process that is both client and server:
 * construct it with a fresh mod bus, register its @Mod.EventBusSubscriber classes, then post the
 * registry, attribute, creative-tab, client-setup and renderer events.
 */
public final class StandInModLoader {
    private StandInModLoader() {
    }

    /**
     * Loads every @Mod class found beside a META-INF/mods.toml on the classpath, as Forge finds mod files:
     * those that a mods.toml declares, and the optional mods' stand-ins only where the start names their
     * ids ({@code -Dmods=mffs,...}), as if their files were installed.
     */
    public static List<Object> loadMods() {
        List<Object> mods = new ArrayList<>();
        List<String> named = Arrays.stream(System.getProperty("mods", "").split(",")).map(String::strip)
                .filter(id -> !id.isEmpty()).toList();
        byte[] marker = "Lnet/minecraftforge/fml/common/Mod;".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            for (Enumeration<java.net.URL> e = loader.getResources("META-INF/mods.toml"); e.hasMoreElements(); ) {
                Path toml = Paths.get(e.nextElement().toURI());
                Path root = toml.getParent().getParent();
                String declared = Files.readString(toml);
                List<Path> classes;
                try (Stream<Path> walk = Files.walk(root)) {
                    classes = walk.filter(p -> p.toString().endsWith(".class")).sorted().toList();
                }
                for (Path file : classes) {
                    byte[] bytes = Files.readAllBytes(file);
                    // A class is read only if its raw bytes contain the @Mod descriptor text,
                    // whereas Forge finds @Mod classes by scanning the annotations in its class
                    // files with a bytecode reader.
                    if (!contains(bytes, marker)) continue;
                    Class<?> type = Class.forName(className(root.relativize(file).toString()), false, loader);
                    Mod mod = type.getAnnotation(Mod.class);
                    // The mods.toml is matched as plain text, so a declaration written as modId =
                    // "x" with spaces is missed, whereas Forge parses the file as TOML.
                    if (mod != null && (declared.contains("modId=\"" + mod.value() + "\"") || named.contains(mod.value()))) {
                        mods.add(load(type));
                    }
                }
            }
        } catch (IOException | URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException("Could not find the mods", e);
        }
        return mods;
    }

    private static boolean contains(byte[] bytes, byte[] marker) {
        outer:
        for (int i = 0; i + marker.length <= bytes.length; i++) {
            for (int j = 0; j < marker.length; j++) if (bytes[i + j] != marker[j]) continue outer;
            return true;
        }
        return false;
    }

    public static Object load(Class<?> modClass) {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalArgumentException(modClass + " has no @Mod annotation");
        String modId = mod.value();
        String version = modClass.getPackage().getImplementationVersion();
        if (version == null) version = standInVersion(modClass);
        ModList.get().addMod(new ModContainer(modId, version == null ? "0.0.0" : version));

        net.minecraft.world.level.block.Blocks.bootstrap();
        net.minecraft.world.item.Items.bootstrap();
        EntityType.bootstrap();
        net.minecraft.world.inventory.MenuType.bootstrap();
        IEventBus modBus = new EventBus();
        FMLJavaModLoadingContext.setCurrent(new FMLJavaModLoadingContext(modBus));
        Object instance;
        try {
            instance = modClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct mod " + modId, e.getCause() != null ? e.getCause() : e);
        } finally {
            FMLJavaModLoadingContext.setCurrent(null);
        }
        registerSubscribers(modClass, modId, modBus);

        // Forge posts a RegisterEvent for each registry, but here events go only to these six keys
        // in this order, followed by one more event built without a key.
        List<ResourceKey<?>> order = List.of(Registries.f_256747_, Registries.f_256913_, Registries.f_256939_,
                Registries.f_256798_, Registries.f_256836_, Registries.f_279569_);
        for (ResourceKey<?> key : order) modBus.post(registerEvent(key));
        modBus.post(new RegisterEvent());

        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();
        modBus.post(new EntityAttributeCreationEvent(attributes));
        attributes.forEach(DefaultAttributes::put);

        List<ResourceKey<CreativeModeTab>> tabs = new ArrayList<>();
        for (CreativeModeTab tab : ForgeRegistries.CREATIVE_MODE_TABS.getValues()) {
            tabs.add(ResourceKey.m_135785_(Registries.f_279569_, ForgeRegistries.CREATIVE_MODE_TABS.getKey(tab)));
        }
        if (!tabs.contains(CreativeModeTabs.f_256731_)) tabs.add(CreativeModeTabs.f_256731_);
        for (ResourceKey<CreativeModeTab> key : tabs) {
            CreativeModeTab tab = ForgeRegistries.CREATIVE_MODE_TABS.getValue(key.m_135782_());
            if (tab != null) CreativeModeTabContents.add(key, tab.displayItems());
            BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(key);
            modBus.post(event);
            CreativeModeTabContents.add(key, event.getEntries());
        }

        // Forge posts FMLCommonSetupEvent before client setup, but this loader never posts it.
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        return instance;
    }

    /**
     * A stand-in mod has no jar of its own: it may keep its mods.toml under META-INF beside its @Mod class,
     * whose version="..." is the version it reports; null when there is none.
     */
    private static String standInVersion(Class<?> modClass) {
        try (java.io.InputStream in = modClass.getResourceAsStream("META-INF/mods.toml")) {
            if (in == null) return null;
            java.util.regex.Matcher version = java.util.regex.Pattern.compile("(?m)^version=\"([^\"]+)\"")
                    .matcher(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            return version.find() ? version.group(1) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static RegisterEvent registerEvent(ResourceKey<?> key) {
        return new RegisterEvent((ResourceKey) key);
    }

    private static void registerSubscribers(Class<?> modClass, String modId, IEventBus modBus) {
        String prefix = modClass.getPackageName();
        // Forge finds @Mod.EventBusSubscriber classes anywhere in the mod file, but this looks
        // only under the @Mod class's package and skips any class that fails to load.
        for (String name : classesUnder(modClass, prefix)) {
            Class<?> type;
            try {
                type = Class.forName(name, false, modClass.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber == null) continue;
            if (!subscriber.modid().isEmpty() && !subscriber.modid().equals(modId)) continue;
            if (!Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) continue;
            (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
        }
    }

    /** Names of every class in the mod's package (and below), from its classpath directory or jar, sorted. */
    private static List<String> classesUnder(Class<?> modClass, String packageName) {
        List<String> names = new ArrayList<>();
        String folder = packageName.replace('.', '/');
        try {
            Path root = Paths.get(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(root)) {
                Path base = root.resolve(folder);
                try (Stream<Path> walk = Files.walk(base)) {
                    walk.filter(p -> p.toString().endsWith(".class")).forEach(p -> names.add(className(root.relativize(p).toString())));
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        String entry = e.nextElement().getName();
                        if (entry.startsWith(folder + "/") && entry.endsWith(".class")) names.add(className(entry));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        names.sort(null);
        return names;
    }

    private static String className(String path) {
        return path.replace('\\', '/').replace(".class", "").replace('/', '.');
    }
}
