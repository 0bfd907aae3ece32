// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** What Player.openMenu asks for: a menu factory (createMenu) and a title. */
public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}
