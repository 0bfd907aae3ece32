// Stand-in for HBM (mod id hbm): not the real mod, only what Tideforge Foremen uses.
package com.hbm.nucleartech.capability;

import com.hbm.nucleartech.capability.entity.LivingEntityCapability;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Attaches a LivingEntityCapability to every living entity; getData reads it (null for other entities). */
@Mod.EventBusSubscriber(modid = "hbm")
public final class HbmCapabilities {
    public static final Capability<LivingEntityCapability> LIVING = new Capability<>("hbm:living");

    private HbmCapabilities() {
    }

    public static LivingEntityCapability getData(Entity entity) {
        return entity.getCapability(LIVING).resolve().orElse(null);
    }

    @SubscribeEvent
    public static void attach(AttachCapabilitiesEvent<Entity> event) {
        if (!(event.getObject() instanceof LivingEntity)) return;
        LazyOptional<LivingEntityCapability> data = LazyOptional.of(LivingEntityCapability::new);
        event.addCapability(new ResourceLocation("hbm", "living"), new ICapabilityProvider() {
            @Override
            public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
                return capability == LIVING ? data.cast() : LazyOptional.empty();
            }
        });
    }
}
