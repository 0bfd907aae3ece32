// Stand-in for Minecraft Comes Alive (mod id mca): not the real mod, only what Tideforge Foremen uses.
package net.mca;

import net.mca.entity.McaVillager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Registers the MCA villager (mca:villager) and the engagement ring (mca:engagement_ring). */
@Mod("mca")
public class MCA {
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "mca");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "mca");
    private static final RegistryObject<EntityType<McaVillager>> VILLAGER = ENTITY_TYPES.register("villager",
            () -> EntityType.Builder.<McaVillager>m_20704_(McaVillager::new, MobCategory.MISC).m_20699_(0.6F, 1.95F).m_20712_("mca:villager"));

    public MCA() {
        ITEMS.register("engagement_ring", () -> new McaVillager.EngagementRing(new Item.Properties().m_41487_(1)));
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ENTITY_TYPES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener((EntityAttributeCreationEvent event) -> event.put(VILLAGER.get(), Mob.m_21552_().m_22265_()));
    }
}
