// Stand-in for MFFS (mod id mffs): not the real mod, only what Tideforge Foremen uses.
package dev.su5ed.mffs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import dev.su5ed.mffs.blockentity.BiometricIdentifierBlockEntity;
import dev.su5ed.mffs.blockentity.FortronCapacitorBlockEntity;
import dev.su5ed.mffs.blockentity.ProjectorBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The machines of a force field: projector, Fortron capacitor, coercion deriver, biometric
 * identifier and the force field block, with their items, the projector mode and two modules.
 * Capacitors and identifiers serve the projectors within LINK_RANGE blocks.
 */
@Mod(Mffs.MOD_ID)
public class Mffs {
    public static final String MOD_ID = "mffs";
    public static final int LINK_RANGE = 16;
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MOD_ID);
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);

    public static final RegistryObject<Block> PROJECTOR = machine("projector", ProjectorBlockEntity::new);
    public static final RegistryObject<Block> FORTRON_CAPACITOR = machine("fortron_capacitor", FortronCapacitorBlockEntity::new);
    /**
     * A plain block entity here, so this stub's deriver produces no Fortron, unlike MFFS, where
     * the coercion deriver turns energy into Fortron.
     */
    public static final RegistryObject<Block> COERCION_DERIVER = machine("coercion_deriver", BlockEntity::new);
    public static final RegistryObject<Block> BIOMETRIC_IDENTIFIER = machine("biometric_identifier", BiometricIdentifierBlockEntity::new);
    public static final RegistryObject<Block> FORCE_FIELD = BLOCKS.register("force_field", () -> new MachineBlock(BlockEntity::new).drops(null, 0));
    public static final RegistryObject<Item> CUBE_MODE = ITEMS.register("cube_mode", () -> new ModeItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> CAMOUFLAGE_MODULE = ITEMS.register("camouflage_module", () -> new ModuleItem(new Item.Properties(), 100));
    public static final RegistryObject<Item> SILENCE_MODULE = ITEMS.register("silence_module", () -> new ModuleItem(new Item.Properties(), 20));

    public Mffs() {
        BLOCKS.register(FMLJavaModLoadingContext.get().getModEventBus());
        ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus());
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, false, PlayerInteractEvent.RightClickBlock.class, Mffs::openProjector);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, BlockEvent.EntityPlaceEvent.class, Mffs::bindIdentifier);
    }

    private static RegistryObject<Block> machine(String name, BiFunction<BlockPos, BlockState, BlockEntity> blockEntity) {
        RegistryObject<Block> block = BLOCKS.register(name, () -> new MachineBlock(blockEntity));
        ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties()));
        return block;
    }

    /** Right-clicking a projector, not sneaking, opens its nine slots, as a chest opens its own. */
    private static void openProjector(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        if (player.m_6144_() || !(event.getLevel().m_7702_(event.getPos()) instanceof ProjectorBlockEntity projector)) return;
        // A generic one-row chest menu in this stub; MFFS opens its own projector menu and screen.
        player.m_5893_(new SimpleMenuProvider((id, inventory, actor) -> new ChestMenu(MenuType.f_39957_, id, inventory, projector, 1),
                Component.m_237113_("Projector")));
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /** A biometric identifier belongs to the player who placed it. */
    private static void bindIdentifier(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof Player player
                && event.getLevel().m_7702_(event.getPos()) instanceof BiometricIdentifierBlockEntity identifier) {
            identifier.setOwner(player.m_20148_());
        }
    }

    /** The loaded block entities of the given type within LINK_RANGE blocks of the position. */
    public static <T> List<T> nearby(Level level, BlockPos center, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (int chunkX = (center.m_123341_() - LINK_RANGE) >> 4; chunkX <= (center.m_123341_() + LINK_RANGE) >> 4; chunkX++) {
            for (int chunkZ = (center.m_123343_() - LINK_RANGE) >> 4; chunkZ <= (center.m_123343_() + LINK_RANGE) >> 4; chunkZ++) {
                LevelChunk chunk = level.m_7726_().m_7131_(chunkX, chunkZ);
                if (chunk == null) continue;
                for (BlockEntity entity : chunk.m_62954_().values()) {
                    if (type.isInstance(entity) && entity.m_58899_().m_123331_(center) <= LINK_RANGE * LINK_RANGE) found.add(type.cast(entity));
                }
            }
        }
        return found;
    }

    /** A machine block with its block entity. */
    public static class MachineBlock extends Block {
        private final BiFunction<BlockPos, BlockState, BlockEntity> blockEntity;

        public MachineBlock(BiFunction<BlockPos, BlockState, BlockEntity> blockEntity) {
            super(3.0F, -1, Form.SOLID, SoundType.METAL);
            this.blockEntity = blockEntity;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return blockEntity.apply(pos, state);
        }

        @Override
        public boolean hasBlockEntityType() {
            return true;
        }
    }

    /** The projector's mode: the field takes its shape from it. */
    public static class ModeItem extends Item {
        public ModeItem(Properties properties) {
            super(properties);
        }
    }

    /** An upgrade for the projector's module slots; each adds its Fortron cost to the field. */
    public static class ModuleItem extends Item {
        public final int fortronCost;

        public ModuleItem(Properties properties, int fortronCost) {
            super(properties);
            this.fortronCost = fortronCost;
        }
    }
}
