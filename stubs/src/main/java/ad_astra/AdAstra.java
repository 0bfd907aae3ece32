// Stand-in for Ad Astra (mod id ad_astra): not the real mod, only what Tideforge Foremen uses.
package ad_astra;

import net.minecraft.world.item.Item;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The space suit, tools and rocket parts that the mod's uniforms and icons name; its dimension is
 * data/ad_astra/dimension/orbit.json.
 */
@Mod("ad_astra")
public class AdAstra {
    public AdAstra() {
        DeferredRegister<Item> items = DeferredRegister.create(ForgeRegistries.ITEMS, "ad_astra");
        items.register("space_helmet", () -> new Item(new Item.Properties()));
        items.register("space_suit", () -> new Item(new Item.Properties()));
        items.register("space_pants", () -> new Item(new Item.Properties()));
        items.register("space_boots", () -> new Item(new Item.Properties()));
        items.register("wrench", () -> new Item(new Item.Properties()));
        items.register("astrodux", () -> new Item(new Item.Properties()));
        items.register("tier_1_rocket", () -> new Item(new Item.Properties()));
        items.register("rocket_nose_cone", () -> new Item(new Item.Properties()));
        items.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}
