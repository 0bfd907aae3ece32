// Stand-in for HBM (mod id hbm): not the real mod, only what Tideforge Foremen uses.
package com.hbm.nucleartech;

import com.hbm.nucleartech.capability.HbmCapabilities;
import com.hbm.nucleartech.capability.entity.LivingEntityCapability;
import com.hbm.nucleartech.interfaces.IEntityCapabilityBase;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Registers the radiation effect, the radiation source block, the hazmat suit and the Geiger counter. */
@Mod("hbm")
public class HbmNucleartech {
    private static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "hbm");
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "hbm");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "hbm");
    private static final RegistryObject<MobEffect> RADIATION = EFFECTS.register("radiation", MobEffect::new);

    public HbmNucleartech() {
        BLOCKS.register("radiation_source", RadiationSourceBlock::new);
        for (String item : new String[] { "hazmat_helmet", "hazmat_chestplate", "hazmat_leggings", "hazmat_boots", "geiger_counter" }) {
            ITEMS.register(item, () -> new Item(new Item.Properties().m_41487_(1)));
        }
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        EFFECTS.register(modBus);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }

    /** Each tick, every living entity within 6 blocks of it takes a dose of 1 and is irradiated for 2 seconds. */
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
                        LivingEntityCapability data = HbmCapabilities.getData(entity);
                        data.addValue(IEntityCapabilityBase.Type.RADIATION, 1.0F);
                        entity.m_7292_(new MobEffectInstance(RADIATION.get(), 40, 0));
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
