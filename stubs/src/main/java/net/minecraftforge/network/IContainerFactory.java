// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraftforge.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public interface IContainerFactory<T extends AbstractContainerMenu> extends MenuType.MenuSupplier<T> {
    T create(int id, Inventory inventory, FriendlyByteBuf data);

    @Override
    default T m_39994_(int id, Inventory inventory) {
        return create(id, inventory, null);
    }
}
