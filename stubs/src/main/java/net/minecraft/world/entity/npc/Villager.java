// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.entity.npc;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private VillagerData data = new VillagerData(VillagerProfession.NONE);

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public VillagerData m_7141_() {
        return data;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Vanilla writes profession, type and level in a VillagerData compound, while this saves
        // only the profession name.
        tag.m_128359_("Profession", data.m_35571_().name());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        VillagerProfession profession = VillagerProfession.byName(tag.m_128461_("Profession"));
        data = new VillagerData(profession == null ? VillagerProfession.NONE : profession);
    }
}
