// Stand-in for HBM (mod id hbm_m): not the real mod, only what Tideforge Foremen uses.
package com.hbm_m;

import com.hbm_m.extprop.HbmLivingProps;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

/** Registers its radiation source block (hbm_m:radiation_source); its version is in META-INF/mods.toml beside it. */
@Mod("hbm_m")
public class HbmMod {
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "hbm_m");

    public HbmMod() {
        BLOCKS.register("radiation_source", RadiationSourceBlock::new);
        BLOCKS.register(FMLJavaModLoadingContext.get().getModEventBus());
    }

    /** Each tick, every living entity within 6 blocks of it takes a dose of 1. */
    private static final class RadiationSourceBlock extends Block {
        RadiationSourceBlock() {
            super(3.0F, 1, Form.SOLID, SoundType.STONE);
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new BlockEntity(pos, state) {
                @Override
                public void tickBlockEntity() {
                    for (LivingEntity entity : level.m_6443_(LivingEntity.class, new AABB(m_58899_()).m_82400_(6.0D), LivingEntity::m_6084_)) {
                        HbmLivingProps.incrementRadiation(entity, 1.0F);
                    }
                }
            };
        }

        @Override
        public boolean hasBlockEntityType() {
            return true;
        }
    }
}
