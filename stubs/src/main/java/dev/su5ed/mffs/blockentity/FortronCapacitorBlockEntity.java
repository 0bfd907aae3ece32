// Stand-in for MFFS (mod id mffs): not the real mod, only what Tideforge Foremen uses.
package dev.su5ed.mffs.blockentity;

import dev.su5ed.mffs.Mffs;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Each tick sends TRANSFER_PER_TICK Fortron into every projector within Mffs.LINK_RANGE. */
public class FortronCapacitorBlockEntity extends BlockEntity {
    public static final int TRANSFER_PER_TICK = 50;

    public FortronCapacitorBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    @Override
    public void tickBlockEntity() {
        if (level == null || level.f_46443_) return;
        for (ProjectorBlockEntity projector : Mffs.nearby(level, m_58899_(), ProjectorBlockEntity.class)) {
            projector.fortronStorage.receive(TRANSFER_PER_TICK);
        }
    }
}
