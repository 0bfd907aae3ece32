// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.entity.npc;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class VillagerProfession {
    private static final Map<String, VillagerProfession> BY_NAME = new LinkedHashMap<>();

    /**
     * Only these two professions exist here, unlike the vanilla registry.
     */
    public static final VillagerProfession NONE = new VillagerProfession("none");
    public static final VillagerProfession f_35588_ = new VillagerProfession("cartographer");

    private final String name;

    private VillagerProfession(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    @Nullable
    public static VillagerProfession byName(String name) {
        return BY_NAME.get(name);
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
