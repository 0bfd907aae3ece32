// Stand-in for Sophisticated Backpacks (mod id sophisticatedbackpacks): not the real mod, only what Tideforge Foremen uses.
package sophisticatedbackpacks;

import net.minecraft.world.item.Item;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

/** The five backpacks, one per tier. */
@Mod("sophisticatedbackpacks")
public class SophisticatedBackpacks {
    public SophisticatedBackpacks() {
        DeferredRegister<Item> items = DeferredRegister.create(ForgeRegistries.ITEMS, "sophisticatedbackpacks");
        items.register("backpack", () -> new Item(new Item.Properties()));
        items.register("copper_backpack", () -> new Item(new Item.Properties()));
        items.register("iron_backpack", () -> new Item(new Item.Properties()));
        items.register("gold_backpack", () -> new Item(new Item.Properties()));
        items.register("diamond_backpack", () -> new Item(new Item.Properties()));
        items.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}
