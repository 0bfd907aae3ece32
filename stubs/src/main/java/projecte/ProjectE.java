// Stand-in for ProjectE (mod id projecte): not the real mod, only what Tideforge Foremen uses.
package projecte;

import net.minecraft.world.item.Item;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

/** One item of the mod's namespace. */
@Mod("projecte")
public class ProjectE {
    public ProjectE() {
        DeferredRegister<Item> items = DeferredRegister.create(ForgeRegistries.ITEMS, "projecte");
        items.register("transmutation_table", () -> new Item(new Item.Properties()));
        items.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}
