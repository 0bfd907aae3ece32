// Stand-in for TaCZ Special Forces (mod id taczsf): not the real mod, only what Tideforge Foremen uses.
package com.taczsf;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the special-forces agent (taczsf:agent) and the doAgentsSpawning game rule (true by
 * default); its skins are in assets/taczsf/textures/entity.
 */
@Mod("taczsf")
public class SpecialForcesMod {
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "taczsf");
    private static final RegistryObject<EntityType<Agent>> AGENT = ENTITY_TYPES.register("agent",
            () -> EntityType.Builder.<Agent>m_20704_(Agent::new, MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20712_("taczsf:agent"));

    public SpecialForcesMod() {
        GameRules.register("doAgentsSpawning", true);
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ENTITY_TYPES.register(modBus);
        modBus.addListener((EntityAttributeCreationEvent event) -> event.put(AGENT.get(), Mob.m_21552_().m_22265_()));
    }

    public static class Agent extends PathfinderMob {
        public Agent(EntityType<? extends Agent> type, Level level) {
            super(type, level);
        }
    }
}
