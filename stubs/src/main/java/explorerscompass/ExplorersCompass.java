// Stand-in for Explorer's Compass (mod id explorerscompass): not the real mod, only what Tideforge Foremen uses.
package explorerscompass;

import net.minecraft.world.item.Item;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

/** The compass item. */
@Mod("explorerscompass")
public class ExplorersCompass {
    public ExplorersCompass() {
        DeferredRegister<Item> items = DeferredRegister.create(ForgeRegistries.ITEMS, "explorerscompass");
        items.register("explorerscompass", () -> new ExplorersCompassItem(new Item.Properties()));
        items.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}
