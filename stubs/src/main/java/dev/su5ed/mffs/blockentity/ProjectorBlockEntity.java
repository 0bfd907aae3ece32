// Stand-in for MFFS (mod id mffs): not the real mod, only what Tideforge Foremen uses.
package dev.su5ed.mffs.blockentity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import dev.su5ed.mffs.Mffs;
import dev.su5ed.mffs.api.security.BiometricIdentifier;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Nine slots: slot 0 the mode, slots 1..7 modules, slot 8 the camouflage block. The field is a
 * cube shell SCALE blocks out from the projector on each side; it costs one Fortron per shell
 * block plus each module's cost, and switches on only with a mode and when the stored Fortron
 * covers that cost.
 */
public class ProjectorBlockEntity extends BaseContainerBlockEntity {
    public static final int MODE_SLOT = 0;
    public static final int CAMOUFLAGE_SLOT = 8;
    public static final int SCALE = 4;
    public static final int CAPACITY = 5000;
    public final FortronStorage fortronStorage = new FortronStorage();
    private boolean active;

    public ProjectorBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 9);
    }

    @Override
    public boolean m_7013_(int slot, ItemStack stack) {
        if (slot == MODE_SLOT) return stack.m_41720_() instanceof Mffs.ModeItem;
        if (slot == CAMOUFLAGE_SLOT) return stack.m_41720_() instanceof BlockItem;
        return stack.m_41720_() instanceof Mffs.ModuleItem;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active && !getModeStack().m_41619_() && fortronStorage.stored >= getFortronCost();
        m_6596_();
    }

    public ItemStack getModeStack() {
        return m_8020_(MODE_SLOT);
    }

    public BlockPos getTranslation() {
        return BlockPos.f_121853_;
    }

    public BlockPos getPositiveScale() {
        return new BlockPos(SCALE, SCALE, SCALE);
    }

    public BlockPos getNegativeScale() {
        return new BlockPos(SCALE, SCALE, SCALE);
    }

    public int getRotationYaw() {
        return 0;
    }

    public int getRotationPitch() {
        return 0;
    }

    public int getRotationRoll() {
        return 0;
    }

    public int getFortronCost() {
        if (getModeStack().m_41619_()) return 0;
        int side = 2 * SCALE + 1;
        int cost = side * side * side - (side - 2) * (side - 2) * (side - 2);
        for (ItemStack module : getModuleStacks()) cost += ((Mffs.ModuleItem) module.m_41720_()).fortronCost * module.m_41613_();
        return cost;
    }

    public List<ItemStack> getModuleStacks() {
        List<ItemStack> modules = new ArrayList<>();
        for (int slot = MODE_SLOT + 1; slot < CAMOUFLAGE_SLOT; slot++) {
            if (m_8020_(slot).m_41720_() instanceof Mffs.ModuleItem) modules.add(m_8020_(slot));
        }
        return modules;
    }

    /** The block in the camouflage slot, shown at every field position while a camouflage module is installed; else null. */
    public BlockState getCamoBlock(Vec3 fieldPosition) {
        boolean camouflage = getModuleStacks().stream().anyMatch(stack -> stack.m_41720_() == Mffs.CAMOUFLAGE_MODULE.get());
        Block block = ForgeRegistries.BLOCKS.getValue(ForgeRegistries.ITEMS.getKey(m_8020_(CAMOUFLAGE_SLOT).m_41720_()));
        return camouflage && block != null && block != Blocks.f_50016_ ? block.m_49966_() : null;
    }

    public Collection<BiometricIdentifier> getBiometricIdentifiers() {
        return level == null ? List.of() : Mffs.nearby(level, m_58899_(), BiometricIdentifier.class);
    }

    @Override
    protected void saveData(CompoundTag tag) {
        super.saveData(tag);
        tag.m_128379_("Active", active);
        tag.m_128405_("Fortron", fortronStorage.stored);
    }

    @Override
    public void loadData(CompoundTag tag) {
        super.loadData(tag);
        active = tag.m_128471_("Active");
        fortronStorage.stored = tag.m_128451_("Fortron");
    }

    /** The projector's Fortron tank, filled by nearby capacitors up to CAPACITY. */
    public class FortronStorage {
        private int stored;

        /** One frequency: every capacitor in range feeds every projector. */
        public int getFrequency() {
            return 0;
        }

        public int getStoredFortron() {
            return stored;
        }

        public int getFortronCapacity() {
            return CAPACITY;
        }

        public void receive(int fortron) {
            int taken = Math.min(fortron, CAPACITY - stored);
            if (taken <= 0) return;
            stored += taken;
            m_6596_();
        }
    }
}
