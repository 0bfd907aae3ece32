// Stand-in for MFFS (mod id mffs): not the real mod, only what Tideforge Foremen uses.
package dev.su5ed.mffs.blockentity;

import java.util.UUID;

import dev.su5ed.mffs.api.security.BiometricIdentifier;
import dev.su5ed.mffs.api.security.FieldPermission;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Grants every permission to the player who placed it and to no one else; active once it has that owner. */
public class BiometricIdentifierBlockEntity extends BlockEntity implements BiometricIdentifier {
    private UUID owner;

    public BiometricIdentifierBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
        m_6596_();
    }

    @Override
    public boolean isActive() {
        return owner != null;
    }

    @Override
    public boolean isAccessGranted(Player player, FieldPermission permission) {
        return owner != null && owner.equals(player.m_20148_());
    }

    @Override
    protected void saveData(CompoundTag tag) {
        if (owner != null) tag.m_128362_("Owner", owner);
    }

    @Override
    public void loadData(CompoundTag tag) {
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }
}
