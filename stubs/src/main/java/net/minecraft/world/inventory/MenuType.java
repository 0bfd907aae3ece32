// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.network.IContainerFactory;
import net.minecraftforge.registries.ForgeRegistries;

/** A kind of menu; it knows how to build the client-side copy of a menu of its kind. */
public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> f_39957_ = chest("generic_9x1", 1);
    public static final MenuType<ChestMenu> f_39959_ = chest("generic_9x3", 3);
    public static final MenuType<ChestMenu> f_39962_ = chest("generic_9x6", 6);

    private final MenuSupplier<T> supplier;

    public MenuType(MenuSupplier<T> supplier) {
        this.supplier = supplier;
    }

    private static MenuType<ChestMenu> chest(String name, int rows) {
        MenuType<ChestMenu> type = new MenuType<>(null) {
            @Override
            public ChestMenu createClientMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
                return new ChestMenu(this, id, inventory, new SimpleContainer(rows * 9), rows);
            }
        };
        ForgeRegistries.MENU_TYPES.register(new ResourceLocation("minecraft", name), type);
        return type;
    }

    /** Touching this forces the constants above to register. */
    public static void bootstrap() {
    }

    /** Builds the client side's menu of this kind; a Forge factory also reads the extra data the server wrote. */
    public T createClientMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
        if (supplier instanceof IContainerFactory<T> factory) return factory.create(id, inventory, buf);
        return supplier.m_39994_(id, inventory);
    }

    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistries.MENU_TYPES.getKey(this);
        return id == null ? "unregistered_menu" : id.toString();
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T m_39994_(int id, Inventory inventory);
    }
}
