// Stand-in for Building Gadgets 2 (mod id buildinggadgets2): not the real mod, only what Tideforge Foremen uses.
package com.direwolf20.buildinggadgets2;

import net.minecraft.world.item.Item;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

/** The two gadgets (their positions kept by GadgetNBT) and the template and redprint that the mod recognizes in hand. */
@Mod("buildinggadgets2")
public class BuildingGadgets2 {
    public BuildingGadgets2() {
        DeferredRegister<Item> items = DeferredRegister.create(ForgeRegistries.ITEMS, "buildinggadgets2");
        items.register("gadget_building", () -> new GadgetItem(new Item.Properties()));
        items.register("gadget_copy_paste", () -> new GadgetItem(new Item.Properties()));
        items.register("template", () -> new Item(new Item.Properties()));
        items.register("redprint", () -> new Item(new Item.Properties()));
        items.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}
