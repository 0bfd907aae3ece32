// Stand-in for Superb Warfare (mod id superbwarfare): not the real mod, only what Tideforge Foremen uses.
package superbwarfare;

import net.minecraft.world.item.Item;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

/** The tactical terminal and the armour and data chip that the mod's uniforms and icons name. */
@Mod("superbwarfare")
public class SuperbWarfare {
    public SuperbWarfare() {
        DeferredRegister<Item> items = DeferredRegister.create(ForgeRegistries.ITEMS, "superbwarfare");
        items.register("tactical_terminal", () -> new Item(new Item.Properties()));
        items.register("legendary_blueprint_data_chip", () -> new Item(new Item.Properties()));
        items.register("us_helmet_pasgt", () -> new Item(new Item.Properties()));
        items.register("us_chest_iotv", () -> new Item(new Item.Properties()));
        items.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}
