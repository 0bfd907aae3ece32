// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.entity.npc;

public class VillagerData {
    private final VillagerProfession profession;

    public VillagerData(VillagerProfession profession) {
        this.profession = profession;
    }

    public VillagerProfession m_35571_() {
        return profession;
    }
}
